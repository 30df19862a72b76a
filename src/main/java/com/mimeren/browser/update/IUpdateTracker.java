package com.mimeren.browser.update;

/**
 * Receives the steps of an update: the kind of check, applying the update and how long it took.
 */
public interface IUpdateTracker {

    void trackUpdateType(boolean auto);

    void beforeJavaApply();

    void endJavaApply();

    void beforeNativeApply();

    void endNativeApply();

    void trackUpdatePerfomance(long timeCost);
}
