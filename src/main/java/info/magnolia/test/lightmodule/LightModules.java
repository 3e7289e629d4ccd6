package info.magnolia.test.lightmodule;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation holder for {@link LightModule} in order to allow it to be used in a repeatable manner.
 *
 * @see LightModule
 */

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.TYPE})
public @interface LightModules {

    // Holds repeated @LightModule annotations. getAnnotationsByType in LightModulesSupport reads
    // through this container transparently.
    LightModule[] value();
}
