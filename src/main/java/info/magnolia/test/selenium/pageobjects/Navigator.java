/*
 * Builds URLs for the author or public webapp from the integration test settings and steers a
 * Selenium WebDriver to them, back or forward. Instance joins the host with each webapp's context
 * path, and from() reverses this by matching the driver's current URL.
 */
package info.magnolia.test.selenium.pageobjects;

import info.magnolia.test.setup.IntegrationTestSettings;

import java.util.Optional;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.openqa.selenium.WebDriver;

/**
 * Convenient browser navigator.
 *
 */
public class Navigator {
    public enum Instance {
        AUTHOR {
            @Override
            protected String getWebappPath() {
                return testSettings.authorContextPath();
            }
        },
        PUBLIC {
            @Override
            protected String getWebappPath() {
                return testSettings.publicContextPath();
            }
        };

        protected IntegrationTestSettings testSettings = IntegrationTestSettings.access();

        protected abstract String getWebappPath();

        private String getUrl(String path) {
            final String contextRoot = StringUtils.removeEnd(testSettings.magnoliaHostUrlFromSeleniumNode(), "/");
            return contextRoot + "/" + getWebappPath() + "/" + StringUtils.stripStart(path, "/");
        }

        public static Optional<Instance> from(WebDriver driver) {
            return Stream.of(Instance.AUTHOR, Instance.PUBLIC).filter(instance -> driver.getCurrentUrl().startsWith(instance.getUrl(""))).findFirst();
        }
    }

    private final WebDriver driver;

    public Navigator(WebDriver driver) {
        this.driver = driver;
    }

    public void to(Instance instance, String path) {
        driver.navigate().to(instance.getUrl(path));
    }

    public void to(String url) {
        driver.navigate().to(url);
    }

    /**
     * Opens the root URL, which ends with a slash.
     */
    public void home(Instance instance) {
        driver.navigate().to(instance.getUrl(""));
    }

    public void forward() {
        driver.navigate().forward();
    }

    public void back() {
        driver.navigate().back();
    }

    public static Navigator navigate(WebDriver driver) {
        return new Navigator(driver);
    }
}
