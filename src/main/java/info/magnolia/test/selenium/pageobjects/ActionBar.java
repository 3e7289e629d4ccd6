/*
 * Finds an action of the action bar by its visible label, then clicks it or reads from its CSS
 * class whether it is disabled. Each call looks the element up again, so no element is kept
 * between calls.
 */
package info.magnolia.test.selenium.pageobjects;

import static java.lang.String.format;

import org.openqa.selenium.By;
import org.openqa.selenium.WebDriver;

/**
 * The action bar of an app or editor.
 */
class ActionBar {

    private final WebDriver driver;

    ActionBar(WebDriver driver) {
        this.driver = driver;
    }

    void hitAction(String actionLabel) {
        driver.findElement(byAction(actionLabel)).click();
    }

    /**
     * False while the action is disabled.
     */
    boolean actionIsEnabled(String actionLabel) {
        // The class attribute is matched as a substring, so a value such as "v-action v-disabled"
        // gives false.
        return !driver.findElement(byAction(actionLabel)).getAttribute("class").contains("v-disabled");
    }

    /**
     * The label must equal the whole text of the span, so "Edit" does not match an action labelled
     * "Edit page".
     */
    private static By byAction(String actionLabel) {
        return By.xpath(format("//div[contains(@class, 'v-actionbar')]" +
                "//li[contains(@class, 'v-action') and .//span[contains(@class, 'v-text') and string() = '%s']]", actionLabel));
    }
}
