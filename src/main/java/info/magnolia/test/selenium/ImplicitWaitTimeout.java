package info.magnolia.test.selenium;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Runtime retention is required because Selenium.beforeEach reads it reflectively from the test
 * method. The value goes into the "selenium.wait.implicit.timeout" system property, and afterEach
 * resets it to the configured default.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ImplicitWaitTimeout {

    /**
     * Implicit wait is applied on every token to search for on the requested page.
     *
     * @return the value of the implicit wait in seconds.
     */
    int seconds();
}
