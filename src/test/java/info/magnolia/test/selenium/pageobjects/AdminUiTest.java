/*
 * Integration tests for the AdminCentral page objects: login, content apps, dialogs, choosers, the
 * media editor, notifications, registration and error pages. The static helpers open an app
 * through its URL fragment and drive the Vaadin UI by visible labels. ContentEditorTest and
 * PageEditorTest reuse them. Fixtures are loaded and cleaned up per test. The explicit wait
 * property is cleared after each test so a short timeout cannot leak into the next one.
 */
package info.magnolia.test.selenium.pageobjects;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import info.magnolia.test.MagnoliaIntegrationTest;
import info.magnolia.test.fixture.Cleanup;
import info.magnolia.test.fixture.Fixture;
import info.magnolia.test.fixture.MagnoliaRestClient;
import info.magnolia.test.selenium.ImplicitWaitTimeout;
import info.magnolia.test.selenium.Selenium;
import info.magnolia.test.setup.Instance;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.openqa.selenium.By;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.TimeoutException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;

@MagnoliaIntegrationTest
class AdminUiTest {

    /**
     * Opens AdminCentral on the author instance at the given fragment, for example
     * "app:pages:detail;/about" for the detail subapp of /about.
     */
    static void open(PageObjects pageObjects, String fragment) {
        pageObjects.navigation().to(Instance.DIRECT_AUTHOR.getURL(".magnolia/admincentral#" + fragment));
    }

    /**
     * Selects the table row whose cell text exactly equals `node`, then clicks the action-bar
     * entry whose text exactly equals `action`. The row must be selected first so the action
     * applies to it.
     */
    static void hitActionOn(WebDriver driver, String node, String action) {
        driver.findElement(By.xpath("//tr[contains(@class, 'v-table-row') and td[string() = '" + node + "']]")).click();
        driver.findElement(By.xpath("//div[contains(@class, 'v-actionbar')]//li[contains(@class, 'v-action') and string() = '" + action + "']")).click();
    }

    /**
     * Matches the button by its exact text, so labels must be given with the same characters as
     * shown, such as "Choose…".
     */
    static void click(WebDriver driver, String buttonLabel) {
        driver.findElement(By.xpath("//div[contains(@class, 'v-button') and string() = '" + buttonLabel + "']")).click();
    }

    /**
     * Finds the input whose sibling caption matches, inside an open window. Clearing it first
     * means the new value replaces the old one instead of being appended.
     */
    static void setDialogField(WebDriver driver, String caption, String value) {
        WebElement input = driver.findElement(By.xpath("//div[contains(@class, 'v-window')]//div[div[contains(@class, 'v-caption') and string() = '" + caption + "']]/input"));
        input.clear();
        input.sendKeys(value);
    }

    @AfterEach
    void clear() {
        System.clearProperty("selenium.wait.explicit.timeout");
    }

    @Test
    void loginPageFollowsLogout(PageObjects pageObjects) {
        pageObjects.loginPage();
        assertEquals("Login - Magnolia", pageObjects.getDriver().getTitle());
    }

    @Test
    @Fixture(fixtureFile = "fixtures/website.about.xml", repository = "website")
    @Cleanup("website:/about")
    void contentAppListsTheFixtureAndOpensItsSubApp(PageObjects pageObjects) {
        // The Pages app lists the fixture, so the first cell of the first row reads "about".
        open(pageObjects, "app:pages");
        pageObjects.contentApp("Pages");
        assertEquals("about", pageObjects.getDriver().findElement(By.xpath("//tr[contains(@class, 'v-table-row')]/td")).getText());

        // The detail subapp opens with the page title "About us" as its caption.
        open(pageObjects, "app:pages:detail;/about");
        pageObjects.contentApp("Pages", "About us");
    }

