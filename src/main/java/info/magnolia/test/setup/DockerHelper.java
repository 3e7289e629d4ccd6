package info.magnolia.test.setup;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Asks the local Docker engine about the containers of a test setup.
 */
public final class DockerHelper {

    private static final Logger log = LoggerFactory.getLogger(DockerHelper.class);

    private static final Set<String> INTERNAL_HOST_NAMES = Set.of("localhost", "127.0.0.1", "172.17.0.1", "host.docker.internal");

    private DockerHelper() {
    }

    /**
     * True for the loopback and Docker host names, and for a name without a dot (a container name).
     */
    public static boolean isInternalHostName(String hostName) {
        return INTERNAL_HOST_NAMES.contains(hostName) || !hostName.contains(".");
    }

    /**
     * True only when {@code docker inspect} finds the container running; no client, engine or container gives false.
     */
    public static boolean isContainerAlive(String containerName) {
        try {
            Process process = new ProcessBuilder("docker", "inspect", "-f", "{{.State.Running}}", containerName)
                    .redirectErrorStream(true)
                    .start();
            String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
            return process.waitFor() == 0 && "true".equals(output);
        } catch (IOException e) {
            log.debug("No docker client to inspect container {}", containerName, e);
            return false;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }
}
