package info.magnolia.test.selenium.pageobjects;

import org.openqa.selenium.By;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.WebDriver;

/**
 * The login page, shown after logging out of the admin UI.
 */
public class LoginPage implements PageObject {

    private final WebDriver driver;

    LoginPage(WebDriver driver) {
        this.driver = driver;
    }

    @Override
    public void assertExists() throws NoSuchElementException {
        driver.findElement(By.xpath("//form[contains(@class, 'login-form')]//input[@type = 'password']"));
    }
}
