/*
 * Tells whether the error page is shown, as a boolean or as an assertion that throws when it is
 * absent.
 */
package info.magnolia.test.selenium.pageobjects;

import info.magnolia.test.selenium.Selenium;

import org.openqa.selenium.By;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.WebDriver;

/**
 * The error page shown for a page that cannot be found.
 */
public class ErrorPage implements PageObject {

    private final WebDriver driver;

    ErrorPage(WebDriver driver) {
        this.driver = driver;
    }

    @Override
    public void assertExists() throws NoSuchElementException {
        // Turns an absent error page into NoSuchElementException, as the other page objects do
        // when their element is missing.
        if (!exists()) {
            throw new NoSuchElementException("Error page not shown");
        }
    }

    public boolean exists() {
        // The answer is whether the result of Selenium.failFastFindElement is present.
        return Selenium.failFastFindElement(driver, By.xpath("//div[contains(@class, 'error-page')]")).isPresent();
    }
}
