/*
 * Wraps a page as rendered to visitors, identified by its exact HTML title, and finds elements
 * whose text contains a given string. PageObjects creates it and refreshes the browser until
 * exists() holds. RenderedElement compares the on-screen positions of found elements to check
 * their order.
 */
package info.magnolia.test.selenium.pageobjects;

import info.magnolia.test.selenium.Selenium;

import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Assertions;
import org.openqa.selenium.By;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.Rectangle;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;

/**
 * Tests the page as being outputted from Magnolia.
 */
public class RenderedPage implements PageObject {

    private final WebDriver driver;
    private final String title;

    RenderedPage(WebDriver driver, String title) {
        this.driver = driver;
        this.title = title;
    }

    @Override
    public void assertExists() throws NoSuchElementException {
        if(!exists()) {
            // The expected title is the message, so a failing wait names the page it waited for.
            throw new NoSuchElementException(title);
        }
    }

    /**
     * Checks whether the browser shows a page with the expected HTML title.
     */
    public boolean exists() {
        return title.equals(driver.getTitle());
    }

    /**
     * @param text a simple caption string, e.g. "Welcome", which is searched in all HTML tags.
     */
    public boolean hasText(String text) {
        // findElements returns an empty list rather than throwing, so text that is not on the page
        // gives false.
        return !driver.findElements(byText(text)).isEmpty();
    }

    public RenderedElement element(String text) {
        // findElement takes the first match and throws NoSuchElementException when there is none.
        return new RenderedElement(driver.findElement(byText(text)));
    }

    public List<RenderedElement> elements(String text) {
        return driver.findElements(byText(text)).stream()
                .map(element -> new RenderedElement(element))
                .collect(Collectors.toList());
    }

    private static By byText(String text) {
        // Matches any element whose own text contains the string, so an element reading 'Welcome
        // home' matches 'Welcome'.
        return By.xpath("//*[contains(text(), '" + text +"')]");
    }

    public void refreshUntil(Supplier<Boolean> condition) {
        // Each poll refreshes first and then evaluates the condition, so the page is reloaded at
        // least once even if the condition already holds.
        Assertions.assertTrue(() -> Selenium.newWebDriverWait(driver)
                .until(driver -> { driver.navigate().refresh(); return condition.get(); })
        );
    }

    public static class RenderedElement {

        private final WebElement element;

        private RenderedElement(WebElement element) {
            this.element = element;
        }

        public boolean precedes(RenderedElement that) {
            Rectangle r1 = element.getRect();
            Rectangle r2 = that.element.getRect();
            // Orders by top-left corner: a smaller y comes first, and on equal y a smaller x does.
            // For example, (x=10,y=50) precedes (x=5,y=80), and (x=5,y=50) precedes (x=10,y=50).
            // Equal positions give false in both directions.
            return ((r1.y < r2.y) || ((r1.y == r2.y) && (r1.x < r2.x)));
        }
    }
}
