/*
 * Integration tests for the element-lookup and wait helpers, run against the "about" fixture on
 * the author instance. The failFastFindElement variants in Selenium and Utils must give the same
 * results. A missing element must yield an empty Optional quickly instead of an exception. The
 * explicit wait must obey the "selenium.wait.explicit.timeout" system property, which is cleared
 * after each test so it cannot leak into the next one.
 */
package info.magnolia.test.selenium;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import info.magnolia.test.MagnoliaIntegrationTest;
import info.magnolia.test.fixture.Cleanup;
import info.magnolia.test.fixture.Fixture;
import info.magnolia.test.selenium.pageobjects.PageObjects;
import info.magnolia.test.setup.Instance;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.openqa.selenium.By;
import org.openqa.selenium.TimeoutException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;

@MagnoliaIntegrationTest
@Fixture(fixtureFile = "fixtures/website.about.xml", repository = "website")
@Cleanup("website:/about")
class HelpersTest {

    private static final By AREA = By.xpath("//div[contains(@class, 'area')]");
    /**
     * The XPath is relative, so it only matches paragraphs below the element found by the previous
     * locator in the chain.
     */
    private static final By TEXT = By.xpath(".//p");

    @AfterEach
    void clear() {
        System.clearProperty("selenium.wait.explicit.timeout");
    }

    @Test
    void failFastFindElementFindsNestedElementsOrNothingQuickly(Navigator navigator, PageObjects pageObjects) {
        WebDriver driver = pageObjects.getDriver();
        navigator.to(Instance.DIRECT_AUTHOR, "about.html");
        WebElement area = driver.findElement(AREA);
        By component = By.xpath(".//div[contains(@class, 'component')]");

        // Each locator is searched within the element found by the one before it. AREA and then
        // TEXT therefore find the first paragraph inside the area, and both helper classes must
        // agree.
        assertEquals("We make content.", Selenium.failFastFindElement(driver, AREA, TEXT).get().getText());
        assertEquals("We make content.", Utils.failFastFindElement(driver, AREA, TEXT).get().getText());
        // This overload starts from an element already found, so the chain runs area, then
        // component, then paragraph.
        assertEquals("We make content.", Selenium.failFastFindElement(driver, area, component, TEXT).get().getText());
        assertEquals("We make content.", Utils.failFastFindElement(driver, area, component, TEXT).get().getText());

        // Both absent lookups together must finish within 4 seconds, which shows the helpers do
        // not wait long for elements that are not there.
        long start = System.currentTimeMillis();
        assertFalse(Selenium.failFastFindElement(driver, By.id("absent")).isPresent());
        assertFalse(Utils.failFastFindElement(driver, area, By.id("absent")).isPresent());
        assertTrue(System.currentTimeMillis() - start < 4000);
    }

    @Test
    void waitTimesOutAfterTheSetting(Navigator navigator, PageObjects pageObjects) {
        WebDriver driver = pageObjects.getDriver();
        navigator.to(Instance.DIRECT_AUTHOR, "about.html");
        // With a 1-second timeout, waiting for a title that never appears must end in a
        // TimeoutException rather than hang.
        System.setProperty("selenium.wait.explicit.timeout", "1");
        assertThrows(TimeoutException.class, () -> Utils.newWebDriverWait(driver).until(d -> d.getTitle().equals("Other")));
    }
}
