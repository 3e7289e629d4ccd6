package info.magnolia.test.selenium;

import com.machinezoo.noexception.throwing.ThrowingSupplier;

import info.magnolia.test.setup.IntegrationTestSettings;

import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.openqa.selenium.By;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.support.ui.ExpectedCondition;
import org.openqa.selenium.support.ui.WebDriverWait;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Various repetitive utility methods that simplify usage of Selenium are collected here.
 */
public final class Utils {

    private static final Logger log = LoggerFactory.getLogger(Utils.class);

    private Utils() {
    }


    /**
     * Finds element using the specified <code>By</code> selector, or returns empty container if element not found.
     * <p>
     * Compared to {@link WebDriver#findElement(By)}, uses a short separate implicit timeout for finding the element,
     * helping avoid long delays in situations when it is used e.g. to assess presence of different UI items depending on some logic.
     * </p>
     */
    public static Optional<WebElement> failFastFindElement(WebDriver driver, By locator) {
        // With a null child locator, the element matched by the given locator is returned itself.
        return failFastFindElement(driver, locator, null);
    }

    /**
     * Finds element inside the <code>WebDriver</code> context using the specified <code>By</code> selector(s), or returns empty container if element not found.
     * <p>
     * The elements are identified by specifying <code>By</code> selector for both the intermediate parent element
     * (<code>parentLocator</code>), and the element inside (<code>locator</code>) as opposed to just using
     * {@link WebElement#findElement(By)}.
     * </p>
     * <p>
     * Compared to {@link WebElement#findElement(By)}, uses a short separate implicit timeout for finding the element,
     * helping avoid long delays in situations when it is used e.g. to assess presence of different UI items depending on some logic.
     * It is similar to {@link #failFastFindElement(WebDriver, WebElement, By)}, allowing to avoid situations when a new WebElement is returned (possibly causing {@code StaleElementReferenceException}), but the intermediate parent element is enough.
     * </p>
     */
    public static Optional<WebElement> failFastFindElement(WebDriver driver, By parentLocator, By locator) {
        // Both lookups run inside the supplier, so the parent is located again on each call and
        // both lookups use the short timeout.
        return failFastFindElement(driver, () -> {
                    if (locator != null) {
                        return driver.findElement(parentLocator).findElement(locator);
                    }
                    return driver.findElement(parentLocator);
                }
        );
    }

    /**
     * Finds {@code WebElement} inside a parent WebElement using the specified {@code By} selector, or returns empty container if not found.
     * <p>
     * Compared to {@link WebElement#findElement(By)}, uses a short separate implicit timeout for finding the element,
     * helping avoid long delays in situations when it is used e.g. to assess presence of different UI items depending on some logic.
     * </p>
     *
     * @see #failFastFindElement(WebDriver, WebElement, By, By)
     */
    public static Optional<WebElement> failFastFindElement(WebDriver driver, WebElement parentElement, By locator) {
        // With a null second locator, the element matched by the first locator inside the parent
        // is returned.
        return failFastFindElement(driver, parentElement, locator, null);
    }

    /**
     * Finds element inside a parent WebElement context using the specified <code>By</code> selector(s), or returns empty container if not found.
     * <p>
     * The elements are identified by specifying <code>By</code> selector for both the intermediate 'parent'
     * element ({@code parentLocator}), and the returned 'child' element as opposed to just using {@link WebElement#findElement(By)}.
     * </p>
     * <p>
     * Compared to {@link WebElement#findElement(By)}, uses a short separate implicit timeout for finding the element,
     * helping avoid long delays in situations when it is used e.g. to assess presence of different UI items depending on some logic.
     * It is similar to {@link #failFastFindElement(WebDriver, By, By)}, allowing to avoid situations when a new WebElement being returned (possibly causing {@code StaleElementReferenceException}), but the intermediate parent element is enough.
     * </p>
     */
    public static Optional<WebElement> failFastFindElement(WebDriver driver, WebElement parentElement, By parentLocator, By locator) {
        return failFastFindElement(driver, () -> {
                    if (locator != null) {
                        return parentElement.findElement(parentLocator).findElement(locator);
                    }
                    return parentElement.findElement(parentLocator);
                }
        );
    }

    /**
     * Runs the lookup under a 500 ms implicit wait and always restores the wait in the finally
     * block. The restored value is the configured implicit wait, not whatever value was in effect
     * before the call.
     */
    private static Optional<WebElement> failFastFindElement(WebDriver driver, ThrowingSupplier<WebElement> webElementSupplier) {
        log.debug("Reducing implicit driver timeout to 500 ms");
        // Implicit wait applies to each findElement call, so a chained parent and child lookup can
        // take up to about 2 x 500 ms = 1 s before giving up.
        driver.manage().timeouts().implicitlyWait(500, TimeUnit.MILLISECONDS);
        WebElement result = null;
        try {
            // Any failure thrown by the supplier ends up as an empty result, not only a missing
            // element.
            result = webElementSupplier.get();
        } catch (Throwable t) {
            // element not found within the reduced timeout: an empty result is returned
        } finally {
            // Restoring inside finally keeps a failed lookup from leaving the short wait active
            // for the rest of the test.
            int timeout = IntegrationTestSettings.access().implicitWaitTimeoutInSeconds();
            log.debug("Restoring implicit driver timeout to its initial value of {} seconds", timeout);
            driver.manage().timeouts().implicitlyWait(timeout, TimeUnit.SECONDS);
        }

        // A null result from the supplier also yields an empty Optional.
        return Optional.ofNullable(result);
    }

    /**
     * Waits for Vaadin client-server communication to finish.
     */
    public static ExpectedCondition<Boolean> vaadinIsDone() {
        // Reports done when Vaadin is not loaded at all, and otherwise only when no registered
        // client reports itself active.
        final String VAADIN_IS_DONE_JS = "if (!window.vaadin || !window.vaadin.clients) { " +
                " return true;" +
                "}" +
                "const clients = window.vaadin.clients; " +
                " for (let client in clients) {" +
                "   if (clients[client].isActive()) {" +
                "     return false;" +
                "   }" +
                " }" +
                "return true;";
        return new ExpectedCondition<Boolean>() {
            @Override
            public Boolean apply(final WebDriver webDriver) {
                // The script result is turned into a string and parsed, so any value other than
                // "true" counts as not done.
                return Boolean.valueOf(((JavascriptExecutor) webDriver).executeScript(VAADIN_IS_DONE_JS).toString());
            }

            @Override
            public String toString() {
                // This text appears in the timeout message of a wait using this condition.
                return "Vaadin client-server communication to be done.";
            }
        };
    }


    /**
     * The timeout is given in seconds, taken from the integration test settings.
     */
    public static WebDriverWait newWebDriverWait(WebDriver driver) {
        return new WebDriverWait(driver, IntegrationTestSettings.access().explicitWaitTimeoutInSeconds());

    }

}
