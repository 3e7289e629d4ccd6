/*
 * Decorates a WebDriver so that element lookups and script execution first wait until no Vaadin
 * client is busy with a server round trip. Elements it returns are wrapped so that they wait in
 * the same way.
 */
package info.magnolia.test.selenium;

import java.util.List;
import java.util.stream.Collectors;

import org.openqa.selenium.By;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;

public class VaadinWebDriverWrapper extends WebDriverDelegate implements WebDriver, JavascriptExecutor {

    public VaadinWebDriverWrapper(WebDriver driver) {
        super(driver);
    }

    @Override
    public List<WebElement> findElements(By by) {
        waitUntilVaadinIsDone();
        // Elements get the inner driver, so their own waits run the check script directly.
        return driver.findElements(by)
                .stream()
                .map(VaadinWebElementWrapper.newVaadinWebElementWrapper(this.driver))
                .collect(Collectors.toList());
    }

    @Override
    public WebElement findElement(By by) {
        waitUntilVaadinIsDone();
        return new VaadinWebElementWrapper(driver, driver.findElement(by));
    }

    private void waitUntilVaadinIsDone() {
        // The wait uses the inner driver, because waiting through this wrapper would call
        // executeScript, which waits again and so recurses without end.
        Selenium
                .newWebDriverWait(this.driver)
                .until(VaadinWebElementWrapper.vaadinIsDone());
    }

    @Override
    public Object executeScript(String script, Object... args) {
        // Checked before waiting, because the Vaadin check also runs as a script on the inner
        // driver.
        if (!(driver instanceof JavascriptExecutor)) {
            throw new IllegalStateException("WebDriver should be a JavaScriptExecutor");
        }
        waitUntilVaadinIsDone();
        return ((JavascriptExecutor) driver).executeScript(script, args);
    }

    @Override
    public Object executeAsyncScript(String script, Object... args) {
        if (!(driver instanceof JavascriptExecutor)) {
            throw new IllegalStateException("WebDriver should be a JavaScriptExecutor");
        }
        waitUntilVaadinIsDone();
        return ((JavascriptExecutor) driver).executeAsyncScript(script, args);
    }
}
