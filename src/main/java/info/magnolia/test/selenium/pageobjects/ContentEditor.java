/*
 * Drives an open content editor tab in a Selenium session. The tab is found by a caption
 * substring, and fields by their caption. Block-level fields are delegated to a ContentBlock that
 * is built again on every call. Most setters return this so calls can be chained. Every method
 * does its own lookups against the page, and wrappers such as TextField, MultiTextField and
 * ContentBlock are created fresh each time. newMultiField and newContentBlock choose between
 * current and legacy markup by reading the CSS classes of the element they find.
 */
package info.magnolia.test.selenium.pageobjects;

import info.magnolia.test.selenium.Selenium;

import java.util.Collections;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.openqa.selenium.By;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.support.ui.ExpectedConditions;

/**
 * Page object of a content editor tab.
 * <p>
 * Field captions may be given as a path separated by {@code ::}, parents first and the field itself last,
 * e.g. {@code operations::field::value}. The field is then located by its own caption and each given
 * parent caption has to appear on one of its ancestors.
 * </p>
 */
public class ContentEditor implements PageObject {

    private final WebDriver driver;
    /**
     * Matched with contains against the tab text, so a substring of the title is enough.
     */
    private final String caption;

    public ContentEditor(WebDriver driver, String caption) {
        this.driver = driver;
        this.caption = caption;
    }

    /**
     * Uses the fail-fast lookup and turns an empty result into NoSuchElementException carrying the
     * caption.
     */
    @Override
    public void assertExists() throws NoSuchElementException {
        Selenium.failFastFindElement(driver, byContentEditorTabCaption(caption))
                .orElseThrow(() -> new NoSuchElementException(String.format("Could not find a PageEditor with caption '%s'", caption)));
    }

    /**
     * Finds the caption text in the app's tab bar and climbs to its enclosing tab item, which is
     * where close starts its search for the close icon.
     */
    private By byContentEditorTabCaption(String caption) {
        return By.xpath(String.format("//div[contains(@class, 'app')]" +
                "//*[contains(@class, 'v-tabsheet-tabs-app')]" +
                "//*[contains(@class, 'v-captiontext') and contains(string(), '%s')]" +
                "//ancestor::div[contains(@class, 'v-tabsheet-tabitem')]", caption));
    }

    /**
     * Clicks the close icon, then blocks until the tab locator matches no visible element, so the
     * next call sees the tab gone.
     */
    public void close() {
        WebElement close = driver.findElement(byContentEditorTabCaption(caption))
                .findElement(byCloseIcon());
        close.click();
        Selenium.newWebDriverWait(driver).until(ExpectedConditions.invisibilityOfElementLocated(byContentEditorTabCaption(caption)));
    }

    private static By byCloseIcon() {
        return By.xpath("..//*[contains(@class, 'caption-close')]");
    }

    /**
     * The footer action is matched by label substring, and the first match in document order is
     * clicked.
     */
    public void hitAction(String actionLabel) {
        WebElement action = driver.findElement(byActionLabel(actionLabel));
        action.click();
    }

    private By byActionLabel(String actionLabel) {
        return By.xpath(String.format("//div[contains(@class, 'v-slot-footer')]" +
                "//*[contains(@class, 'footer')]" +
                "//*[contains(@class, 'action-button')" +
                " and contains(string(), '%s')]", actionLabel));
    }

    public void expandCollapsibleField(String collapsibleCaption) {
        CollapsibleField collapsibleField = new CollapsibleField(driver, collapsibleCaption);
        collapsibleField.expand();
    }

    public boolean isCollapsibleFieldContentExpanded(String collapsibleCaption) {
        CollapsibleField collapsibleField = new CollapsibleField(driver, collapsibleCaption);
        return collapsibleField.isExpanded();
    }

    public ContentEditor setTextareaField(String textAreaCaption, String value) {
        WebElement captionElement = findCaptionElement(textAreaCaption);
        TextareaField textareaField = new TextareaField(captionElement);
        textareaField.setValue(value);
        return this;
    }

