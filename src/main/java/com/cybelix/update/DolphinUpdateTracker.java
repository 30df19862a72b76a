/*
 * Reports update events to BelugaTracker under the category update_management, one fixed event per
 * hook of the update apply process, with the action and label telling them apart.
 */
package com.cybelix.update;

import com.belugaboost.wrapper.BelugaTracker;
import com.mimeren.browser.update.IUpdateTracker;

public class DolphinUpdateTracker implements IUpdateTracker {

    @Override
    public void trackUpdateType(boolean auto) {
        String label = null;
        if (auto) {
            label = "update_auto";
        } else {
            label = "update_manual";
        }
        
        BelugaTracker.trackEvent("update_management", "update_type", label);
    }

    @Override
    public void beforeJavaApply() {
        BelugaTracker.trackEvent("update_management", "update_performance", "update_apply_java_before");
    }

    @Override
    public void endJavaApply() {
        BelugaTracker.trackEvent("update_management", "update_performance", "update_apply_java_end");
    }

    @Override
    public void beforeNativeApply() {
        BelugaTracker.trackEvent("update_management", "update_performance", "update_apply_native_before");
    }

    @Override
    public void endNativeApply() {
        BelugaTracker.trackEvent("update_management", "update_performance", "update_apply_native_end");
    }

    @Override
    public void trackUpdatePerfomance(long timeCost) {
        BelugaTracker.trackEvent("update_management", "update_performance", "update_increasesuccess");
        // Logs two events per call: a fixed success marker, then the elapsed time folded into the
        // label; for example, a cost of 350 gives update_intime:350.
        BelugaTracker.trackEvent("update_management", "update_performance", "update_intime:" + timeCost);
    }

}
