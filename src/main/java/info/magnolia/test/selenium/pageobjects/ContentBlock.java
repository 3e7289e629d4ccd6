/*
 * Drives one entry in a page's list of content blocks through Selenium. The constructor picks the
 * entry at a given position among all elements matched by byBlockEntry. Each field method then
 * finds a caption inside that entry and hands the element to a small wrapper (TextField,
 * TextareaField, RadioGroup, ComboBox, CheckBox) that reads or writes the value. The locator
 * methods that are not private are hooks that a subclass overrides to match different markup. The
 * entry element is looked up once, at construction, and keeps pointing to that DOM element after
 * blocks are added, moved or removed.
 */
package info.magnolia.test.selenium.pageobjects;

import info.magnolia.icons.MagnoliaIcons;
import info.magnolia.test.selenium.Selenium;

import java.util.Arrays;

import lombok.SneakyThrows;

import org.openqa.selenium.By;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;

/**
 * Current implementation of content blocks, see {@link ContentBlockLegacy} for the legacy implementation.
 */
class ContentBlock {

    /**
     * Root for field lookups; the entry buttons are searched from its parent through '..'.
     */
    protected final WebElement blockEntryElement;
    protected final WebDriver driver;

    /**
     * blockIndex is zero-based over all matching entries on the page; an index at or past size()
     * makes get throw IndexOutOfBoundsException. The overridable byBlockEntry runs before any
     * subclass constructor body, which works because the overrides only return constant locators.
     */
    ContentBlock(WebDriver driver, int blockIndex) {
        this.driver = driver;
        this.blockEntryElement = driver.findElements(byBlockEntry()).get(blockIndex);
    }

    /**
     * Absolute path starting with '//', so entries are counted across the whole page.
     */
    By byBlockEntry() {
        return By.xpath("//div[contains(@class, 'content-detail-block')]/div[contains(@class, 'v-slot-multi-form-entry')]/div[contains(@class, 'multi-form-entry')]");
    }

    /**
     * Counts the entries again on every call; addBlock depends on this to see the count grow.
     */
    int size() {
        return driver.findElements(byBlockEntry()).size();
    }

    /**
     * The caption is found first and the option group is searched from the caption's parent, so
     * the caption and the radios must share that parent.
     */
    void selectSwitchableFieldRadio(String switchableCaption, String radioCaption) {
        WebElement captionElement = findCaptionElement(blockEntryElement, switchableCaption);
        WebElement radioGroupElement = captionElement.findElement(byOptionGroup());
        RadioGroup radioGroup = new RadioGroup(radioGroupElement);
        radioGroup.select(radioCaption);
    }

    String getSelectedSwitchableFieldRadio(String switchableCaption) {
        WebElement captionElement = findCaptionElement(blockEntryElement, switchableCaption);
        WebElement radioGroupElement = captionElement.findElement(byOptionGroup());
        RadioGroup radioGroup = new RadioGroup(radioGroupElement);
        return radioGroup.getSelected();
    }

    /**
     * '..' climbs from the caption to its parent, then any descendant option group matches, and
     * the first one in document order is taken.
     */
    private By byOptionGroup() {
        return By.xpath("..//div[contains(@class, 'v-select-optiongroup')]");
    }

    void setTextField(String fieldCaption, String value) {
        WebElement captionElement = findCaptionElement(blockEntryElement, fieldCaption);
        TextField textField = new TextField(captionElement);
        textField.setValue(value);
    }

    String getTextFieldValue(String fieldCaption) {
        WebElement captionElement = findCaptionElement(blockEntryElement, fieldCaption);
        TextField textField = new TextField(captionElement);
        return textField.getValue();
    }

    void setTextareaField(String fieldCaption, String value) {
        WebElement captionElement = findCaptionElement(blockEntryElement, fieldCaption);
        TextareaField textareaField = new TextareaField(captionElement);
        textareaField.setValue(value);
    }

    String getTextareaFieldValue(String fieldCaption) {
        WebElement captionElement = findCaptionElement(blockEntryElement, fieldCaption);
        TextareaField textareaField = new TextareaField(captionElement);
        return textareaField.getValue();
    }

    /**
     * Clicks the entry's content area to focus it, clicks one toolbar button per option, then
     * types value. Each option is spliced into a class name, so option 'bold' matches a button
     * with class cke_button__bold inside the entry's 'toolbar-container' child. SneakyThrows lets
     * the InterruptedException from sleep pass without a throws clause.
     */
    @SneakyThrows
    void setRichTextField(String value, String... options) {
        focusToRichTextField();

        Arrays.stream(options)
                .map(option -> blockEntryElement.findElement(By.xpath("./div[contains(@id, 'toolbar-container')]//a[contains(@class, 'cke_button__" + option + "')]")))
                .forEach(WebElement::click);

        // getRichTextFieldBody clicks the content area once more before returning its first child.
        WebElement contentBody = getRichTextFieldBody();
        contentBody.sendKeys(value);

        // Fixed two-second pause; no page condition is waited on.
        Thread.sleep(2000L);
    }

    /**
     * Returns the clicked element so getRichTextFieldBody can search below it.
     */
    private WebElement focusToRichTextField() {
        WebElement content = blockEntryElement.findElement(byBlockContent());
        content.click();
        return content;
    }

    /**
     * Entry-relative; the content div is reached through a table inside the block's content
     * container.
     */
    By byBlockContent() {
        return By.xpath(".//div[contains(@class, 'multi-form-entry-content')" +
                " and contains(@class, 'content-block')]/table//div[contains(@class, 'content')]");
    }