    public String getTextareaFieldValue(String caption) {
        WebElement captionElement = findCaptionElement(caption);
        TextareaField textareaField = new TextareaField(captionElement);
        return textareaField.getValue();
    }

    /**
     * The radio group is searched from the caption's parent, as in byOptionGroup.
     */
    public ContentEditor selectSwitchableFieldRadio(String fieldCaption, String radioCaption) {
        WebElement radioGroupElement = findCaptionElement(fieldCaption).findElement(byOptionGroup());
        RadioGroup radioGroup = new RadioGroup(radioGroupElement);
        radioGroup.select(radioCaption);
        return this;
    }

    public String getSelectedSwitchableFieldRadio(String fieldCaption) {
        WebElement radioGroupElement = findCaptionElement(fieldCaption).findElement(byOptionGroup());
        RadioGroup radioGroup = new RadioGroup(radioGroupElement);
        return radioGroup.getSelected();
    }

    private By byOptionGroup() {
        return By.xpath("..//div[contains(@class, 'v-select-optiongroup')]");
    }

    public ContentEditor setTextField(String textFieldCaption, String value) {
        WebElement captionElement = findCaptionElement(textFieldCaption);
        TextField textField = new TextField(captionElement);
        textField.setValue(value);
        return this;
    }

    public String getTextFieldValue(String textFieldCaption) {
        WebElement captionElement = findCaptionElement(textFieldCaption);
        TextField textField = new TextField(captionElement);
        return textField.getValue();
    }

    /**
     * newMultiField inspects the markup on each call, so the same caption works with either
     * multi-field variant.
     */
    public ContentEditor addMultiFieldItem(String fieldCaption) {
        MultiTextField multiField = newMultiField(fieldCaption);
        multiField.addItem();
        return this;
    }

    public ContentEditor setMultiFieldValueItemAt(String fieldCaption, int index, String value) {
        MultiTextField multiField = newMultiField(fieldCaption);
        multiField.setValueItemAt(index, value);
        return this;
    }

    public String getMultiFieldValueItemAt(String fieldCaption, int index) {
        MultiTextField multiField = newMultiField(fieldCaption);
        return multiField.getValueItemAt(index);
    }

    public long countMultiFieldItem(String fieldCaption) {
        MultiTextField multiField = newMultiField(fieldCaption);
        return multiField.size();
    }

    public ContentEditor moveUpMultiFieldItemAt(String fieldCaption, int index) {
        MultiTextField multiField = newMultiField(fieldCaption);
        multiField.moveUpItemAt(index);
        return this;
    }

    public ContentEditor moveDownMultiFieldItemAt(String fieldCaption, int index) {
        MultiTextField multiField = newMultiField(fieldCaption);
        multiField.moveDownItemAt(index);
        return this;
    }

    public ContentEditor removeMultiFieldItemAt(String fieldCaption, int index) {
        MultiTextField multiField = newMultiField(fieldCaption);
        multiField.removeItemAt(index);
        return this;
    }

    /**
     * Looks under the caption's parent for a container with either class. A 'multifield' class
     * selects the legacy wrapper and anything else selects the current one. Both wrappers receive
     * the caption element, not the container.
     */
    private MultiTextField newMultiField(String fieldCaption) {
        WebElement captionElement = findCaptionElement(fieldCaption);
        WebElement detectedMultiField = captionElement.findElement(By.xpath("..//div[contains(@class, 'multi-form-view') or contains(@class, 'multifield')]"));
        String detectedMultiFieldClasses = detectedMultiField.getAttribute("class");
        if (detectedMultiFieldClasses.contains("multifield")) {
            return new MultiTextFieldLegacy(captionElement);
        }
        return new MultiTextField(captionElement);
    }

    /**
     * Same fallback order as in ContentBlock, but searched over the whole page and with exact
     * captions only. Both locators accept the '::' path syntax.
     */
    private WebElement findCaptionElement(String fieldCaption) {
        return Selenium.failFastFindElement(driver, byFieldCaption(fieldCaption))
                .orElseGet(() -> driver.findElement(byFormFieldLabel(fieldCaption)));
    }

