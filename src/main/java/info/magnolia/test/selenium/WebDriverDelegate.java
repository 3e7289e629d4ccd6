/*
 * Base for driver wrappers that passes each WebDriver call straight on to the driver given at
 * construction. Subclasses override only the calls they change and leave the rest to this
 * forwarding.
 */
package info.magnolia.test.selenium;

import java.util.List;
import java.util.Set;

import org.openqa.selenium.By;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;

/**
 * Base of driver wrappers: holds the wrapped driver and hands every {@link WebDriver} call on to it.
 */
public abstract class WebDriverDelegate implements WebDriver {

    /**
     * Subclasses reach the wrapped driver through this field, which is fixed at construction.
     */
    protected final WebDriver driver;

    protected WebDriverDelegate(WebDriver driver) {
        this.driver = driver;
    }

    @Override
    public void get(String url) {
        driver.get(url);
    }

    @Override
    public String getCurrentUrl() {
        return driver.getCurrentUrl();
    }

    @Override
    public String getTitle() {
        return driver.getTitle();
    }

    @Override
    public List<WebElement> findElements(By by) {
        return driver.findElements(by);
    }

    @Override
    public WebElement findElement(By by) {
        return driver.findElement(by);
    }

    @Override
    public String getPageSource() {
        return driver.getPageSource();
    }

    @Override
    public void close() {
        driver.close();
    }

    @Override
    public void quit() {
        driver.quit();
    }

    @Override
    public Set<String> getWindowHandles() {
        return driver.getWindowHandles();
    }

    @Override
    public String getWindowHandle() {
        return driver.getWindowHandle();
    }

    /**
     * Operations on the returned locator go directly to the wrapped driver, so they skip any
     * subclass override of this wrapper; navigate and manage below behave the same way.
     */
    @Override
    public TargetLocator switchTo() {
        return driver.switchTo();
    }

    @Override
    public Navigation navigate() {
        return driver.navigate();
    }

    @Override
    public Options manage() {
        return driver.manage();
    }
}
