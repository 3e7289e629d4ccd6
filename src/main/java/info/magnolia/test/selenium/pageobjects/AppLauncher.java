package info.magnolia.test.selenium.pageobjects;

import org.openqa.selenium.By;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.WebDriver;

/**
 * The app launcher of the shell, with a tile per app.
 */
public class AppLauncher implements PageObject {

    private final WebDriver driver;

    AppLauncher(WebDriver driver) {
        this.driver = driver;
    }

    @Override
    public void assertExists() throws NoSuchElementException {
        driver.findElement(By.xpath("//div[contains(@class, 'v-shell')]//div[contains(@class, 'app-launcher')]"));
    }
}
