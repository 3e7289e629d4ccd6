package info.magnolia.test.selenium.pageobjects;

import static info.magnolia.test.selenium.pageobjects.AdminUiTest.open;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import info.magnolia.test.MagnoliaIntegrationTest;
import info.magnolia.test.fixture.Cleanup;
import info.magnolia.test.fixture.Fixture;
import info.magnolia.test.selenium.Selenium;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.openqa.selenium.By;

@MagnoliaIntegrationTest
@Fixture(fixtureFile = "fixtures/stories.journey.yaml", repository = "stories")
@Cleanup("stories:/journey")
class ContentEditorTest {

    private static ContentEditor openEditor(PageObjects pageObjects, String app) {
        open(pageObjects, "app:" + app + ":detail;/journey");
        return pageObjects.contentEditor("journey");
    }

    @Test
    void captionedFieldsRadiosAndCollapsibleFieldsAreSetAndRead(PageObjects pageObjects) {
        ContentEditor editor = openEditor(pageObjects, "stories");
        assertEquals("A journey", editor.getTextFieldValue("Title"));
        editor.setTextField("Title", "Another journey")
                .setTextareaField("Summary", "Short")
                .setTextField("Subtitle", "On foot")
                .setTextField("Billing::City", "Basel");
        assertEquals("Another journey", editor.getTextFieldValue("Title"));
        assertEquals("Short", editor.getTextareaFieldValue("Summary"));
        assertEquals("On foot", editor.getTextFieldValue("Subtitle"));
        assertEquals("Basel", editor.getTextFieldValue("Billing::City"));
        assertEquals("", editor.getTextFieldValue("Address::City"));

        assertEquals("Internal", editor.getSelectedSwitchableFieldRadio("Kind"));
        editor.selectSwitchableFieldRadio("Kind", "External");
        assertEquals("External", editor.getSelectedSwitchableFieldRadio("Kind"));

        assertFalse(editor.isCollapsibleFieldContentExpanded("More"));
        editor.expandCollapsibleField("More");
        assertTrue(editor.isCollapsibleFieldContentExpanded("More"));

        editor.hitAction("Save");
        pageObjects.notification().withMessage("Saved journey");
        editor.close();
    }

    @ParameterizedTest
    @ValueSource(strings = {"stories", "legacy-stories"})
    void multiFieldItemsAreAddedSetMovedAndRemoved(String app, PageObjects pageObjects) {
        ContentEditor editor = openEditor(pageObjects, app);
        assertEquals(2, editor.countMultiFieldItem("Links"));
        editor.addMultiFieldItem("Links").setMultiFieldValueItemAt("Links", 2, "third");
        assertEquals(3, editor.countMultiFieldItem("Links"));

        editor.moveUpMultiFieldItemAt("Links", 2).moveDownMultiFieldItemAt("Links", 0);
        assertEquals("third", editor.getMultiFieldValueItemAt("Links", 0));
        assertEquals("first", editor.getMultiFieldValueItemAt("Links", 1));

        editor.removeMultiFieldItemAt("Links", 1);
        assertEquals(2, editor.countMultiFieldItem("Links"));
        assertEquals("second", editor.getMultiFieldValueItemAt("Links", 1));
    }

    @ParameterizedTest
    @ValueSource(strings = {"stories", "legacy-stories"})
    void blockFieldsAreSetAndBlocksAddedMovedAndRemoved(String app, PageObjects pageObjects) {
        ContentEditor editor = openEditor(pageObjects, app);
        editor.setTextFieldAtBlock(0, "Heading", "First")
                .setTextareaFieldAtBlock(0, "Text", "Body")
                .setComboBoxFieldAtBlock(0, "Style", "Quote")
                .checkOptionFieldAtBlock(0, "Highlighted")
                .selectSwitchableFieldRadioAtBlock(0, "Alignment", "Right")
                .setRichTextFieldAtBlock(1, "Rich", "bold");
        assertEquals("First", editor.getTextFieldValueAtBlock(0, "Heading"));
        assertEquals("Body", editor.getTextareaFieldValueAtBlock(0, "Text"));
        assertEquals("Quote", editor.getComboBoxFieldValueAtBlock(0, "Style"));
        assertTrue(editor.getOptionFieldStatusAtBlock(0, "Highlighted"));
        assertFalse(editor.uncheckOptionFieldAtBlock(0, "Highlighted").getOptionFieldStatusAtBlock(0, "Highlighted"));
        assertEquals("Right", editor.getSelectedSwitchableFieldRadioAtBlock(0, "Alignment"));
        assertEquals("Rich", editor.getRichTextFieldValueAtBlock(1));
        assertTrue(Selenium.failFastFindElement(pageObjects.getDriver(), By.xpath("//div[contains(@class, 'cke_editable') and contains(@class, 'bold')]")).isPresent());

        editor.moveDownBlockAt(0);
        assertEquals("First", editor.getTextFieldValueAtBlock(1, "Heading"));
        editor.moveUpBlockAt(1);
        assertEquals("First", editor.getTextFieldValueAtBlock(0, "Heading"));

        editor.addContentBlockAfter(0, "Text");
        assertEquals("", editor.getTextFieldValueAtBlock(1, "Heading"));
        editor.removeBlockAt(0);
        assertEquals("", editor.getTextFieldValueAtBlock(0, "Heading"));
        assertEquals("Rich", editor.getRichTextFieldValueAtBlock(1));
    }
}
