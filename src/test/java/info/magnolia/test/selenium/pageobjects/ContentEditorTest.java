/*
 * Integration tests for the ContentEditor page object, run on the /journey node of the "stories"
 * repository. Each test opens the detail subapp for that node and changes fields through the
 * editor. It reads the values back from the UI, saves, and waits for the "Saved journey"
 * notification. It then checks the stored values through the author REST client. The multi-field
 * and block tests run once for the "stories" app and once for the "legacy-stories" app, with a
 * fresh fixture and cleanup for each run.
 */
package info.magnolia.test.selenium.pageobjects;

import static info.magnolia.test.selenium.pageobjects.AdminUiTest.open;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import info.magnolia.test.MagnoliaIntegrationTest;
import info.magnolia.test.fixture.Cleanup;
import info.magnolia.test.fixture.Fixture;
import info.magnolia.test.fixture.MagnoliaRestClient;
import info.magnolia.test.selenium.Selenium;
import info.magnolia.test.setup.Instance;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.openqa.selenium.By;

@MagnoliaIntegrationTest
class ContentEditorTest {

    private final MagnoliaRestClient author = new MagnoliaRestClient(Instance.DIRECT_AUTHOR);

    /**
     * Reads a property below /journey, for example "links" or "blocks/1/type", and returns all of
     * its values. Single-value properties come back as a one-item list.
     */
    private List<String> stored(String property) {
        return author.readProperty("stories", "/journey/" + property, "application/json").getValues();
    }

    /**
     * Waiting for the save notification ensures the save has finished before the REST reads that
     * follow.
     */
    private static void save(ContentEditor editor, PageObjects pageObjects) {
        editor.hitAction("Save");
        pageObjects.notification().withMessage("Saved journey");
    }

    /**
     * Opens the app's detail subapp for /journey and returns the editor found by the caption
     * "journey".
     */
    private static ContentEditor openEditor(PageObjects pageObjects, String app) {
        open(pageObjects, "app:" + app + ":detail;/journey");
        return pageObjects.contentEditor("journey");
    }

    @Test
    @Fixture(fixtureFile = "fixtures/stories.journey.yaml", repository = "stories")
    @Cleanup("stories:/journey")
    void captionedFieldsRadiosAndCollapsibleFieldsAreSetAndRead(PageObjects pageObjects) {
        ContentEditor editor = openEditor(pageObjects, "stories");
        assertEquals("A journey", editor.getTextFieldValue("Title"));
        // The setters return the editor, so they can be chained. "Billing::City" addresses the
        // City field inside Billing and is stored as billingCity.
        editor.setTextField("Title", "Another journey")
                .setTextareaField("Summary", "Short")
                .setTextField("Subtitle", "On foot")
                .setTextField("Billing::City", "Basel");
        assertEquals("Another journey", editor.getTextFieldValue("Title"));
        assertEquals("Short", editor.getTextareaFieldValue("Summary"));
        assertEquals("On foot", editor.getTextFieldValue("Subtitle"));
        assertEquals("Basel", editor.getTextFieldValue("Billing::City"));
        // The City field inside Address is separate from the one set in Billing and stays empty.
        assertEquals("", editor.getTextFieldValue("Address::City"));

        assertEquals("Internal", editor.getSelectedSwitchableFieldRadio("Kind"));
        editor.selectSwitchableFieldRadio("Kind", "External");
        assertEquals("External", editor.getSelectedSwitchableFieldRadio("Kind"));

        // The collapsible field starts collapsed and is open after being expanded.
        assertFalse(editor.isCollapsibleFieldContentExpanded("More"));
        editor.expandCollapsibleField("More");
        assertTrue(editor.isCollapsibleFieldContentExpanded("More"));

        save(editor, pageObjects);
        // Each property's first stored value is compared in the same order as the fields were set.
        assertEquals(List.of("Another journey", "Short", "On foot", "Basel", "External"), Stream.of("title", "summary", "subtitle", "billingCity", "kind")
                .map(property -> stored(property).get(0)).collect(Collectors.toList()));
        editor.close();
    }

