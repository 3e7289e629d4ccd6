/*
 * Decorates a WebElement so that each interaction and query first waits, up to the explicit
 * timeout, until the page's Vaadin clients report no pending activity, and then delegates to the
 * wrapped element. Child elements found through it are wrapped too, so the wait carries through
 * nested lookups. The readiness check is an ExpectedCondition that runs a browser script and is
 * shared with the driver wrapper.
 */
package info.magnolia.test.selenium;

import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.openqa.selenium.By;
import org.openqa.selenium.Dimension;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.Point;
import org.openqa.selenium.Rectangle;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebDriverException;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.WrapsElement;
import org.openqa.selenium.support.ui.ExpectedCondition;

public class VaadinWebElementWrapper implements WebElement, WrapsElement {

    /**
     * Used only to run the readiness script; the driver wrapper passes its inner, unwrapped driver
     * here.
     */
    private final WebDriver driver;
    private final WebElement element;

    VaadinWebElementWrapper(WebDriver driver, WebElement element) {
        this.driver = driver;
        this.element = element;
    }

    /**
     * Returned as a function so that lists of found elements can be wrapped in a stream map.
     */
    public static Function<WebElement, WebElement> newVaadinWebElementWrapper(WebDriver driver) {
        return element -> new VaadinWebElementWrapper(driver, element);
    }

    public static ExpectedCondition<Boolean> vaadinIsDone() {
        // The script reports done when the page has no Vaadin client registry, and otherwise only
        // when none of the registered clients is active.
        final String VAADIN_IS_DONE_JS = "if (!window.vaadin || !window.vaadin.clients) {" +
                "  return true;" +
                "}" +
                "const clients = window.vaadin.clients;" +
                "  for (let client in clients) {" +
                "    if (clients[client].isActive()) {" +
                "      return false;" +
                "    }" +
                "  }" +
                "return true;";
        return new ExpectedCondition<Boolean>() {

            @Override
            public Boolean apply(WebDriver driver) {
                // The script result is turned into a string and parsed, so anything other than
                // true counts as not done and the wait keeps polling; the driver must support
                // JavaScript.
                return Boolean.valueOf(((JavascriptExecutor) driver)
                        .executeScript(VAADIN_IS_DONE_JS)
                        .toString());
            }

            @Override
            public String toString() {
                // The wait shows this text in its timeout message when it gives up.
                return "Vaadin client-server communication to be done.";
            }

        };
    }

    @Override
    public WebElement findElement(By by) {
        waitUntilVaadinIsDone();
        // Nested results are wrapped so that later calls on them also wait.
        return new VaadinWebElementWrapper(this.driver, this.element.findElement(by));
    }

    @Override
    public List<WebElement> findElements(By by) {
        waitUntilVaadinIsDone();
        return element.findElements(by)
                .stream()
                .map(newVaadinWebElementWrapper(this.driver))
                .collect(Collectors.toList());
    }

    private void waitUntilVaadinIsDone() {
        // Gives up after the explicit wait from Selenium.newWebDriverWait, so a page that stays
        // busy longer makes the call fail with a timeout.
        Selenium
                .newWebDriverWait(this.driver)
                .until(vaadinIsDone());
    }

    @Override
    public void click() {
        waitUntilVaadinIsDone();
        element.click();
    }

    @Override
    public void submit() {
        waitUntilVaadinIsDone();
        element.submit();
    }

    @Override
    public void sendKeys(CharSequence... keysToSend) {
        waitUntilVaadinIsDone();
        element.sendKeys(keysToSend);
    }

    @Override
    public void clear() {
        waitUntilVaadinIsDone();
        element.clear();
    }

    @Override
    public String getTagName() {
        waitUntilVaadinIsDone();
        return element.getTagName();
    }

    @Override
    public String getAttribute(String name) {
        waitUntilVaadinIsDone();
        return element.getAttribute(name);
    }

    @Override
    public boolean isSelected() {
        waitUntilVaadinIsDone();
        return element.isSelected();
    }

    @Override
    public boolean isEnabled() {
        waitUntilVaadinIsDone();
        return element.isEnabled();
    }

    @Override
    public String getText() {
        waitUntilVaadinIsDone();
        return element.getText();
    }

    @Override
    public boolean isDisplayed() {
        waitUntilVaadinIsDone();
        return element.isDisplayed();
    }

    @Override
    public Point getLocation() {
        waitUntilVaadinIsDone();
        return element.getLocation();
    }

    @Override
    public Dimension getSize() {
        waitUntilVaadinIsDone();
        return element.getSize();
    }

    @Override
    public Rectangle getRect() {
        waitUntilVaadinIsDone();
        return element.getRect();
    }

    @Override
    public String getCssValue(String propertyName) {
        waitUntilVaadinIsDone();
        return element.getCssValue(propertyName);
    }

    @Override
    public <X> X getScreenshotAs(OutputType<X> target) throws WebDriverException {
        waitUntilVaadinIsDone();
        return element.getScreenshotAs(target);
    }

    @Override
    public WebElement getWrappedElement() {
        // Returns the raw element without waiting, so Selenium helpers that unwrap elements reach
        // the underlying one.
        return this.element;
    }
}
