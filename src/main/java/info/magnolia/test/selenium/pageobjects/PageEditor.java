/*
 * Drives a page editor tab. The tab, its close icon, the action bar and the status bar are found
 * in the main document, while areas and components of the edited page are found inside the editor
 * iframe. doInPageEditorFrame switches into that frame, runs a callback and switches back to the
 * default content in a finally block; Area and Component constructors and editor bar button clicks
 * run through it. Area, Component and StatusBar are inner classes sharing the outer driver, and a
 * Component searches relative to the element of the Area that created it.
 */
package info.magnolia.test.selenium.pageobjects;

import static info.magnolia.test.selenium.Selenium.failFastFindElement;
import static info.magnolia.test.selenium.Selenium.newWebDriverWait;
import static java.lang.String.format;
import static org.openqa.selenium.support.ui.ExpectedConditions.elementToBeClickable;
import static org.openqa.selenium.support.ui.ExpectedConditions.invisibilityOfElementLocated;
import static org.openqa.selenium.support.ui.ExpectedConditions.presenceOfElementLocated;

import info.magnolia.test.selenium.ActivationStatus;

import java.util.List;
import java.util.concurrent.Callable;

import org.openqa.selenium.By;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.TimeoutException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;

/**
 * Represents a page editor tab.
 *
 * Areas and components of the edited page live within the editor's iframe, so they are looked up after switching
 * into that frame; the tab, the action bar and the status bar are looked up in the main document.
 */

public class PageEditor implements PageObject {

    private final WebDriver driver;
    private final ActionBar actionbar;
    private final String caption;

    /**
     * Only stores the caption and creates the action bar; the tab is looked up later, through
     * assertExists.
     */
    PageEditor(WebDriver driver, String caption) {
        this.driver = driver;
        this.caption = caption;
        this.actionbar = new ActionBar(driver);
    }

    @Override
    public void assertExists() throws NoSuchElementException {
        // failFastFindElement yields an Optional, and an empty one becomes a
        // NoSuchElementException naming the caption. That is the exception type PageObjects
        // catches while it retries.
        failFastFindElement(driver, byPageEditorTabCaption(caption)).orElseThrow(() -> new NoSuchElementException(format("Could not find a PageEditor with caption '%s'", caption)));
    }

    /**
     * Area's constructor calls driver.findElement, so it must run inside the iframe where the area
     * bars are rendered.
     */
    public Area selectArea(String name) {
        return doInPageEditorFrame(() -> new Area(name));
    }

    public void hitAction(String actionLabel) {
        actionbar.hitAction(actionLabel);
    }

    public void close() {
        // The close icon is searched from the tab item's parent, and findElement takes the first
        // match in document order.
        WebElement element = driver.findElement(byPageEditorTabCaption(caption)).findElement(byCloseIcon());
        element.click();

        // Waiting until the tab is invisible makes close() return only after the tab is gone, so a
        // following step cannot find the old tab.
        newWebDriverWait(driver).until(invisibilityOfElementLocated(byPageEditorTabCaption(caption)));
    }

    public StatusBar statusBar() {
        return new StatusBar();
    }

    public boolean actionEnabled(String actionLabel) {
        return actionbar.actionIsEnabled(actionLabel);
    }
    private static By byPageEditorTabCaption(String tabCaption) {
        // Matches a caption containing the text, then climbs to its enclosing tab item. Because of
        // contains(), the caption 'Home' also matches a tab titled 'Home page'.
        return By.xpath(format("//div[contains(@class, 'app')]" +
                "//*[contains(@class, 'v-tabsheet-tabs-app')]" +
                "//*[contains(@class, 'v-captiontext') and contains(string(), '%s')]" +
                "//ancestor::div[contains(@class, 'v-tabsheet-tabitem')]", tabCaption));
    }

    private static By byCloseIcon() {
        return By.xpath("..//*[contains(@class, 'caption-close')]");
    }

    private static By byIFrame() {
        return By.cssSelector("iframe.gwt-Frame");
    }

    <T> T doInPageEditorFrame(Callable<T> callable) throws NoSuchElementException {
        // Waits for the editor iframe to be present before switching into it.
        WebElement iframe = newWebDriverWait(driver).until(presenceOfElementLocated(byIFrame()));

        driver.switchTo().frame(iframe);
        try {
            return callable.call();
        } catch (NoSuchElementException e) {
            // NoSuchElementException is rethrown unchanged, so callers that catch it still see a
            // missing element. Any other exception from Callable.call is wrapped in a
            // RuntimeException.
            throw e;
        } catch (Exception e) {
            // usually not expected, so we'll use this as if it was unchecked
            throw new RuntimeException(e);
        } finally {
            // Switches back to the "page html" for further steps
            driver.switchTo().defaultContent();
        }
    }

    /**
     * An editor area found by its bar label. Constructing it waits until the area element is
     * clickable, then clicks it.
     */
    public class Area {

        private final WebElement area;
        private final ActionBar actionBar;

        Area(String name) {
            this.area = driver.findElement(byAreaName(name));
            this.actionBar = new ActionBar(driver);
            newWebDriverWait(driver).until(elementToBeClickable(this.area)).click();
        }

        public Component selectComponent(String name) {
            // Same as position index 0, the first component with a matching label.
            return selectComponentAtPosition(name, 0);
        }

