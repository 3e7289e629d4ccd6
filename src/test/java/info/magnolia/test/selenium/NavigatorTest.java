/*
 * Checks that the Navigator moves the browser between the author and public instances and reports
 * which instance is currently shown. After each navigation step, Navigator.instanceFrom is
 * compared with the expected instance. The same journey is then repeated with the Navigator from
 * the pageobjects package, which has its own Instance enum.
 */
package info.magnolia.test.selenium;

import static org.junit.jupiter.api.Assertions.assertEquals;

import info.magnolia.test.MagnoliaIntegrationTest;
import info.magnolia.test.fixture.Cleanup;
import info.magnolia.test.fixture.Fixture;
import info.magnolia.test.selenium.pageobjects.PageObjects;
import info.magnolia.test.setup.Instance;

import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.openqa.selenium.WebDriver;

@MagnoliaIntegrationTest
class NavigatorTest {

    /**
     * The fixture is installed on, and removed from, both instances, because the page is opened on
     * each of them.
     */
    @Test
    @Fixture(fixtureFile = "fixtures/website.about.xml", repository = "website", instances = {Instance.DIRECT_AUTHOR, Instance.DIRECT_PUBLIC})
    @Cleanup(value = "website:/about", instances = {Instance.DIRECT_AUTHOR, Instance.DIRECT_PUBLIC})
    void navigatesBetweenInstancesAndTellsWhichIsShown(Navigator navigator, PageObjects pageObjects) {
        WebDriver driver = pageObjects.getDriver();
        navigator.to(Instance.DIRECT_AUTHOR, "/about.html");
        assertEquals("About us", driver.getTitle());
        assertEquals(Optional.of(Instance.DIRECT_AUTHOR), Navigator.instanceFrom(driver));

        // This overload takes a full URL instead of an instance and path. The instance is still
        // recognised from where the browser ends up.
        navigator.to(Instance.DIRECT_PUBLIC.getURL("about.html"));
        assertEquals(Optional.of(Instance.DIRECT_PUBLIC), Navigator.instanceFrom(driver));
        // Back and forward follow the browser history across instances, so the reported instance
        // switches with them.
        navigator.back();
        assertEquals(Optional.of(Instance.DIRECT_AUTHOR), Navigator.instanceFrom(driver));
        navigator.forward();
        assertEquals(Optional.of(Instance.DIRECT_PUBLIC), Navigator.instanceFrom(driver));
        navigator.home(Instance.DIRECT_AUTHOR);
        // Going home lands on the instance's root URL, that is, getURL with an empty path.
        assertEquals(Instance.DIRECT_AUTHOR.getURL(""), driver.getCurrentUrl());

        // The pageobjects Navigator is built from the driver itself and uses AUTHOR and PUBLIC
        // values, yet it reaches the same page and reports its instance in the same way.
        info.magnolia.test.selenium.pageobjects.Navigator older = info.magnolia.test.selenium.pageobjects.Navigator.navigate(driver);
        older.to(info.magnolia.test.selenium.pageobjects.Navigator.Instance.PUBLIC, "about.html");
        assertEquals("About us", driver.getTitle());
        assertEquals(Optional.of(info.magnolia.test.selenium.pageobjects.Navigator.Instance.PUBLIC),
                info.magnolia.test.selenium.pageobjects.Navigator.Instance.from(driver));
        older.home(info.magnolia.test.selenium.pageobjects.Navigator.Instance.AUTHOR);
        assertEquals(Optional.of(info.magnolia.test.selenium.pageobjects.Navigator.Instance.AUTHOR),
                info.magnolia.test.selenium.pageobjects.Navigator.Instance.from(driver));
    }
}
