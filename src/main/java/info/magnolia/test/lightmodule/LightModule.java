package info.magnolia.test.lightmodule;

import info.magnolia.test.setup.Instance;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation to import a light module to the DIRECT_AUTHOR instance.
 *
 * <p>Annotation is <strong>repeatable</strong> for multiple imports.</p>
 *
 * <p>Some examples to consider:</p>
 * <p>With a directory containing the following:</p>
 * <pre>/test-light-module1
 * /20_files
 * /30_pages
 * /50_static-content
 * /templates</pre>
 * <p>Directory to be imported:</p> {@code /test-light-module1}
 *
 * <p>Import annotation:</p>
 * <pre>
 * &#64;LightModule("/test-light-module1")
 * public class LightModuleTest {
 * ...
 * }
 * </pre>
 *
 * <p>Or with a more complex example that contains multiple light modules...</p>
 * <pre>/test-light-module1
 * /20_files
 * /30_pages
 * /50_static-content
 * /templates</pre>
 * <pre>/test-light-module2
 * /20_files
 * /30_pages
 * /templates</pre>
 * <pre>/test-light-module3
 * /10_templates
 * /20_files
 * /30_pages</pre>
 *
 * <p>To import multiple individual light modules:</p>
 * <pre>
 * &#64;LightModule("/test-light-module1")
 * &#64;LightModule("/test-light-module2")
 * &#64;LightModule("/test-light-module3")
 * public class LightModuleTest {
 * ...
 * }
 * </pre>
 *
 * <p>Optionally, the light module fragment can be imported to STANDBY_AUTHOR and PUBLIC instance using the
 * {@link #instances()} method.</p>
 * <pre>
 * &#64;LightModule(value = "/test-light-module", instances = {Instance.DIRECT_PUBLIC})
 * public class LightModuleTest {
 * ...
 * }
 * </pre>
 */
@Retention(RetentionPolicy.RUNTIME)
@Repeatable(LightModules.class)
@Target({ElementType.METHOD, ElementType.TYPE})
public @interface LightModule {

    /** Defines the location of the light module to be imported. */
    String value();

    // When true, LightModulesSupport removes the value path from the "resources" repository on
    // each listed instance after the test or test class. When false, the imported nodes remain.
    boolean autoClean() default(true);

    // Each listed instance gets its own import and cleanup. The default targets DIRECT_AUTHOR
    // only, and an empty array imports nothing.
    Instance[] instances() default {Instance.DIRECT_AUTHOR};
}
