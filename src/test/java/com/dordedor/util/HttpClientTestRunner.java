/*
 * Lets tests that load httpclient classes use the class path's org.apache.http instead of
 * Robolectric's copies.
 */
package com.dordedor.util;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric prefers android-all's few old org.apache.http classes to httpclient's: this runner
 * takes the package from the class path instead, where the pom puts httpclient first.
 */
public class HttpClientTestRunner extends RobolectricTestRunner {
    public HttpClientTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // Starts from the default configuration and only adds the exclusion; the trailing dot
        // matches the package prefix, sub-packages included.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http.")
                .build();
    }
}
