/*
 * Finds the user menu of the shell, asserts that it is there, and logs out through it. Logging out
 * takes two clicks in order: the first opens the menu popup, the second picks its item.
 */
package info.magnolia.test.selenium.pageobjects;

import org.openqa.selenium.By;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.WebDriver;

/**
 * The user menu of the shell.
 */
public class UserMenu implements PageObject {

    private final WebDriver driver;

    UserMenu(WebDriver driver) {
        this.driver = driver;
    }

    @Override
    public void assertExists() throws NoSuchElementException {
        driver.findElement(byUserMenu());
    }

    /**
     * Opens the menu and picks its log-out item.
     */
    public void logout() {
        // The popup item searched for next can only be found after this click has opened the menu.
        driver.findElement(byUserMenu()).click();
        // The item text need only contain "Log out", and the item is searched for in any menu bar
        // popup on the page.
        driver.findElement(By.xpath("//div[contains(@class, 'v-menubar-popup')]" +
                "//span[contains(@class, 'v-menubar-menuitem') and contains(string(), 'Log out')]")).click();
    }

    private static By byUserMenu() {
        return By.xpath("//div[contains(@class, 'v-shell')]//div[contains(@class, 'user-menu')]");
    }
}
