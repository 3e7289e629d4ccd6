package info.magnolia.test.setup;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IntegrationTestEnvironment {
    private static final Logger log = LoggerFactory.getLogger(IntegrationTestEnvironment.class);

    private final IntegrationTestSettings testSettings;

    public IntegrationTestEnvironment(final IntegrationTestSettings testSettings) {
        this.testSettings = testSettings;
    }

    public IntegrationTestEnvironment() {
        // Uses the shared settings instance.
        this(IntegrationTestSettings.access());
    }

    /**
     * Overrides the {@code privateHostName} system property when the configured host name is an internal one.
     * <ul>
     *     <li>
     *         On Linux: <code>localhost</code> if Selenium is not running in Docker; otherwise the Magnolia
     *         container name if Magnolia runs in Docker, or the Docker bridge IP <code>172.17.0.1</code> if not.
     *     </li>
     *     <li>
     *         On macOS: <code>localhost</code> if Selenium is not running in Docker; otherwise the configured value is kept.
     *     </li>
     * </ul>
     */
    public void initialiseTestEnvironment() {

        // Only internal host names are replaced. Any other configured value leaves the system
        // property untouched.
        if (DockerHelper.isInternalHostName(testSettings.privateHostName())) {
            String os = System.getProperty("os.name");
            boolean isSeleniumOnDocker = DockerHelper.isContainerAlive(testSettings.seleniumHubContainerName()) || DockerHelper.isContainerAlive(testSettings.seleniumStandaloneContainerName());

            log.info("Detected {} host", os);


            String privateHostName = testSettings.privateHostName();
            // Matches os.name values ending in "nux" or "nix", such as "Linux".
            if (os.matches(".*n[u|i]x")) {
                // docker0 bridge host's IP, used to call the host outside docker
                boolean isMagnoliaOnDocker = DockerHelper.isContainerAlive(testSettings.magnoliaTomcat());
                privateHostName = isMagnoliaOnDocker ? "magnolia" : "172.17.0.1";
                // When Selenium runs outside Docker, localhost wins over the Docker-based choice
                // above.
                privateHostName = isSeleniumOnDocker ? privateHostName : "localhost";
            } else if (os.matches("([M|m]ac.*)|(.*[O|o][S|s]\\s[X|x])")) {
                // mac without Selenium in Docker: localhost
                if (!isSeleniumOnDocker) {
                    privateHostName = "localhost";
                }
            }

            // On other systems, such as Windows, the configured value is set back unchanged.
            log.info("Setting -DprivateHostName parameter to {}", privateHostName);
            System.setProperty("privateHostName", privateHostName);
        }

        log.info("Done preparing environment for the Selenium UI tests");
    }

}
