/*
 * Reads and writes a rich text editor whose editable body lives in an iframe next to the field
 * caption. onInput switches into that iframe, finds the body marked cke_editable, applies the
 * given action and switches back to the parent frame in finally. getValue and setValue both go
 * through it.
 */
package info.magnolia.test.selenium.pageobjects;

import java.util.function.Function;

import org.openqa.selenium.By;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;

/**
 * A rich text field.
 */
public class RichTextField {

    private final WebElement captionElement;
    private final WebDriver driver;

    RichTextField(WebDriver driver, By caption) {
        this.driver = driver;
        this.captionElement = driver.findElement(caption);
    }

    String getValue() {
        // getText returns the body's visible text, not its markup.
        return onInput(WebElement::getText);
    }

    void setValue(String value) {
        onInput((input) -> {
            input.clear();
            input.sendKeys(value);
            return null;
        });
    }

    private <T> T onInput(Function<WebElement, T> onInputAction) {
        WebElement frame = captionElement.findElement(By.xpath("..//iframe"));

        try {
            driver.switchTo().frame(frame);
            WebElement input = driver.findElement(By.xpath("//body[contains(@class, 'cke_editable')]"));
            return onInputAction.apply(input);
        } finally {
            // Runs even when the lookup or the action throws, so later searches are not stuck
            // inside the editor iframe.
            driver.switchTo().parentFrame();
        }
    }
}
