package info.magnolia.test.selenium.pageobjects;

import org.openqa.selenium.By;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.WebDriver;

/**
 * The media editor, as opened by the assets app's image editing action.
 */
public class MediaEditor implements PageObject {

    private final WebDriver driver;

    MediaEditor(WebDriver driver) {
        this.driver = driver;
    }

    @Override
    public void assertExists() throws NoSuchElementException {
        driver.findElement(By.xpath("//div[contains(@class, 'v-window')]//div[contains(@class, 'media-editor')]"));
    }
}
