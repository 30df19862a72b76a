/*
 * Test runner that hands Robolectric a class-loader configuration built from the default one for
 * each test method, with two extra exclusions.
 */
package com.cybelix.game.client.payment;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/** org.apache.http.* from the httpclient jars, not android-all's copies; in its own sandbox. */
public class ApacheHttpFromJarRunner extends RobolectricTestRunner {
    public ApacheHttpFromJarRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // Builds on the per-method default so every other setting stays; both the package prefix
        // and the single class are left for the ordinary test class path to supply.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http.")
                .doNotAcquireClass("org.apache.http.params.HttpConnectionParams")
                .build();
    }
}
