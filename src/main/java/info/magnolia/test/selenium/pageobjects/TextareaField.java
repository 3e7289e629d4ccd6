/*
 * Reads and sets a textarea next to a field caption, with the same clear, type and TAB steps that
 * TextField uses for text inputs.
 */
package info.magnolia.test.selenium.pageobjects;

import org.openqa.selenium.By;
import org.openqa.selenium.Keys;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;

class TextareaField {

    private final WebElement captionElement;

    TextareaField(WebDriver driver, By caption) {
        // The driver lookup throws if the caption is missing, before the element constructor runs.
        this(driver.findElement(caption));
    }

    TextareaField(WebElement captionElement) {
        this.captionElement = captionElement;
    }

    String getValue() {
        WebElement input = captionElement.findElement(byInputText());
        return input.getAttribute("value");
    }

    void setValue(String value) {
        WebElement input = captionElement.findElement(byInputText());
        input.clear();
        input.sendKeys(value);
        input.sendKeys(Keys.TAB);
    }

    private static By byInputText() {
        // The first textarea among the descendants of the caption's parent.
        return By.xpath("..//textarea");
    }
}
