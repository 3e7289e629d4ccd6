package info.magnolia.test.selenium.pageobjects;

import org.openqa.selenium.By;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.WebDriver;

/**
 * An alert dialog, such as the confirmation asked before a node is deleted.
 */
public class Alert implements PageObject {

    private final WebDriver driver;

    Alert(WebDriver driver) {
        this.driver = driver;
    }

    @Override
    public void assertExists() throws NoSuchElementException {
        driver.findElement(By.xpath("//div[contains(@class, 'v-window')]//div[contains(@class, 'dialog-root') and contains(@class, 'alert')]"));
    }
}