    private By byFieldCaption(String fieldCaption) {
        return By.xpath(buildFieldLocatorXpath(fieldCaption, this::fieldCaption));
    }

    private By byFormFieldLabel(String fieldLabel) {
        return By.xpath(buildFieldLocatorXpath(fieldLabel, this::formFieldLabel));
    }

    /**
     * Relative ('.//') yet used with driver.findElement, so it matches anywhere in the document.
     */
    private String fieldCaption(String fieldCaption) {
        return String.format(".//div[contains(@class, 'v-has-caption')]/div[contains(@class, 'v-caption') and "
                + "(string() = '%s' or text() = '%s')]", fieldCaption, fieldCaption);
    }

    private String formFieldLabel(String fieldLabel) {
        return String.format(".//div[contains(@class, 'v-form-field-label') and "
                + "(string() = '%s' or text() = '%s')]", fieldLabel, fieldLabel);
    }

    /**
     * Turns a caption path into one XPath. The field's own caption goes through
     * fieldLocatorXpathFnc. Each parent caption adds a condition that some ancestor has a child
     * whose text equals it. A caption without '::' yields the plain field XPath, because the
     * ancestor part stays empty.
     */
    private String buildFieldLocatorXpath(String captionLocator, Function<String, String> fieldLocatorXpathFnc) {
        // Blank segments are dropped, so 'a::::b' and 'a::b' give the same locator. Input with no
        // non-blank segment leaves the list empty, and remove(0) below then throws
        // IndexOutOfBoundsException.
        final List<String> captionLocators = Stream.of(captionLocator.split("::"))
                .filter(StringUtils::isNotBlank)
                .collect(Collectors.toList());

        // After reversing, index 0 is the field's own caption and the rest are parents, nearest
        // first; 'operations::field::value' becomes [value, field, operations].
        Collections.reverse(captionLocators);
        final String fieldCaption = captionLocators.remove(0);

        StringBuilder xpath = new StringBuilder(fieldLocatorXpathFnc.apply(fieldCaption));

        final StringBuilder ancestorPredicateXpath = new StringBuilder();
        captionLocators.forEach(parentCaption -> {
            // The first parent is appended as ' and (…)'. Each later one is inserted before the
            // last ')', so it nests inside the previous condition, as in ' and (ancestor…field…
            // and (ancestor…operations…))', which is still a plain conjunction.
            if (!ancestorPredicateXpath.toString().isEmpty() && ancestorPredicateXpath.toString().endsWith(")")) {
                ancestorPredicateXpath.insert(ancestorPredicateXpath.length() - 1, String.format(" and " +
                        "(ancestor::*/*[text() = '%s' or string() = '%s'])", parentCaption, parentCaption));
            } else {
                ancestorPredicateXpath.append(String.format(" and " +
                        "(ancestor::*/*[text() = '%s' or string() = '%s'])", parentCaption, parentCaption));
            }
        });

        // Both field XPaths end with the ']' that closes their predicate, so inserting before the
        // last character adds the ancestor conditions to that predicate.
        xpath.insert(xpath.length() - 1, ancestorPredicateXpath);
        return xpath.toString();
    }

    public ContentEditor selectSwitchableFieldRadioAtBlock(int blockIndex, String switchableCaption, String radioCaption) {
        ContentBlock contentBlock = newContentBlock(blockIndex);
        contentBlock.selectSwitchableFieldRadio(switchableCaption, radioCaption);
        return this;
    }

    /**
     * Looks for either the legacy editor root or the current block list and picks the ContentBlock
     * subclass from the class string. findElement throws NoSuchElementException if neither is
     * present. blockIndex is passed on unchanged and is zero-based.
     */
    private ContentBlock newContentBlock(int blockIndex) {
        WebElement contentBlockElement = driver.findElement(By.xpath("//div[contains(@class, 'content-editor-body root-layout') or contains(@class, 'multi-form-view content-detail-blocks')]"));
        if (contentBlockElement.getAttribute("class").contains("content-editor-body root-layout")) {
            // legacy implementation
            return new ContentBlockLegacy(driver, blockIndex);
        }
        return new ContentBlock(driver, blockIndex);
    }

