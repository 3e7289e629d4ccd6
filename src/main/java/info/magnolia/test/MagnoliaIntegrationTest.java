package info.magnolia.test;

import info.magnolia.test.fixture.JcrFixture;
import info.magnolia.test.httpclient.HttpClientSupport;
import info.magnolia.test.lightmodule.LightModulesSupport;
import info.magnolia.test.selenium.Selenium;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.junit.jupiter.api.extension.ExtendWith;

/**
 * Combined {@link ExtendWith} annotations required for an integration test of a single magnolia module.
 *
 */
@ExtendWith(Selenium.class)
@ExtendWith(JcrFixture.class)
@ExtendWith(LightModulesSupport.class)
@ExtendWith(HttpClientSupport.class)
@Target({ElementType.TYPE, ElementType.ANNOTATION_TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface MagnoliaIntegrationTest {
}
