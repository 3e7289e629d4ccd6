/*
 * Integration tests for the PageEditor page object on the "about" page. They cover area and
 * component selection, editing, moving, optional areas, publishing with its status bar, and
 * language and variant selection. The fixture is installed on the author instance before each
 * test. Cleanup runs on both instances because publishing copies the page to the public instance.
 * Stored results are checked through the author REST client or on the rendered public page.
 */
package info.magnolia.test.selenium.pageobjects;

import static info.magnolia.test.selenium.pageobjects.AdminUiTest.click;
import static info.magnolia.test.selenium.pageobjects.AdminUiTest.open;
import static info.magnolia.test.selenium.pageobjects.AdminUiTest.setDialogField;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import info.magnolia.test.MagnoliaIntegrationTest;
import info.magnolia.test.fixture.Cleanup;
import info.magnolia.test.fixture.Fixture;
import info.magnolia.test.fixture.MagnoliaRestClient;
import info.magnolia.test.fixture.Receivers;
import info.magnolia.test.selenium.ActivationStatus;
import info.magnolia.test.selenium.ImplicitWaitTimeout;
import info.magnolia.test.setup.Instance;

import org.junit.jupiter.api.Test;
import org.openqa.selenium.NoSuchElementException;

@MagnoliaIntegrationTest
@Fixture(fixtureFile = "fixtures/website.about.xml", repository = "website")
@Cleanup(value = "website:/about", instances = {Instance.DIRECT_AUTHOR, Instance.DIRECT_PUBLIC})
class PageEditorTest {

    private final MagnoliaRestClient author = new MagnoliaRestClient(Instance.DIRECT_AUTHOR);

    @Test
    void areasAndComponentsAreSelectedEditedMovedAndAdded(PageObjects pageObjects) {
        open(pageObjects, "app:pages:detail;/about");
        PageEditor editor = pageObjects.pageEditor("About us");
        // selectArea returns an Area, from which components are selected. A Component can in turn
        // select a nested area.
        PageEditor.Area main = editor.selectArea("main");
        PageEditor.Component intro = main.selectComponent("intro");
        // Only one "intro" component exists, so position 1 is rejected with a message naming the
        // index, the component and the count found.
        NoSuchElementException badIndex = assertThrows(NoSuchElementException.class, () -> main.selectComponentAtPosition("intro", 1));
        assertTrue(badIndex.getMessage().startsWith("Invalid position index [1] for component [intro]. Found 1 elements."), badIndex.getMessage());

        // Position 0 of "outro" is its first and only match. Edit opens the form captioned
        // "outro", which is cancelled without saving.
        main.selectComponentAtPosition("outro", 0).edit();
        pageObjects.form("outro");
        click(pageObjects.getDriver(), "Cancel");

        intro.move();

        // Adding the optional footer area creates the node on the author instance. The test polls
        // the REST client until it exists.
        intro.selectArea("footer").addOptional();
        pageObjects.waitUntil(() -> author.nodeExists("website", "/about/footer"));
        editor.close();
    }

    @Test
    @ImplicitWaitTimeout(seconds = 1)
    void publishingFollowsTheReceiverAndShowsInStatusAndOnPublic(PageObjects pageObjects) throws Exception {
        open(pageObjects, "app:pages:detail;/about");
        PageEditor editor = pageObjects.pageEditor("About us");
        PageEditor.StatusBar status = editor.statusBar();
        // The status check returns true or false instead of throwing, so it can be asserted both
        // ways.
        assertTrue(status.activationStatusToBe(ActivationStatus.UNPUBLISHED));
        assertFalse(status.activationStatusToBe(ActivationStatus.PUBLISHED));
        assertTrue(editor.actionEnabled("Publish"));
        assertFalse(editor.actionEnabled("Unpublish"));

        // With receivers disabled, publishing fails and a failure notification appears. Receivers
        // are re-enabled in finally so a failed assertion cannot leave them off, and the status
        // stays unpublished.
        Receivers.disable();
        try {
            editor.hitAction("Publish");
            pageObjects.notification().withMessage("Publishing about failed");
        } finally {
            Receivers.enable();
        }
        assertTrue(status.activationStatusToBe(ActivationStatus.UNPUBLISHED));

        // Publish is hit with the main area selected. eventually retries the check until the
        // status turns to published.
        editor.selectArea("main").hitAction("Publish");
        pageObjects.eventually(() -> status.activationStatusToBe(ActivationStatus.PUBLISHED));
        assertTrue(editor.actionEnabled("Unpublish"));
        // Editing a component after publishing changes the status to modified.
        editor.selectArea("main").selectComponent("intro").edit();
        setDialogField(pageObjects.getDriver(), "text", "We make more content.");
        click(pageObjects.getDriver(), "Save");
        pageObjects.eventually(() -> status.activationStatusToBe(ActivationStatus.MODIFIED));

        pageObjects.navigation().to(Instance.DIRECT_PUBLIC.getURL("about.html"));
        RenderedPage page = pageObjects.renderedPage("About us");
        // The public page still shows the published text, since the edit has not been published
        // yet. The first snippet must come before the second in the rendered page, and not the
        // other way round.
        assertTrue(page.hasText("We make content."));
        assertTrue(page.element("We make").precedes(page.element("Write to us.")));
        assertFalse(page.element("Write to us.").precedes(page.element("We make")));
        assertEquals(2, page.elements(".").size());

        // The property is changed directly through REST, and the page is then published from a
        // freshly opened editor.
        author.updateProperty("website", "/about/main/outro", "text", "Call us.");
        open(pageObjects, "app:pages:detail;/about");
        pageObjects.pageEditor("About us").hitAction("Publish");
        pageObjects.notification().withMessage("Published about");
        pageObjects.navigation().to(Instance.DIRECT_PUBLIC.getURL("about.html"));
        // Reloads the public page until the REST change appears. The edit saved earlier through
        // the dialog is then present too.
        page.refreshUntil(() -> page.hasText("Call us."));
        assertTrue(page.hasText("We make more content."));
    }

    @Test
    void statusBarSelectsLanguageAndVariant(PageObjects pageObjects) {
        open(pageObjects, "app:pages:detail;/about");
        PageEditor.StatusBar status = pageObjects.pageEditor("About us").statusBar();
        // Selecting a language and a variant in the status bar is read back from the same status
        // bar.
        status.selectLanguage("German");
        status.selectVariant("Mobile");
        assertEquals("German", status.getSelectedLanguage());
        assertEquals("Mobile", status.getSelectedVariant());
    }
}
