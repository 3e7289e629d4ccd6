package info.magnolia.test.selenium;

import info.magnolia.test.selenium.pageobjects.Library;

import org.openqa.selenium.WebDriver;

/**
 * A test's own page object, injected by the Selenium extension.
 */
@Library
public class OwnPageObject {

    final WebDriver driver;

    public OwnPageObject(WebDriver driver) {
        this.driver = driver;
    }
}
