/*
 * Checks that a chooser window is open whose dialog header contains the given caption.
 */
package info.magnolia.test.selenium.pageobjects;

import static java.lang.String.format;

import org.openqa.selenium.By;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.WebDriver;

/**
 * A chooser dialog, found by its caption.
 */
public class ChooserDialog implements PageObject {

    private final WebDriver driver;
    private final String caption;

    ChooserDialog(WebDriver driver, String caption) {
        this.driver = driver;
        this.caption = caption;
    }

    @Override
    public void assertExists() throws NoSuchElementException {
        // The caption need only appear somewhere in the header text, and the window must carry
        // both the v-window and chooser classes.
        driver.findElement(By.xpath(format("//div[contains(@class, 'v-window') and contains(@class, 'chooser')]" +
                "//*[contains(@class, 'dialog-header') and contains(string(), '%s')]", caption)));
    }
}
