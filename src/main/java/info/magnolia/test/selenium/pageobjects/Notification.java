/*
 * Finds a notification popup in the main document, checks its caption text and dismisses it by
 * clicking it. Each call searches the page again, so no element is held between calls.
 */
package info.magnolia.test.selenium.pageobjects;

import org.openqa.selenium.By;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;

/**
 * Represents a Notification component.
 */
public class Notification implements PageObject {

    private final WebDriver driver;

    Notification(WebDriver driver) {
        this.driver = driver;
    }

    @Override
    public void assertExists() throws NoSuchElementException {
        driver.findElement(byNotification());
    }

    /**
     * Returns this for chaining. The nested lookup throws NoSuchElementException when no caption
     * under the first popup contains the message.
     */
    public Notification withMessage(String message) {
        driver.findElement(byNotification())
                .findElement(byNotificationMessage(message));
        return this;
    }

    public void discard() {
        WebElement element = driver.findElement(byNotification());
        element.click();
    }

    private static By byNotification() {
        return By.xpath("//div[contains(@class, 'v-Notification')]");
    }

    private static By byNotificationMessage(String message) {
        return By.xpath(String.format("..//*[contains(@class, 'v-Notification-caption') and contains(string(), '%s')]", message));
    }
}