    @ParameterizedTest
    @ValueSource(strings = {"stories", "legacy-stories"})
    @Fixture(fixtureFile = "fixtures/stories.journey.yaml", repository = "stories")
    @Cleanup("stories:/journey")
    void multiFieldItemsAreAddedSetMovedRemovedAndStored(String app, PageObjects pageObjects) {
        ContentEditor editor = openEditor(pageObjects, app);
        // The fixture starts with two links. Adding one makes index 2 the new empty item, which is
        // then set to "third".
        assertEquals(2, editor.countMultiFieldItem("Links"));
        editor.addMultiFieldItem("Links").setMultiFieldValueItemAt("Links", 2, "third");
        assertEquals(3, editor.countMultiFieldItem("Links"));

        // Trace: [first, second, third] becomes [first, third, second] when index 2 moves up, then
        // [third, first, second] when index 0 moves down.
        editor.moveUpMultiFieldItemAt("Links", 2).moveDownMultiFieldItemAt("Links", 0);
        assertEquals("third", editor.getMultiFieldValueItemAt("Links", 0));
        assertEquals("first", editor.getMultiFieldValueItemAt("Links", 1));

        // Removing index 1 leaves [third, second], which is also the order stored after saving.
        editor.removeMultiFieldItemAt("Links", 1);
        assertEquals(2, editor.countMultiFieldItem("Links"));
        assertEquals("second", editor.getMultiFieldValueItemAt("Links", 1));

        save(editor, pageObjects);
        assertEquals(List.of("third", "second"), stored("links"));
        // After a reload, the editor shows the stored order again, so index 0 reads "third".
        pageObjects.getDriver().navigate().refresh();
        assertEquals("third", pageObjects.contentEditor("journey").getMultiFieldValueItemAt("Links", 0));
    }

    @ParameterizedTest
    @ValueSource(strings = {"stories", "legacy-stories"})
    @Fixture(fixtureFile = "fixtures/stories.journey.yaml", repository = "stories")
    @Cleanup("stories:/journey")
    void blockFieldsAreSetAndBlocksAddedMovedRemovedAndStored(String app, PageObjects pageObjects) {
        ContentEditor editor = openEditor(pageObjects, app);
        // Block 0 receives a text, textarea, combo box, option and switchable field. Block 1
        // receives the rich text field.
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
        // Unchecking returns the editor, so the status can be read again directly and is now
        // false.
        assertFalse(editor.uncheckOptionFieldAtBlock(0, "Highlighted").getOptionFieldStatusAtBlock(0, "Highlighted"));
        assertEquals("Right", editor.getSelectedSwitchableFieldRadioAtBlock(0, "Alignment"));
        assertEquals("Rich", editor.getRichTextFieldValueAtBlock(1));
        // The rich text editor's editable area has the "bold" class after the rich text was set.
        assertTrue(Selenium.failFastFindElement(pageObjects.getDriver(), By.xpath("//div[contains(@class, 'cke_editable') and contains(@class, 'bold')]")).isPresent());

        // Moving block 0 down and then block 1 up restores the original order. The heading follows
        // its block each time.
        editor.moveDownBlockAt(0);
        assertEquals("First", editor.getTextFieldValueAtBlock(1, "Heading"));
        editor.moveUpBlockAt(1);
        assertEquals("First", editor.getTextFieldValueAtBlock(0, "Heading"));

        // Trace: [First, Rich] becomes [First, new Text block, Rich]. Removing block 0 then gives
        // [new block, Rich], so block 0's heading is empty and the rich text is now at index 1.
        editor.addContentBlockAfter(0, "Text");
        assertEquals("", editor.getTextFieldValueAtBlock(1, "Heading"));
        editor.removeBlockAt(0);
        assertEquals("", editor.getTextFieldValueAtBlock(0, "Heading"));
        assertEquals("Rich", editor.getRichTextFieldValueAtBlock(1));

        save(editor, pageObjects);
        // The stored nodes follow the order after editing: block 0 is the empty new block, and
        // block 1 has type "Rich text" with text "Rich".
        assertEquals(List.of("", "Rich text", "Rich"), List.of(stored("blocks/0/text").get(0), stored("blocks/1/type").get(0), stored("blocks/1/text").get(0)));
        // After the save, no block node remains at index 3.
        assertFalse(author.nodeExists("stories", "/journey/blocks/3"));
    }
}
