package com.cyretra.essenzaapp;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.Sandbox;

import java.lang.reflect.Method;

/**
 * Robolectric keeps the app's static singletons across the tests of one sandbox; this runner clears
 * them and points the app at the backend stand-in before Robolectric creates the Application.
 */
public class EssenzaTestRunner extends RobolectricTestRunner {
    public EssenzaTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        // Invoked through the sandbox's class loader so the cleared statics are the ones the
        // test's app code sees, not this runner's copies. It must run before super.beforeTest,
        // which creates the Application.
        sandbox.getRobolectricClassLoader().loadClass(AppHarness.class.getName()).getMethod("resetBeforeApplication").invoke(null);
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }
}
