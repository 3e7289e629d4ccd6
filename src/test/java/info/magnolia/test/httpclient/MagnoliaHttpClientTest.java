/*
 * Tests the injected HTTP client against running instances. One test reads a rendered page from
 * the public instance, and the other reads an image size from DAM on the author instance. That
 * test also checks that a second call to user replaces the first.
 */
package info.magnolia.test.httpclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import info.magnolia.test.fixture.Cleanup;
import info.magnolia.test.fixture.Fixture;
import info.magnolia.test.fixture.JcrFixture;
import info.magnolia.test.selenium.pageobjects.User;
import info.magnolia.test.setup.Instance;

import okhttp3.Response;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.openqa.selenium.Dimension;

/**
 * JcrFixture handles the fixture and cleanup annotations, and HttpClientSupport supplies the
 * client parameters.
 */
@ExtendWith({JcrFixture.class, HttpClientSupport.class})
class MagnoliaHttpClientTest {

    // Builds a user with a fixed user name and the given password, so one test can try a wrong
    // password and then the right one.
    static User user(String password) {
        return new User() {
            @Override
            public String getUserName() {
                return "superuser";
            }

            @Override
            public String getPassword() {
                return password;
            }
        };
    }

    @Test
    @Fixture(fixtureFile = "fixtures/website.about.xml", repository = "website", instances = Instance.DIRECT_PUBLIC)
    @Cleanup(value = "website:/about", instances = Instance.DIRECT_PUBLIC)
    void getsRenderedPageWithOneInjectedClient(MagnoliaHttpClient client, MagnoliaHttpClient same) throws Exception {
        // Both parameters must be the same object, so two client parameters in one method share
        // one instance and its settings.
        assertSame(client, same);
        // The fixture and cleanup are limited to the public instance, so the client is sent there
        // too.
        try (Response response = client.instance(Instance.DIRECT_PUBLIC).path("about.html").get(client.build())) {
            assertEquals(200, response.code());
            String page = response.body().string();
            // The page is passed as the failure message, so a failed check prints the HTML that
            // came back.
            assertTrue(page.contains("<title>About us</title>") && page.contains("We make content."), page);
        }
    }

    @Test
    @Fixture(fixtureFile = "fixtures/dam.logo.xml", repository = "dam")
    @Cleanup("dam:/logo")
    void imageSizeFromDamNeedsUserOnAuthorAndLaterUserReplacesEarlier(MagnoliaHttpClient client) throws Exception {
        // This only sets up the client; the request is built and sent on the next line, which must
        // fail with 401.
        client.path("/dam/logo").user(user("wrong"));
        try (Response response = client.get(client.build())) {
            assertEquals(401, response.code());
        }
        // The second user call replaces the wrong password, and the path set above still applies
        // to the new request.
        ImageResponse image = client.user(user("superuser")).getImageResponse(client.build());
        // The logo fixture is expected to be 5 by 3 pixels.
        assertEquals(new Dimension(5, 3), image.dimension());
        // The image response is not in a try-with-resources block, so its body is closed by hand.
        image.body().close();
    }
}
