/*
 * Adapts ContentBlock to an older editor markup by overriding its locator hooks and the move and
 * remove actions. The remaining methods are inherited and run unchanged against these locators.
 * ContentEditor picks this subclass when the editor root has the 'content-editor-body root-layout'
 * class.
 */
package info.magnolia.test.selenium.pageobjects;

import org.openqa.selenium.By;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;

class ContentBlockLegacy extends ContentBlock {

    ContentBlockLegacy(WebDriver driver, int blockIndex) {
        super(driver, blockIndex);
    }

    @Override
    By byBlockEntry() {
        return By.xpath("//div[contains(@class, 'content-editor-body')]/div[contains(@class, 'content-block')]");
    }

    @Override
    By byBlockContent() {
        return By.xpath(".//div[contains(@class, 'content')]");
    }

    @Override
    By byBlockButtonLayout() {
        // '.' selects the entry itself, so addBlock's two-step lookup finds the add-block control
        // directly inside the entry.
        return By.xpath(".");
    }

    @Override
    By byAddBlockMenu() {
        return By.xpath(".//div[contains(@class, 'add-block-control')]/div[contains(@class, 'block-picker-button')]");
    }

    @Override
    By byPopupContent(String type) {
        return By.xpath(String.format(".//div[contains(@class, 'popupContent')]//div[contains(@class, 'inline-picker-button')]/span[contains(string(), '%s')]", type));
    }

    @Override
    By byFieldCaption(String fieldCaption) {
        // Unlike the base version, only exact caption matches count, tested on the inner
        // v-captiontext span.
        return By.xpath(String.format( ".//div[contains(@class, 'v-caption') and span[contains(@class, 'v-captiontext') and (string() = '%s' or text() = '%s')]]", fieldCaption, fieldCaption));
    }

    /**
     * The legacy move and remove buttons are direct children of the entry, found by class instead
     * of by icon glyph.
     */
    @Override
    void moveUp() {
        WebElement moveUpButton = blockEntryElement.findElement(By.xpath("./div[contains(@class, 'moveup-button')]"));
        moveUpButton.click();
    }

    @Override
    void moveDown() {
        WebElement moveDownButton = blockEntryElement.findElement(By.xpath("./div[contains(@class, 'movedown-button')]"));
        moveDownButton.click();
    }

    @Override
    void remove() {
        WebElement removeButton = blockEntryElement.findElement(By.xpath("./div[contains(@class, 'remove-button')]"));
        removeButton.click();
    }
}