    private WebElement getRichTextFieldBody() {
        WebElement content = focusToRichTextField();
        return content.findElement(By.xpath("./*"));
    }

    /**
     * Reading the value also clicks the content area, since it goes through getRichTextFieldBody.
     */
    String getRichTextFieldValue() {
        WebElement contentBody = getRichTextFieldBody();
        return contentBody.getText();
    }

    void setComboBoxField(String fieldCaption, String value) {
        WebElement captionElement = findCaptionElement(blockEntryElement, fieldCaption);
        ComboBox comboBox = new ComboBox(driver, captionElement, "");
        comboBox.setValue(value);
    }

    String getComboBoxFieldValue(String fieldCaption) {
        WebElement captionElement = findCaptionElement(blockEntryElement, fieldCaption);
        ComboBox comboBox = new ComboBox(driver, captionElement, "");
        return comboBox.getValue();
    }

    /**
     * Checkboxes are matched by their exact label text rather than by a field caption, see
     * byCheckBoxLabel.
     */
    void checkOptionField(String label) {
        CheckBox checkBox = new CheckBox(blockEntryElement.findElement(byCheckBoxLabel(label)));
        checkBox.check();
    }

    void uncheckOptionField(String label) {
        CheckBox checkBox = new CheckBox(blockEntryElement.findElement(byCheckBoxLabel(label)));
        checkBox.uncheck();
    }

    boolean getOptionFieldStatus(String label) {
        CheckBox checkBox = new CheckBox(blockEntryElement.findElement(byCheckBoxLabel(label)));
        return checkBox.getValue();
    }

    /**
     * Up and down buttons are picked by icon glyph, not by position, through findEntryButton.
     */
    void moveUp() {
        WebElement moveupBtn = findEntryButton(MagnoliaIcons.ARROW2_N);
        moveupBtn.click();
    }

    void moveDown() {
        WebElement moveDownBtn = findEntryButton(MagnoliaIcons.ARROW2_S);
        moveDownBtn.click();
    }

    /**
     * Searches from the entry's parent for icon buttons and keeps the first whose text starts with
     * the icon's code point. A button with empty text makes charAt(0) throw
     * StringIndexOutOfBoundsException, and when no button matches an IllegalArgumentException
     * names the icon.
     */
    private WebElement findEntryButton(MagnoliaIcons icon) {
        return blockEntryElement.findElements(By.xpath("..//div[contains(@class, 'v-slot-icon')]//div[contains(@class, 'icon') and @role = 'button']"))
                .stream()
                .filter(element -> element.getText().charAt(0) == icon.getCodepoint())
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Cannot find button by icon: " + icon.name()));
    }

    /**
     * Records the count first, opens this entry's add menu, clicks the popup item whose text
     * contains type, then waits until the count is larger than the recorded one. The popup is
     * searched from the driver, because it is matched anywhere in the page rather than inside the
     * entry.
     */
    void addBlock(String type) {
        int sizeBeforeAdd = size();

        // The menu is found in two steps so the legacy subclass can make the first step a no-op
        // ('.').
        WebElement addBtn = blockEntryElement.findElement(byBlockButtonLayout()).findElement(byAddBlockMenu());
        addBtn.click();

        WebElement select = driver.findElement(byPopupContent(type));
        select.click();

        // wait until the new block shows up
        Selenium.newWebDriverWait(driver).until(webDriver -> size() > sizeBeforeAdd);
    }

    By byBlockButtonLayout() {
        return By.xpath(".//div[contains(@class, 'v-slot-block-buttons-layout')]/div[contains(@class, 'block-buttons-layout')]");
    }

    By byAddBlockMenu() {
        return By.xpath(".//div[contains(@class, 'block-menu')]");
    }

    /**
     * type is matched with contains, so 'Text' also matches an item labelled 'Text and image'.
     */
    By byPopupContent(String type) {
        return By.xpath(String.format(".//div[contains(@class, 'popupContent')]/div[contains(@class, 'block-menu')]/span[contains(string(), '%s')]", type));
    }

    void remove() {
        WebElement removeBtn = findEntryButton(MagnoliaIcons.TRASH);
        removeBtn.click();
    }

    /**
     * Tries byFieldCaption first through Selenium.failFastFindElement, which yields an Optional.
     * Only when that is empty does it fall back to a form-field label, through findElement, which
     * throws if that label is absent too.
     */
    private WebElement findCaptionElement(WebElement parentElement, String fieldCaption) {
        return Selenium.failFastFindElement(driver, parentElement, byFieldCaption(fieldCaption))
                .orElseGet(() -> parentElement.findElement(byFormFieldLabel(fieldCaption)));
    }

    private By byFormFieldLabel(String label) {
        return By.xpath(String.format(".//div[contains(@class, 'v-form-field-label') and (string() = '%s' or text() = '%s')]", label, label));
    }

    private By byCheckBoxLabel(String label) {
        return By.xpath(String.format(".//div[contains(@class, 'v-customcomponent')]//span[contains(@class, 'v-checkbox') and string() = '%s']", label));
    }

    /**
     * Accepts an exact match or any caption containing fieldCaption. With captions 'Title' and
     * 'Subtitle', a lookup for 'Title' hits whichever comes first in document order.
     */
    By byFieldCaption(String fieldCaption) {
        return By.xpath(String.format(".//div[contains(@class, 'v-has-caption')]/div[contains(@class, 'v-caption') and "
                + "((string() = '%s' or text() = '%s') or "
                + "(contains(string(), '%s') or contains(text(), '%s')))]", fieldCaption, fieldCaption, fieldCaption, fieldCaption));
    }
}
