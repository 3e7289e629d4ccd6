package info.magnolia.test.selenium.pageobjects;

import org.openqa.selenium.NoSuchElementException;

/**
 * A component of the UI exposed to the test.
 *
 * Magnolia's UI is quite atomized in different widgets. This interface defines the contract that each higher level UI
 * component must implement. Indeed, page objects should be viewed as "panels" that receive the web driver but should
 * only be directly exposed to the test through {@link PageObjects}.
 */
public interface PageObject {

    /**
     * Asserts that this component unit exists.
     *
     * <p>This assertion is used to give each component a chance to check whether the component exists and potentially
     * trigger page loads or other UI navigation required to get the component loaded in the UI as needed.</p>
     */
    void assertExists() throws NoSuchElementException;
}
