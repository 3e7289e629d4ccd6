/*
 * Wraps a WebDriver to open pages of a webapp instance by path and to move through browser
 * history. It also tells which instance the browser is on by comparing the current URL with each
 * instance's base URL.
 */
package info.magnolia.test.selenium;

import info.magnolia.test.setup.Instance;
import info.magnolia.test.setup.IntegrationTestSettings;

import java.util.Optional;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.openqa.selenium.WebDriver;

public class Navigator {

    private final WebDriver driver;

    public Navigator(WebDriver driver) {
        this.driver = driver;
    }

    public void to(Instance instance, String path) {
        driver.navigate().to(getUrl(instance, path));
    }

    public void to(String url) {
        driver.navigate().to(url);
    }

    public void home(Instance instance) {
        driver.navigate().to(getUrl(instance, ""));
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

    /**
     * Checks author before public and returns the first instance whose base URL is a prefix of the
     * current URL, or empty if neither matches.
     */
    public static Optional<Instance> instanceFrom(WebDriver driver) {
        return Stream.of(Instance.DIRECT_AUTHOR, Instance.DIRECT_PUBLIC)
                .filter(instance -> driver.getCurrentUrl().startsWith(getUrl(instance, "")))
                .findFirst();
    }

    // HELPERS
    private static String getUrl(Instance instance, String path) {
        IntegrationTestSettings testSettings = IntegrationTestSettings.access();
        String contextRoot = StringUtils.removeEnd(testSettings.magnoliaHostUrlFromSeleniumNode(), "/");
        return contextRoot + "/" + instance.getWebappPath() + "/" + StringUtils.stripStart(path, "/");
    }

}
