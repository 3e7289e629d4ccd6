package info.magnolia.test.selenium.pageobjects;

import static java.lang.String.format;

import org.openqa.selenium.By;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;

/**
 * A combo box: a text input whose button opens a popup of suggestions.
 */
class ComboBox {

    private final WebDriver driver;
    private final WebElement comboBox;

    /**
     * The combo box with the given css class inside the element of the parent locator.
     */
    ComboBox(WebDriver driver, By parentLocator, String cssClass) {
        this.driver = driver;
        this.comboBox = driver.findElement(parentLocator).findElement(byComboBox(".", cssClass));
    }

    /**
     * The combo box with the given css class beside the caption element; an empty class takes any.
     */
    ComboBox(WebDriver driver, WebElement captionElement, String cssClass) {
        this.driver = driver;
        this.comboBox = captionElement.findElement(byComboBox("..", cssClass));
    }

    /**
     * Opens the suggestion popup and picks the item of that caption.
     */
    void setValue(String value) {
        comboBox.findElement(By.xpath(".//div[contains(@class, 'v-filterselect-button')]")).click();
        driver.findElement(By.xpath(format("//div[contains(@class, 'v-filterselect-suggestpopup')]//td[span[string() = '%s']]", value))).click();
    }

    String getValue() {
        return comboBox.findElement(By.xpath(".//input")).getAttribute("value");
    }

    private static By byComboBox(String from, String cssClass) {
        return By.xpath(format("%s//div[contains(@class, 'v-filterselect') and contains(@class, '%s')]", from, cssClass));
    }
}
