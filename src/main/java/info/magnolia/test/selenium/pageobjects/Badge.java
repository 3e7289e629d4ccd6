/*
 * Checks that the shell shows a badge whose title holds the given name.
 */
package info.magnolia.test.selenium.pageobjects;

import static java.lang.String.format;

import org.openqa.selenium.By;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.WebDriver;

/**
 * A badge of the shell, named e.g. "Task" or "Notifications".
 */
public class Badge implements PageObject {

    private final WebDriver driver;
    private final String name;

    Badge(WebDriver driver, String name) {
        this.driver = driver;
        this.name = name;
    }

    @Override
    public void assertExists() throws NoSuchElementException {
        // The title is matched as a substring, so the name "Task" also accepts a badge titled
        // "Tasks"; when nothing matches, findElement throws.
        driver.findElement(By.xpath(format("//div[contains(@class, 'v-shell')]//div[contains(@class, 'badge') and contains(@title, '%s')]", name)));
    }
}
