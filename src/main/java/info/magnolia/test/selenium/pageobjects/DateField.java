/*
 * Reads and writes a date input that sits next to a caption. The caption is found once, in the
 * constructor, and both accessors search from its parent for the date text input. getValue parses
 * the input's value with a pattern given by the caller, and setValue types the string as given.
 */
package info.magnolia.test.selenium.pageobjects;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Optional;

import org.openqa.selenium.By;
import org.openqa.selenium.Keys;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DateField {

    private static final Logger log = LoggerFactory.getLogger(DateField.class);

    private final WebElement captionElement;

    DateField(WebDriver driver, By caption) {
        this.captionElement = driver.findElement(caption);
    }

    /**
     * A value that does not match format is logged and returned as Optional.empty instead of
     * throwing. SimpleDateFormat is lenient by default, so a month of 13 rolls into the next year.
     */
    Optional<Date> getValue(String format) {
        WebElement input = captionElement.findElement(byDateValue());
        DateFormat dateFormat = new SimpleDateFormat(format);
        try {
            return Optional.of(dateFormat.parse(input.getAttribute("value")));
        } catch (ParseException e) {
            log.error("Unable to parse date field because {}", e.getMessage());
            return Optional.empty();
        }
    }

    /**
     * Clears the input first so the typed text replaces the old value. The text is not checked
     * against any format.
     */
    void setValue(String date) {
        WebElement input = captionElement.findElement(byDateValue());
        input.clear();
        input.sendKeys(date);
        input.sendKeys(Keys.TAB); // focus out
    }

    private static By byDateValue() {
        return By.xpath("..//input[contains(@class, 'v-datefield-textfield')]");
    }
}
