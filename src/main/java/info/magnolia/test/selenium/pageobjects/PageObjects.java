package info.magnolia.test.selenium.pageobjects;

import info.magnolia.test.selenium.Selenium;

import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Supplier;

import org.awaitility.Awaitility;
import org.awaitility.Durations;
import org.junit.jupiter.api.Assertions;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.WebDriver;

/**
 * Provides access to page objects.
 *
 * PageObjects has the responsibility to provide higher level interaction with the UI. To that effect, it provides
 * objects that are domain specific and act as a proxy to the magnolia UI. Since different widgets may be nested or
 * only a sub-part of a larger component is of interest, PageObjects are, under the hood, responsible to make sure
 * that the user is able to interact with the component inside the test. This is also why most of the methods of
 * this class have side effects: by trying to get a page object, it will potentially prepare the state of the browser
 * to get the given widget displayed and focused.
 *
 * <p>PageObjects will {@link org.junit.jupiter.api.Assertions#fail(String)} the tests if a widget that is required to
 * be present to perform an action fails to load in a <em>timely manner</em>. The <em>timely manner</em> is envisioned
 * to be short enough to outspeed a complete page refresh which also allow the UI to pick the changes. Hence, there
 * is no need for manual synchronization or polling in the tests steps.</p>
 *
 * <p>The PageObjects class also provides access to some browser related actions, though those should not
 * be relied upon and are only there for {@linkplain Deprecated deprecated} and should eventually find a better home.</p>
 *
 * @see PageObject
 */
@Library
public class PageObjects {

    private final WebDriver driver;
    /**
     * Milliseconds. With the 500 ms poll interval in waitUntil, this allows about ten checks.
     */
    private static final int WAIT_TIME = 5000;

    public PageObjects(WebDriver driver) {
        this.driver = driver;
    }

    public LoginPage loginPage() throws NoSuchElementException {
        // The login page is reached by logging out of Admincentral first. This relies on an exact
        // match of the window title.
        if(isInAdmincentral()) {
            userMenu().logout();
        }
        return assertExists(new LoginPage(driver));
    }

    private boolean isInAdmincentral() {
        return "Admincentral - Magnolia".equals(driver.getTitle());
    }

    public ContentApp contentApp(String appLabel) throws NoSuchElementException {
        return assertExists(new ContentApp(driver, appLabel));
    }

    public ContentApp contentApp(String appLabel, String subAppLabel) throws NoSuchElementException {
        return assertExists(new ContentApp(driver, appLabel, subAppLabel));
    }

    public Alert alert() throws NoSuchElementException {
        return assertExists(new Alert(driver));
    }

    public FindBar findBar() throws NoSuchElementException {
        return assertExists(new FindBar(driver));
    }

    public MediaEditor mediaEditor() throws NoSuchElementException {
        return assertExists(new MediaEditor(driver));
    }

    public Badge tasksBadge() throws NoSuchElementException {
        return assertExists(new Badge(driver, "Task"));
    }

    public Badge notificationsBadge() throws NoSuchElementException {
        return assertExists(new Badge(driver, "Notifications"));
    }

    /**
     * Eventually asserts that the given statement is {@code true}.
     *
     * <p>This method will wait until <code>statement</code> is evaluated to {@code true} and {@link org.junit.jupiter.api.Assertions#fail(String) fail} if it's not.</p>
     */
    public void eventually(Supplier<Boolean> statement) {
        // Polls the supplier with the shared driver wait until it returns true. Its timeout comes
        // from Selenium.newWebDriverWait.
        Assertions.assertTrue(() ->
                Selenium.newWebDriverWait(driver).until(driver -> statement.get())
        );
    }

    /**
     * Blocks execution of the test until it's evaluated to {@code true}.
     *
     * <p><strong>WARNING:</strong> Should be used rarely &mdash; there are very few UIs for which this test is
     * actually needed. Do not use this if there is a <em>thread.sleep</em> in the code you are trying to replace.</p>
     *
     * <p>Time out after {@link #WAIT_TIME} milliseconds.</p>
     */
    public void waitUntil(Supplier<Boolean> statement) {
        // Polls every 500 ms for at most WAIT_TIME ms, for example 5000 / 500 = 10 checks.
        Awaitility.await()
                .atMost(WAIT_TIME, TimeUnit.MILLISECONDS)
                .pollInterval(Durations.FIVE_HUNDRED_MILLISECONDS)
                .until(statement::get);
    }

    public Form form(String header) throws NoSuchElementException {
        return assertExists(new Form(driver, Form.byAny(Form.byFormCaption(header), Form.byTabCaption(header))));
    }

    public Form form() {
        return assertExists(new Form(driver, Form.byFormLayout()));
    }

    public ChooserDialog chooser(String caption) {
        return assertExists(new ChooserDialog(driver, caption));
    }

    public Notification notification() throws NoSuchElementException {
        return assertExists(new Notification(driver));
    }

    public UserMenu userMenu() throws NoSuchElementException {
        return assertExists(new UserMenu(driver));
    }

    public AppLauncher appLauncher() throws NoSuchElementException {
        return assertExists(new AppLauncher(driver));
    }

    public PageEditor pageEditor(String editorCaption) throws NoSuchElementException {
        return assertExists(new PageEditor(driver, editorCaption));
    }

    public ContentEditor contentEditor(String editorCaption) throws NoSuchElementException {
        return assertExists(new ContentEditor(driver, editorCaption));
    }

    public RenderedPage renderedPage(String title) {
        RenderedPage page = new RenderedPage(driver, title);
        // Rendered pages are checked by title, with a refresh between checks so later server-side
        // changes become visible.
        refreshUntil(page::exists);
        return page;
    }

    public ErrorPage errorPage() {
        ErrorPage page = new ErrorPage(driver);
        refreshUntil(page::exists);
        return page;
    }

    private void refreshUntil(Supplier<Boolean> condition) {
        // Refreshes only after a failed check. A page that already matches is never reloaded. With
        // WAIT_TIME at 5000 ms this gives at most about ten reloads.
        waitUntil(() -> {
            if (condition.get()) {
                return true;
            }

            driver.navigate().refresh();
            return false;
        });
    }

    /**
     * Provides the browser navigation.
     *
     * @deprecated This should not be necessary in a test and should eventually disappear.
     */
    @Deprecated
    public WebDriver.Navigation navigation() {
        return driver.navigate();
    }

    /**
     * @deprecated This provides the test direct access to the {@link WebDriver} and should only exist temporarily as
     * long as we support old behaviors like working over frames. Those capacities should be provided otherwise.
     */
    @Deprecated
    public WebDriver getDriver() {
        return driver;
    }

    /**
     * Provides page object instances based on a given provider.
     *
     * This is used to support third party page objects that do not fit in, but can act as helper classes when
     * next to {@link info.magnolia.test.selenium.StepSet}.
     *
     * @param pageObjectProvider called with the finally supported {@link WebDriver} instance
     * @return the page object created by the provider, after verifying that it exists {@link PageObject#assertExists()}
     */
    public <PO extends PageObject> PO pageObject(Function<WebDriver, PO> pageObjectProvider) {
        // The provider runs once. Only assertExists is retried on the object it returns.
        PO pageObject = pageObjectProvider.apply(driver);
        return assertExists(pageObject);
    }

    private <PO extends PageObject> PO assertExists(PO instance) throws NoSuchElementException {
        // TODO possibly selectively don't apply, should it be critical for the API.
        eventually(() -> {
            try {
                instance.assertExists();
                return true;
            } catch (NoSuchElementException e) {
                return false;
            }
        });
        return instance;
    }
}
