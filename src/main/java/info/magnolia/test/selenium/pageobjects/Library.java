package info.magnolia.test.selenium.pageobjects;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a page object class that the Selenium extension injects into test methods. The class needs a
 * public constructor taking a {@link org.openqa.selenium.WebDriver}.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Library {
}
