package info.magnolia.test.selenium.pageobjects;

import org.openqa.selenium.By;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;

class RadioGroup {

    private final WebElement radioGroup;

    RadioGroup(WebDriver driver, By radioGroup) {
        this.radioGroup = driver.findElement(radioGroup);
    }

    RadioGroup(WebElement radioGroup) {
        this.radioGroup = radioGroup;
    }

    /**
     * Selects the given option.
     *
     * @param label The caption of the selected radio button.
     */
    void select(String label) {
        // Clicks the label, not the input. The label text must equal the argument exactly.
        WebElement radioLabel = radioGroup.findElement(byRadioLabel(label));
        radioLabel.click();
    }

    /**
     * Gets the caption of the selected radio button.
     */
    String getSelected() {
        // Reads the label beside the checked input. If no option is checked, findElement throws
        // NoSuchElementException.
        WebElement selectedRadioLabel = radioGroup.findElement(By.xpath(".//input[@checked]//..//label"));
        return selectedRadioLabel.getText();
    }

    private By byRadioLabel(String label) {
        return By.xpath(String.format(".//input[@type = 'radio']//..//label[string() = '%s']", label));
    }
}
