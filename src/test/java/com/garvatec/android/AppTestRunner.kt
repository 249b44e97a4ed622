package com.garvatec.android

import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import java.lang.reflect.Method

/**
 * Robolectric's runner for the tests that run the app: after each test's own @After methods, while
 * its Application still stands, it drops the app's singletons (AppSingletons.reset).
 */
class AppTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    override fun afterTest(method: FrameworkMethod, bootstrappedMethod: Method) {
        try {
            // AppSingletons and the Application as the sandbox loaded them, not this runner's copies
            val loader = bootstrappedMethod.declaringClass.classLoader
            val app = loader.loadClass("org.robolectric.RuntimeEnvironment").getMethod("getApplication").invoke(null)
            val singletons = loader.loadClass(AppSingletons::class.java.name)
            singletons.getMethod("reset", loader.loadClass("android.content.Context"))
                .invoke(singletons.getField("INSTANCE").get(null), app)
        } finally {
            super.afterTest(method, bootstrappedMethod)
        }
    }
}