        public Area hitAction(String actionName) {
            // The action bar is in the main document, so this runs outside the frame, as every
            // doInPageEditorFrame call has switched back by the time it returns.
            this.actionBar.hitAction(actionName);
            return this;
        }

        public Component selectComponentAtPosition(String name, int positionIndex) {
            // The stored area element was found inside the frame, so searching relative to it must
            // again happen inside the frame.
            return doInPageEditorFrame(() -> new Component(name, area, positionIndex));
        }

        public Area addOptional() {
            doInPageEditorFrame(() -> {
                EditorButton button = new EditorButton(area, "icon-add");
                button.click();
                return null; // if there was a way of calling a Runnable that throws exceptions...
            });

            return this;
        }

        private By byAreaName(String name) {
            // Matches an editor bar label containing the name, then steps to its parent area div.
            // A partial name therefore also matches, and findElement takes the first match.
            return By.xpath(format("//div[contains(@class, 'mgnlEditorBarLabel') and contains(string(), '%s')]" +
                    "//parent::div[contains(@class, 'area')]", name));
        }
    }

    public class Component {

        private final WebElement component;

        Component(String name, WebElement areaElement, int positionIndex) {
            List<WebElement> components = areaElement.findElements(byComponentName(name));
            // Valid indexes run from 0 to size minus 1. With two matching components, index 1
            // selects the second, while 2 or -1 throws NoSuchElementException reporting 2 found
            // elements.
            if (positionIndex >= 0 && components.size() > positionIndex) {
                this.component = components.get(positionIndex);
                this.component.click();
            } else {
                throw new NoSuchElementException(format("Invalid position index [%s] for component [%s]. Found %s elements. Position index starts at 0", positionIndex, name, components.size()));
            }
        }


        public void edit() {
            doInPageEditorFrame(() -> {
                EditorButton button = new EditorButton(this.component, "icon-edit");
                button.click();
                return null;
            });
        }

        public void move() {
            doInPageEditorFrame(() -> {
                EditorButton button = new EditorButton(component, "icon-move");
                button.click();
                return null; // if there was a way of calling a Runnable that throws exceptions...
            });
        }

        public Area selectArea(String name) {
            return doInPageEditorFrame(() -> new Area(name));
        }

        private By byComponentName(String name) {
            // Searches the siblings that follow the area element, and their descendants, for a
            // component bar label, then steps to its parent component div. Components are
            // therefore found after the area element, not inside it.
            return By.xpath(format("./following-sibling::*/descendant::div[contains(@class, 'mgnlEditorBarLabel') and contains(string(), '%s')]" +
                    "//parent::div[contains(@class, 'component')]", name));
        }
    }

    /**
     * Clicks an icon in an editor bar's button strip, picked by a CSS class such as icon-edit. It
     * keeps only the parent element and searches again on every click, so it must be used inside
     * the frame.
     */
    private static final class EditorButton {

        private final WebElement parent;
        private final String cssClass;

        EditorButton(WebElement parent, String cssClass) {
            this.parent = parent;
            this.cssClass = cssClass;
        }

        void click() {
            WebElement button = parent.findElement(byButtonCssClass(cssClass));
            button.click();
        }

        private By byButtonCssClass(String cssClass) {
            return By.xpath(format(".//div[contains(@class, 'mgnlEditorBarButtons')]" +
                    "//div[contains(@class, 'editorIcon') and contains(@class, '%s')]", cssClass));
        }
    }

    /**
     * The language ComboBox is built once, together with the StatusBar, while a variant ComboBox
     * is built anew on each call.
     */
    public class StatusBar {

        private final ComboBox languageSelector;
        private final String variantSelectorCssClass = "variant-selector";

        StatusBar() {
            languageSelector = new ComboBox(driver, byStatusbar(), "language-selector");
        }

        public void selectLanguage(String language) {
            languageSelector.setValue(language);
        }

        public String getSelectedLanguage() {
            return languageSelector.getValue();
        }

        public void selectVariant(String variant) {
            new ComboBox(PageEditor.this.driver, byStatusbar(), variantSelectorCssClass)
                    .setValue(variant);
        }

        public String getSelectedVariant() {
            return new ComboBox(PageEditor.this.driver, byStatusbar(), variantSelectorCssClass)
                    .getValue();
        }

        /**
         * Returns false instead of throwing when either the status bar or the span carrying the
         * status's icon class is missing; both TimeoutException and NoSuchElementException map to
         * false.
         */
        public boolean activationStatusToBe(ActivationStatus expectedActivationStatus) {
            try {
                PageEditor.this.driver
                        .findElement(byStatusbar())
                        .findElement(byActivationStatus(expectedActivationStatus));
                return true;
            } catch (TimeoutException | NoSuchElementException e) {
                return false;
            }
        }

        private By byStatusbar() {
            // An absolute path, searched from the document root of the main page rather than from
            // the iframe.
            return By.xpath("//div[contains(@class, 'pageeditor')]//div[contains(@class, 'statusbar')]");
        }

        private By byActivationStatus(ActivationStatus status) {
            // Starts with './/' so it is searched only inside the status bar element found first.
            return By.xpath(format(".//span[contains(@class, 'activation-status') and contains(@class, '%s')]", status.getIconStatus()));
        }
    }
}
