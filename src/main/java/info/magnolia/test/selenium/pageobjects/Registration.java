/*
 * Fills and submits the license registration page, which it recognises only by its browser title.
 * setTestLicense loads user and key from the classpath resource testLicense.yaml into License and
 * passes them to setLicense. setLicense types them into the owner input and the key textarea, and
 * submit() then submits the form.
 */
package info.magnolia.test.selenium.pageobjects;

import java.io.InputStream;

import org.openqa.selenium.By;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.introspector.BeanAccess;

public class Registration implements PageObject {

    private final WebDriver driver;

    public Registration(WebDriver driver) {
        this.driver = driver;
    }

    @Override
    public void assertExists() throws NoSuchElementException {
        // Throwing NoSuchElementException lets PageObjects keep retrying until the title matches.
        if (!exists()) {
            throw new NoSuchElementException("License page not yet loaded");
        }
    }

    public boolean exists() {
        return "Magnolia License".equals(driver.getTitle());
    }

    public Registration setLicense(String username, String licenseKey) {
        WebElement magnoliaLicenseOwner = driver.findElement(By.xpath("//input[@name='magnolia_license_owner']"));
        magnoliaLicenseOwner.sendKeys(username);
        WebElement magnoliaLicenseKey = driver.findElement(By.xpath("//textarea[@name='magnolia_license_key']"));
        magnoliaLicenseKey.sendKeys(licenseKey);

        return this;
    }

    public Registration setTestLicense() {
        Yaml yaml = new Yaml();
        // Field access lets SnakeYAML fill License's private fields directly, since the class has
        // no setters.
        yaml.setBeanAccess(BeanAccess.FIELD);
        InputStream testLicenseResource = getClass().getClassLoader().getResourceAsStream("testLicense.yaml");
        // The classpath resource holds the keys user and key, which fill License's fields.
        License testLicense = yaml.loadAs(testLicenseResource, License.class);
        return setLicense(testLicense.user, testLicense.key);
    }

    public void submit() {
        WebElement submit = driver.findElement(By.xpath("//input[@type='submit']"));
        // WebElement.submit sends the enclosing form instead of clicking the button.
        submit.submit();
    }

    static class License {
        private String user;
        private String key;
    }
}
