/*
 * Keeps every MultiTextField operation and only swaps the XPath for entry rows, so size() counts
 * the rows nested in the multifield's layouts.
 */
package info.magnolia.test.selenium.pageobjects;

import org.openqa.selenium.By;
import org.openqa.selenium.WebElement;

class MultiTextFieldLegacy extends MultiTextField {

    MultiTextFieldLegacy(WebElement captionElement) {
        super(captionElement);
    }

    @Override
    By byFieldEntry() {
        return By.xpath("..//div[contains(@class, 'multifield')]/div[contains(@class, 'v-layout')]/div[contains(@class, 'v-slot')]/div[contains(@class, 'v-layout')]");
    }
}
