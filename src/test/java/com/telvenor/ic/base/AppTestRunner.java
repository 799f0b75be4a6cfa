package com.telvenor.ic.base;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric with Apache HttpClient taken whole from its own jar: android-all holds a few legacy
 * org.apache.http classes (SSLSocketFactory among them) that do not fit HttpClient 4.5, whose HTTPS
 * connections the app's uploads use.
 */
public class AppTestRunner extends RobolectricTestRunner {

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // The trailing dot limits this to org.apache.http and its subpackages. Those classes come
        // from the classpath jar, not from android-all's instrumented copies.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http.").build();
    }
}