    @Test
    @ImplicitWaitTimeout(seconds = 1)
    @Fixture(fixtureFile = "fixtures/website.about.xml", repository = "website")
    @Fixture(fixtureFile = "fixtures/dam.logo.xml", repository = "dam")
    @Cleanup("website:/about")
    @Cleanup("dam:/logo")
    void dialogsOpenAfterTheirActionsAndAnAbsentOneFailsInTime(PageObjects pageObjects) {
        WebDriver driver = pageObjects.getDriver();
        open(pageObjects, "app:pages");
        // Delete brings up an alert, and Cancel closes it so the node is kept for the steps that
        // follow.
        hitActionOn(driver, "about", "Delete");
        pageObjects.alert();
        click(driver, "Cancel");

        hitActionOn(driver, "about", "Edit");
        // The edit form is found by the node name, by its "Properties" caption, and with no
        // caption at all.
        pageObjects.form("about");
        pageObjects.form("Properties");
        pageObjects.form();
        // The field's "Choose…" button opens a chooser captioned "Link".
        click(driver, "Choose…");
        pageObjects.chooser("Link");

        open(pageObjects, "app:assets");
        hitActionOn(driver, "logo", "Edit image");
        pageObjects.mediaEditor();

        // A 2-second explicit wait, together with the 1-second implicit wait set above, makes a
        // lookup for a chooser that does not exist fail with TimeoutException in under 5 seconds.
        System.setProperty("selenium.wait.explicit.timeout", "2");
        long start = System.currentTimeMillis();
        assertThrows(TimeoutException.class, () -> pageObjects.chooser("Other"));
        assertTrue(System.currentTimeMillis() - start < 5000);
    }

    @Test
    @ImplicitWaitTimeout(seconds = 1)
    @Fixture(fixtureFile = "fixtures/website.about.xml", repository = "website")
    @Cleanup("website:/about")
    void dialogSaveStoresTheFormAndNotificationsAreDiscardedOneByOne(PageObjects pageObjects) {
        WebDriver driver = pageObjects.getDriver();
        open(pageObjects, "app:pages");
        hitActionOn(driver, "about", "Edit");
        // The title is changed and saved. Editing and saving a second time leads to the two
        // notifications discarded further down.
        setDialogField(driver, "title", "About them");
        click(driver, "Save");
        hitActionOn(driver, "about", "Edit");
        click(driver, "Save");

        // Finds the notification with this message. The REST read that follows confirms the new
        // title was stored on the author instance.
        Notification notification = pageObjects.notification().withMessage("Saved about");
        assertEquals(List.of("About them"), new MagnoliaRestClient(Instance.DIRECT_AUTHOR).readProperty("website", "/about/title", "application/json").getValues());
        // Asking for a message that no notification shows throws NoSuchElementException.
        assertThrows(NoSuchElementException.class, () -> notification.withMessage("Deleted about"));
        // Each discard removes one notification, so after two discards none are left.
        notification.discard();
        notification.discard();
        assertFalse(Selenium.failFastFindElement(driver, By.xpath("//div[contains(@class, 'v-Notification')]")).isPresent());
    }

    @Test
    @ImplicitWaitTimeout(seconds = 0)
    @Fixture(fixtureFile = "fixtures/website.about.xml", repository = "website")
    @Cleanup("website:/about")
    void lookupRightAfterAClickSeesTheEffectOfTheBusyUi(PageObjects pageObjects) {
        WebDriver driver = pageObjects.getDriver();
        open(pageObjects, "app:pages");
        hitActionOn(driver, "about", "Delete");
        assertEquals(1, driver.findElements(By.xpath("//div[contains(@class, 'alert')]")).size());
    }

    @Test
    void registrationSubmitsTheTestLicenseFromTheClasspath(PageObjects pageObjects) {
        pageObjects.navigation().to(Instance.DIRECT_AUTHOR.getURL(".magnolia/license"));
        // Builds a custom page object from its constructor on the driver held by pageObjects.
        Registration registration = pageObjects.pageObject(Registration::new);
        registration.setTestLicense().submit();
        // Submitting the test license sends the owner and key as URL query parameters. The wait
        // polls until the URL ends with them.
        pageObjects.waitUntil(() -> pageObjects.getDriver().getCurrentUrl().endsWith("?magnolia_license_owner=Test+owner&magnolia_license_key=made-up-key"));
        assertTrue(registration.exists());
    }

    @Test
    void missingPageShowsErrorPage(PageObjects pageObjects) {
        // Opens a page that does not exist on the public instance and expects the error page
        // object to find it.
        pageObjects.navigation().to(Instance.DIRECT_PUBLIC.getURL("missing.html"));
        assertTrue(pageObjects.errorPage().exists());
    }
}
