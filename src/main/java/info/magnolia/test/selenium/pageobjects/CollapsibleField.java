/*
 * Wraps one collapsible field, found by its exact caption when the object is built. Its content
 * can be opened, and the field's CSS class tells whether it is open.
 */
package info.magnolia.test.selenium.pageobjects;

import static java.lang.String.format;

import org.openqa.selenium.By;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;

/**
 * A field whose content shows once its caption is clicked.
 */
class CollapsibleField {

    private final WebElement field;

    CollapsibleField(WebDriver driver, String caption) {
        // The lookup runs once, here, so a missing field throws at construction, and later calls
        // use this element even if the page redraws it.
        this.field = driver.findElement(By.xpath(format("//div[contains(@class, 'collapsible-field')" +
                " and div[contains(@class, 'collapsible-caption') and string() = '%s']]", caption)));
    }

    void expand() {
        // The check means a second call to expand clicks nothing.
        if (!isExpanded()) {
            field.findElement(By.xpath("./div[contains(@class, 'collapsible-caption')]")).click();
        }
    }

    boolean isExpanded() {
        // Matched as a substring of the class attribute, so any class containing "expanded"
        // counts.
        return field.getAttribute("class").contains("expanded");
    }
}
