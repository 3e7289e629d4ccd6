/*
 * Reads and sets a single-line text input, searched from the field caption's parent element.
 */
package info.magnolia.test.selenium.pageobjects;

import org.openqa.selenium.By;
import org.openqa.selenium.Keys;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;

/**
 * A text field.
 */
class TextField {

    private final WebElement captionElement;

    TextField(WebDriver driver, By caption) {
        this.captionElement = driver.findElement(caption);
    }

    TextField(WebElement captionElement) {
        this.captionElement = captionElement;
    }

    /**
     * Gets the value of the field.
     */
    String getValue() {
        WebElement input = captionElement.findElement(byInputText());
        return input.getAttribute("value");
    }

    /**
     * Sets the value of the field.
     */
    void setValue(String value) {
        WebElement input = captionElement.findElement(byInputText());
        input.clear();
        input.sendKeys(value);
        // TAB moves focus out of the input after typing. clear() comes first because sendKeys
        // appends to the existing text.
        input.sendKeys(Keys.TAB);
    }

    private static By byInputText() {
        // '..' steps to the caption's parent, so the input is found among its descendants, and
        // findElement takes the first text input there.
        return By.xpath("..//input[@type = 'text']");
    }
}