    public String getSelectedSwitchableFieldRadioAtBlock(int blockIndex, String switchableCaption) {
        ContentBlock contentBlock = newContentBlock(blockIndex);
        return contentBlock.getSelectedSwitchableFieldRadio(switchableCaption);
    }

    public ContentEditor setTextFieldAtBlock(int blockIndex, String fieldCaption, String value) {
        ContentBlock contentBlock = newContentBlock(blockIndex);
        contentBlock.setTextField(fieldCaption, value);
        return this;
    }

    public String getTextFieldValueAtBlock(int blockIndex, String fieldCaption) {
        ContentBlock contentBlock = newContentBlock(blockIndex);
        return contentBlock.getTextFieldValue(fieldCaption);
    }

    public ContentEditor setTextareaFieldAtBlock(int blockIndex, String fieldCaption, String value) {
        ContentBlock contentBlock = newContentBlock(blockIndex);
        contentBlock.setTextareaField(fieldCaption, value);
        return this;
    }

    public String getTextareaFieldValueAtBlock(int blockIndex, String fieldCaption) {
        ContentBlock contentBlock = newContentBlock(blockIndex);
        return contentBlock.getTextareaFieldValue(fieldCaption);
    }

    public ContentEditor setRichTextFieldAtBlock(int blockIndex, String value, String... options) {
        ContentBlock contentBlock = newContentBlock(blockIndex);
        contentBlock.setRichTextField(value, options);
        return this;
    }

    public String getRichTextFieldValueAtBlock(int blockIndex) {
        ContentBlock contentBlock = newContentBlock(blockIndex);
        return contentBlock.getRichTextFieldValue();
    }

    public ContentEditor setComboBoxFieldAtBlock(int blockIndex, String fieldCaption, String value) {
        ContentBlock contentBlock = newContentBlock(blockIndex);
        contentBlock.setComboBoxField(fieldCaption, value);
        return this;
    }

    public String getComboBoxFieldValueAtBlock(int blockIndex, String fieldCaption) {
        ContentBlock contentBlock = newContentBlock(blockIndex);
        return contentBlock.getComboBoxFieldValue(fieldCaption);
    }

    public ContentEditor checkOptionFieldAtBlock(int blockIndex, String label) {
        ContentBlock contentBlock = newContentBlock(blockIndex);
        contentBlock.checkOptionField(label);
        return this;
    }

    public ContentEditor uncheckOptionFieldAtBlock(int blockIndex, String label) {
        ContentBlock contentBlock = newContentBlock(blockIndex);
        contentBlock.uncheckOptionField(label);
        return this;
    }

    public boolean getOptionFieldStatusAtBlock(int blockIndex, String label) {
        ContentBlock contentBlock = newContentBlock(blockIndex);
        return contentBlock.getOptionFieldStatus(label);
    }

    /**
     * Opens the add menu of the block at blockIndex and returns only once the block count has
     * grown, see ContentBlock.addBlock.
     */
    public ContentEditor addContentBlockAfter(int blockIndex, String type) {
        ContentBlock contentBlock = newContentBlock(blockIndex);
        contentBlock.addBlock(type);
        return this;
    }

    /**
     * Indexes are resolved against the page as it stands at each call, since no ContentBlock is
     * kept between calls.
     */
    public ContentEditor removeBlockAt(int blockIndex) {
        ContentBlock contentBlock = newContentBlock(blockIndex);
        contentBlock.remove();
        return this;
    }

    public ContentEditor moveUpBlockAt(int blockIndex) {
        ContentBlock contentBlock = newContentBlock(blockIndex);
        contentBlock.moveUp();
        return this;
    }

    public ContentEditor moveDownBlockAt(int blockIndex) {
        ContentBlock contentBlock = newContentBlock(blockIndex);
        contentBlock.moveDown();
        return this;
    }

}
