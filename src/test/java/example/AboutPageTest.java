/*
 * Sample integration test that loads a page fixture, then checks the page over HTTP and in the
 * browser. It uses the injected HTTP client, navigator and page objects together in one test
 * method.
 */
package example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import info.magnolia.test.MagnoliaIntegrationTest;
import info.magnolia.test.fixture.Cleanup;
import info.magnolia.test.fixture.Fixture;
import info.magnolia.test.httpclient.MagnoliaHttpClient;
import info.magnolia.test.lightmodule.LightModule;
import info.magnolia.test.selenium.Navigator;
import info.magnolia.test.selenium.pageobjects.PageObjects;
import info.magnolia.test.setup.Instance;

import okhttp3.Response;

import org.junit.jupiter.api.Test;

/**
 * The README's example.
 */
@MagnoliaIntegrationTest
@LightModule("/test-light-module")
class AboutPageTest {

    /**
     * The fixture and cleanup annotations name the same "about" path in the website repository, so
     * the node this test loads is removed again afterwards.
     */
    @Test
    @Fixture(fixtureFile = "fixtures/website.about.xml", repository = "website")
    @Cleanup("website:/about")
    void aboutPageRenders(MagnoliaHttpClient client, Navigator navigator, PageObjects pageObjects) throws Exception {
        // try-with-resources closes the response, which frees its connection before the browser
        // step starts.
        try (Response response = client.path("about.html").get(client.build())) {
            assertEquals(200, response.code());
        }
        // Opens the page on the author instance, where the HTTP check above also ran, since the
        // client was given no other instance.
        navigator.to(Instance.DIRECT_AUTHOR, "about.html");
        assertTrue(pageObjects.renderedPage("About us").hasText("We make content."));
    }
}
