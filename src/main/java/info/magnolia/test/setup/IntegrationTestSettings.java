/*
 * Reads the settings of a test run, such as hosts, context paths, container names, timeouts and
 * the recordings directory, from system properties. A single shared instance reads each value anew
 * on every call and falls back to a built-in default.
 */
package info.magnolia.test.setup;

import java.net.URI;

/**
 * Settings of an integration test run. Each value is read from its system property on every call, since
 * some are changed while tests run, and falls back to its default.
 */
public final class IntegrationTestSettings {

    /**
     * Holds no state, so one instance serves every caller.
     */
    private static final IntegrationTestSettings INSTANCE = new IntegrationTestSettings();

    private IntegrationTestSettings() {
    }

    public static IntegrationTestSettings access() {
        return INSTANCE;
    }

    public String magnoliaHostUrl() {
        return System.getProperty("magnolia.host.url", "http://localhost:8080");
    }

    public String privateHostName() {
        return System.getProperty("privateHostName", "localhost");
    }

    /**
     * The host URL as the browser on the Selenium node reaches it: its host replaced by {@link #privateHostName()}.
     */
    public String magnoliaHostUrlFromSeleniumNode() {
        // Only the scheme, port and path of the host URL are kept, so a query, fragment or user
        // info in it is dropped.
        URI uri = URI.create(magnoliaHostUrl());
        // getPort gives -1 when the URL names no port, and then no port segment is added; with the
        // default, the port segment is ":8080" and the path is empty, so the result is the scheme,
        // "://", the private host name and ":8080".
        String port = uri.getPort() < 0 ? "" : ":" + uri.getPort();
        String path = uri.getRawPath() == null ? "" : uri.getRawPath();
        return uri.getScheme() + "://" + privateHostName() + port + path;
    }

    public String authorContextPath() {
        return System.getProperty("magnolia.author.context.path", "magnoliaAuthor");
    }

    public String publicContextPath() {
        return System.getProperty("magnolia.public.context.path", "magnoliaPublic");
    }

    public String seleniumBrowser() {
        return System.getProperty("selenium.browser", "chrome");
    }

    public String seleniumHubHost() {
        return System.getProperty("selenium.hub.host", "localhost");
    }

    /**
     * Integer.getInteger returns the default when the property is missing or not a decimal
     * integer, and so do the other integer settings below.
     */
    public int seleniumHubPort() {
        return Integer.getInteger("selenium.hub.port", 4444);
    }

    public String seleniumHubContainerName() {
        return System.getProperty("selenium.hub.container.name", "selenium-hub");
    }

    public String seleniumStandaloneContainerName() {
        return System.getProperty("selenium.standalone.container.name", "selenium-standalone");
    }

    public String magnoliaTomcat() {
        return System.getProperty("magnolia.tomcat.container.name", "magnolia");
    }

    /**
     * In seconds; the light module test sets this property to 1 and clears it afterwards.
     */
    public int implicitWaitTimeoutInSeconds() {
        return Integer.getInteger("selenium.wait.implicit.timeout", 5);
    }

    public int explicitWaitTimeoutInSeconds() {
        return Integer.getInteger("selenium.wait.explicit.timeout", 10);
    }

    public int pageLoadTimeoutInSeconds() {
        return Integer.getInteger("selenium.page.load.timeout", 30);
    }

    public int retrySeleniumActionAttempts() {
        return Integer.getInteger("selenium.retry.attempts", 2);
    }

    /**
     * Boolean.getBoolean gives true only when the property equals "true" in any case, so a missing
     * or other value gives false.
     */
    public boolean debugMode() {
        return Boolean.getBoolean("selenium.debug.mode");
    }

    public String recordingsDirectory() {
        return System.getProperty("selenium.recordings.directory", "target/recordings");
    }

    public int vncPort() {
        return Integer.getInteger("selenium.vnc.port", 5900);
    }

    public String vncPassword() {
        return System.getProperty("selenium.vnc.password", "secret");
    }
}
