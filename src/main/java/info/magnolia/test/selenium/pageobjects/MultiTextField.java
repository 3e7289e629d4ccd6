package info.magnolia.test.selenium.pageobjects;

import info.magnolia.icons.MagnoliaIcons;

import java.util.List;
import java.util.stream.Collectors;

import org.openqa.selenium.By;
import org.openqa.selenium.Keys;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;

/**
 * Page object for a multi-value text field. It is anchored on the field's caption element, and
 * every lookup starts from the caption's parent.
 */
class MultiTextField {

    final WebElement captionElement;

    MultiTextField(WebDriver driver, By caption) {
        this.captionElement = driver.findElement(caption);
    }

    MultiTextField(WebElement captionElement) {
        this.captionElement = captionElement;
    }

    /**
     * Counts entries under the caption's parent. The class attribute must equal this exact string,
     * so an entry with any extra class is not counted.
     */
    long size() {
        return captionElement
                .findElements(byFieldEntry())
                .stream()
                .count();
    }

    By byFieldEntry() {
        return By.xpath("..//div[@class = 'v-slot v-slot-multi-form-entry']");
    }
    /**
     * Gets the value of the item at the given position.
     */
    String getValueItemAt(int index) {
        // The index runs over all text inputs under the caption's parent, in document order. An
        // index past the last input throws IndexOutOfBoundsException.
        WebElement input = captionElement.findElements(byInputText()).get(index);
        return input.getAttribute("value");
    }

    /**
     * Sets the value of the item at the given position.
     */
    void setValueItemAt(int index, String value) {
        WebElement input = captionElement.findElements(byInputText()).get(index);
        input.clear();
        input.sendKeys(value);
        // TAB moves focus out of the input, which ends the edit before the next step runs.
        input.sendKeys(Keys.TAB);
    }

    private static By byInputText() {
        return By.xpath("..//input[@type = 'text']");
    }

    /**
     * Moves the item at the given position up in the array by one slot.
     */
    void moveUpItemAt(int index) {
        WebElement moveUpBtn = findEntryButton(MagnoliaIcons.ARROW2_N, index);
        moveUpBtn.click();
    }

    /**
     * Moves the item at the given position down in the array by one slot.
     */
    void moveDownItemAt(int index) {
        WebElement moveDownBtn = findEntryButton(MagnoliaIcons.ARROW2_S, index);
        moveDownBtn.click();
    }

    /**
     * Removes the item at the given position from the array.
     */
    void removeItemAt(int index) {
        WebElement removeBtn = findEntryButton(MagnoliaIcons.TRASH, index);
        removeBtn.click();
    }

    private WebElement findEntryButton(MagnoliaIcons icon, int index) {
        // A button matches when the first character of its text equals the icon's code point. The
        // index counts only buttons showing that icon, so index 1 is the second entry's button of
        // that kind.
        List<WebElement> buttons = captionElement
                .findElements(By.xpath("..//div[contains(@class, 'v-slot-icon')]//div[contains(@class, 'icon') and @role = 'button']"))
                .stream()
                .filter(element -> element.getText().charAt(0) == icon.getCodepoint())
                .collect(Collectors.toList());
        return buttons.get(index);
    }

    /**
     * Adds an item to the end of the array.
     */
    void addItem() {
        WebElement addBtn = findAddButton();
        addBtn.click();
    }

    private WebElement findAddButton() {
        // Matches only a slot whose whole text is exactly 'Add'.
        return captionElement.findElement(By.xpath("..//div[contains(@class, 'v-slot-add') and string() = 'Add']/*[@role = 'button' or @type = 'button']"));
    }
}
