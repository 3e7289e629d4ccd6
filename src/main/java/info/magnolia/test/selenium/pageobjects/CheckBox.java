package info.magnolia.test.selenium.pageobjects;

import org.openqa.selenium.By;
import org.openqa.selenium.WebElement;

/**
 * A check box, given by its element holding the input and the label.
 */
class CheckBox {

    private final WebElement checkBox;

    CheckBox(WebElement checkBox) {
        this.checkBox = checkBox;
    }

    void check() {
        if (!getValue()) {
            input().click();
        }
    }

    void uncheck() {
        if (getValue()) {
            input().click();
        }
    }

    boolean getValue() {
        return input().isSelected();
    }

    private WebElement input() {
        return checkBox.findElement(By.xpath(".//input[@type = 'checkbox']"));
    }
}
