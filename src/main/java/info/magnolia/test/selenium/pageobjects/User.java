/*
 * Declares the credentials a test user supplies: user name and password.
 */
package info.magnolia.test.selenium.pageobjects;

public interface User {
    String getUserName();

    String getPassword();
}
