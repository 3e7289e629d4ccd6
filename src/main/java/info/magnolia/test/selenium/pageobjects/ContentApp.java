/*
 * Checks that an app is open by looking for its tab caption and, when one was given, the caption
 * of a sub-app tab. Both captions are looked for anywhere under an app container, and each must
 * match exactly.
 */
package info.magnolia.test.selenium.pageobjects;

import static java.lang.String.format;

import org.openqa.selenium.By;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.WebDriver;

/**
 * An opened app: its tab captioned with the app label, and the sub-app tab when a sub-app label is given.
 */
public class ContentApp implements PageObject {

    private final WebDriver driver;
    private final String appLabel;
    private final String subAppLabel;

    ContentApp(WebDriver driver, String appLabel) {
        // A null sub-app label means assertExists checks only the app tab.
        this(driver, appLabel, null);
    }

    ContentApp(WebDriver driver, String appLabel, String subAppLabel) {
        this.driver = driver;
        this.appLabel = appLabel;
        this.subAppLabel = subAppLabel;
    }

    @Override
    public void assertExists() throws NoSuchElementException {
        // The app tab is checked first, so a missing app fails before the sub-app is looked for;
        // either lookup throws NoSuchElementException when nothing matches.
        driver.findElement(byAppTabCaption(appLabel));
        if (subAppLabel != null) {
            driver.findElement(byAppTabCaption(subAppLabel));
        }
    }

    /**
     * The caption must equal the whole text of the caption element, so "Pages" does not match a
     * tab captioned "Pages app".
     */
    private static By byAppTabCaption(String caption) {
        return By.xpath(format("//div[contains(@class, 'app')]" +
                "//*[contains(@class, 'v-tabsheet-tabs-app')]" +
                "//*[contains(@class, 'v-captiontext') and string() = '%s']", caption));
    }
}
