/*
 * JUnit 5 extension that imports the light modules named by @LightModule annotations and cleans
 * them up afterwards. In beforeAll and afterAll the context element is the test class, so
 * class-level annotations are loaded once around all tests. In beforeEach and afterEach the
 * element is the test method, so method-level annotations are loaded and cleaned around each test.
 */
package info.magnolia.test.lightmodule;

import java.lang.annotation.Annotation;
import java.util.Optional;

import org.junit.jupiter.api.extension.AfterAllCallback;
import org.junit.jupiter.api.extension.AfterEachCallback;
import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.BeforeEachCallback;
import org.junit.jupiter.api.extension.Extension;
import org.junit.jupiter.api.extension.ExtensionContext;

public class LightModulesSupport implements Extension, BeforeAllCallback, BeforeEachCallback, AfterEachCallback, AfterAllCallback {

    @Override
    public void beforeAll(final ExtensionContext extensionContext) {
        getAnnotations(extensionContext, LightModule.class).ifPresent(LightModuleUtil::loadLightModules);
    }

    @Override
    public void beforeEach(final ExtensionContext extensionContext) {
        getAnnotations(extensionContext, LightModule.class).ifPresent(LightModuleUtil::loadLightModules);
    }

    @Override
    public void afterEach(final ExtensionContext extensionContext) {
        // Only modules whose annotation has autoClean set are removed, from each instance the
        // annotation lists.
        getAnnotations(extensionContext, LightModule.class).ifPresent(LightModuleUtil::autoCleanup);
    }

    @Override
    public void afterAll(final ExtensionContext extensionContext) {
        getAnnotations(extensionContext, LightModule.class).ifPresent(LightModuleUtil::autoCleanup);
    }

    private <T extends Annotation> Optional<T[]> getAnnotations(final ExtensionContext extensionContext,
                                                                final Class<T> annotationClass) {
        // getAnnotationsByType also unwraps the LightModules container, so one annotation or
        // several repeated ones both yield an array. With none it yields an empty array, and the
        // helpers then do nothing. A context with no element gives an empty Optional, and nothing
        // runs.
        return extensionContext.getElement().map(e -> e.getAnnotationsByType(annotationClass));
    }
}
