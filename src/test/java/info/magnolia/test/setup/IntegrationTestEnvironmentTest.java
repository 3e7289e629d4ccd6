/*
 * Checks that initialising the test environment turns the private host name "magnolia-container",
 * given as a system property, into "localhost" in the settings, and leaves any other name
 * unchanged; the property is cleared after each test so no value carries over.
 */
package info.magnolia.test.setup;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class IntegrationTestEnvironmentTest {

    @AfterEach
    void clear() {
        System.clearProperty("privateHostName");
    }

    @Test
    void internalNameBecomesLocalhostWithoutDockerContainers() {
        System.setProperty("privateHostName", "magnolia-container");
        new IntegrationTestEnvironment().initialiseTestEnvironment();
        assertEquals("localhost", IntegrationTestSettings.access().privateHostName());
    }

    @Test
    void otherNameIsLeftAlone() {
        System.setProperty("privateHostName", "cms.example.org");
        new IntegrationTestEnvironment().initialiseTestEnvironment();
        assertEquals("cms.example.org", IntegrationTestSettings.access().privateHostName());
    }

}
