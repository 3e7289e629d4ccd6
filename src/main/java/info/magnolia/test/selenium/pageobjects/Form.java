package info.magnolia.test.selenium.pageobjects;

import static java.lang.String.format;

import org.openqa.selenium.By;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.support.pagefactory.ByAll;

/**
 * A form, found by its locator.
 */
public class Form implements PageObject {

    private final WebDriver driver;
    private final By locator;

    Form(WebDriver driver, By locator) {
        this.driver = driver;
        this.locator = locator;
    }

    @Override
    public void assertExists() throws NoSuchElementException {
        driver.findElement(locator);
    }

    /**
     * Finds what any of the given locators finds.
     */
    static By byAny(By... locators) {
        return new ByAll(locators);
    }

    /**
     * A dialog form whose header holds the caption.
     */
    static By byFormCaption(String caption) {
        return By.xpath(format("//div[contains(@class, 'v-window')]//*[contains(@class, 'dialog-header') and contains(string(), '%s')]" +
                "//ancestor::div[contains(@class, 'v-window')]//div[contains(@class, 'v-formlayout')]", caption));
    }

    /**
     * A form with a tab of that caption.
     */
    static By byTabCaption(String caption) {
        return By.xpath(format("//div[contains(@class, 'form-tabsheet')]//*[contains(@class, 'v-tabsheet-tabitem')]" +
                "//*[contains(@class, 'v-captiontext') and string() = '%s']", caption));
    }

    static By byFormLayout() {
        return By.xpath("//div[contains(@class, 'v-formlayout')]");
    }
}
