/*
 * Checks that the shell contains the find bar; findElement throws when it is absent.
 */
package info.magnolia.test.selenium.pageobjects;

import org.openqa.selenium.By;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.WebDriver;

/**
 * The find bar of the shell.
 */
public class FindBar implements PageObject {

    private final WebDriver driver;

    FindBar(WebDriver driver) {
        this.driver = driver;
    }

    @Override
    public void assertExists() throws NoSuchElementException {
        driver.findElement(By.xpath("//div[contains(@class, 'v-shell')]//div[contains(@class, 'find-bar')]"));
    }
}
