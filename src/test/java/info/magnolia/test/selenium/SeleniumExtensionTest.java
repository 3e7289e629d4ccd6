/*
 * Checks what the Selenium extension does around each test. PageObjects is injected once per test,
 * and a @Library class gets the same driver. The browser starts headless on the author
 * AdminCentral. @ImplicitWaitTimeout and @RetryOnFailure override settings only while a test runs,
 * and a method annotation wins over the class one. In @AfterAll, the driver used earlier must be
 * quit, and the settings must be back at 5 seconds and 2 attempts.
 */
package info.magnolia.test.selenium;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import info.magnolia.test.MagnoliaIntegrationTest;
import info.magnolia.test.selenium.pageobjects.PageObjects;
import info.magnolia.test.setup.IntegrationTestSettings;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.NoSuchSessionException;
import org.openqa.selenium.WebDriver;

@MagnoliaIntegrationTest
@RetryOnFailure(times = 3)
class SeleniumExtensionTest {

    private static WebDriver usedDriver;

    @Test
    void pageObjectsAreInjectedOncePerTestOnTheAuthorAdminUi(Navigator navigator, PageObjects pageObjects, PageObjects same, OwnPageObject own) {
        // Two PageObjects parameters in one test resolve to the same instance.
        assertSame(pageObjects, same);
        usedDriver = pageObjects.getDriver();
        assertSame(usedDriver, own.driver);
        assertTrue(usedDriver.getCurrentUrl().endsWith("/magnoliaAuthor/.magnolia/admincentral"), usedDriver.getCurrentUrl());
        assertTrue(((JavascriptExecutor) usedDriver).executeScript("return navigator.userAgent").toString().contains("HeadlessChrome"));
    }

    @Test
    @ImplicitWaitTimeout(seconds = 1)
    @RetryOnFailure(times = 4)
    void annotationsSetTheSettingsDuringTheTest() {
        // The method-level values, 1 s and 4 attempts, apply while this test runs.
        assertEquals(1, IntegrationTestSettings.access().implicitWaitTimeoutInSeconds());
        assertEquals(4, IntegrationTestSettings.access().retrySeleniumActionAttempts());
    }

    @Test
    void retryOnFailureOfTheClassAppliesWhenTheMethodHasNone() {
        // Without a method annotation, the class-level value of 3 attempts applies.
        assertEquals(3, IntegrationTestSettings.access().retrySeleniumActionAttempts());
    }

    @AfterAll
    static void driverIsQuitAndSettingsAreBackAfterEachTest() {
        // A call on the quit driver throws NoSuchSessionException. The class-level retry of 3 was
        // also restored to the default of 2.
        assertThrows(NoSuchSessionException.class, usedDriver::getTitle);
        assertEquals(5, IntegrationTestSettings.access().implicitWaitTimeoutInSeconds());
        assertEquals(2, IntegrationTestSettings.access().retrySeleniumActionAttempts());
    }
}
