package info.magnolia.test.setup;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class IntegrationTestEnvironmentTest {

    @AfterEach
    void clear() {
        System.clearProperty("privateHostName");
        System.clearProperty("magnolia.host.url");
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

    @Test
    void instanceUrlJoinsHostWebappAndPathWithSingleSlashes() {
        System.setProperty("magnolia.host.url", "http://cms.example.org:8080/");
        System.setProperty("privateHostName", "node-host");
        assertEquals("http://cms.example.org:8080/magnoliaAuthor/.rest/nodes", Instance.DIRECT_AUTHOR.getURL("//.rest/nodes"));
        assertEquals("http://cms.example.org:8080/magnoliaPublic/", Instance.DIRECT_PUBLIC.getURL(""));
        assertEquals("http://node-host:8080/", IntegrationTestSettings.access().magnoliaHostUrlFromSeleniumNode());
    }
}
