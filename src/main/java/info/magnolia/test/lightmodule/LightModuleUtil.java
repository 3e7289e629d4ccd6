/*
 * Imports a light module directory from the classpath into the resources workspace of a Magnolia
 * instance through the REST client, and removes it again. The directory is walked into Directory
 * and File nodes, turned into nested maps of folder and content nodes, dumped as YAML,
 * Base64-encoded and sent as an import command. The code then polls until the node exists and the
 * module appears among the definition providers. Each LightModuleUtil closes its REST client after
 * one load, so the static helpers create a fresh one per module and instance.
 */
package info.magnolia.test.lightmodule;

import info.magnolia.test.fixture.CleanupUtil;
import info.magnolia.test.fixture.MagnoliaRestClient;
import info.magnolia.test.setup.Instance;
import info.magnolia.test.setup.IntegrationTestSettings;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.awaitility.Awaitility;
import org.awaitility.Durations;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.yaml.snakeyaml.Yaml;

public class LightModuleUtil {
    private static final Logger log = LoggerFactory.getLogger(LightModuleUtil.class);
    private static final String REPOSITORY = "resources";
    private static final String PATH = "/";
    /**
     * Closed at the end of loadLightModule, so one object serves a single load.
     */
    private final MagnoliaRestClient restClient;

    public LightModuleUtil(Instance instance) {
        restClient = new MagnoliaRestClient(instance);
    }

    public void loadLightModule(String lightModule) {
        // For "/test-light-module1" this gives "/test-light-module1": the module folder lands
        // directly under the root, named after the last path segment.
        String moduleNode = PATH + moduleName(lightModule);
        try (Reader resourceAsStream = resolveResourceAsStream(lightModule)) {
            // The YAML text is turned into UTF-8 bytes and then Base64, which is the form sent in
            // the input field.
            byte[] fixtureFileContent = IOUtils.toByteArray(resourceAsStream, StandardCharsets.UTF_8);
            String base64Fixture = Base64.getEncoder().encodeToString(fixtureFileContent);
            Map<String, Object> map = new HashMap<>();
            map.put("format", "yaml");
            map.put("fileName", "notused.yaml");
            map.put("repository", REPOSITORY);
            map.put("path", PATH);
            map.put("input", base64Fixture);
            // The result map is only logged; success is judged by the two polls that follow.
            Map result = restClient.executeCommand("default", "import", map);
            // The first poll starts at once and checks every 500 ms, up to the explicit timeout,
            // for the imported node.
            Awaitility.await("Wait until content is effectively bootstrapped")
                    .atMost(IntegrationTestSettings.access().explicitWaitTimeoutInSeconds(), TimeUnit.SECONDS)
                    .pollDelay(Duration.ZERO)
                    .pollInterval(Durations.FIVE_HUNDRED_MILLISECONDS)
                    .until(() -> restClient.nodeExists(REPOSITORY, moduleNode, "application/json"));

            // The first check comes after twice the implicit timeout, and the poll gives up after
            // twice the explicit timeout; with settings of 5 and 30 that means a first check at 10
            // s and failure at 60 s. It passes once the definition providers' text contains the
            // module node path.
            Awaitility.await("Wait until light module definition is loaded")
                    .pollDelay(IntegrationTestSettings.access().implicitWaitTimeoutInSeconds() * 2L, TimeUnit.SECONDS)
                    .atMost(IntegrationTestSettings.access().explicitWaitTimeoutInSeconds() * 2L, TimeUnit.SECONDS)
                    .pollInterval(Durations.FIVE_HUNDRED_MILLISECONDS)
                    .until(() -> restClient.readDefinitionProviders("application/json").contains(moduleNode));
            log.info("light module ({}) imported into {}:{} with result: {}", lightModule, REPOSITORY, PATH, result);
        } catch(Throwable t) {
            log.error("light module ({}) import into {}:{} was unsuccessful", lightModule, REPOSITORY, t);
            throw new AssertionError("Failed to load light module: " + lightModule, t);
        } finally {
            // Runs on success and on failure alike.
            restClient.close();
        }
    }

    public static void loadLightModules(final LightModule[] lightModules) {
        loadLightModules(Arrays.asList(lightModules));
    }

    /**
     * Each annotation is loaded into every instance it lists, in order. The first failure stops
     * the loop and leaves earlier imports in place.
     */
    public static void loadLightModules(final Iterable<LightModule> lightModules) {
        for (final LightModule lightModule : lightModules) {
            for (Instance instance : lightModule.instances()) {
                LightModuleUtil lightModuleUtil = new LightModuleUtil(instance);
                lightModuleUtil.loadLightModule(lightModule.value());
            }
        }
    }

    public static void autoCleanup(final LightModule[] lightModules) {
        for (final LightModule lightModule : lightModules) {
            // Only annotations with autoClean set are removed, and they are removed from each
            // instance they list.
            if (lightModule.autoClean()) {
                for (Instance instance : lightModule.instances()) {
                    CleanupUtil cleanupUtil = new CleanupUtil(instance);
                    // The module is removed under the name it was imported with: its folder's name.
                    cleanupUtil.cleanupPath(REPOSITORY, PATH + moduleName(lightModule.value()));
                }
            }
        }
    }

    private static String moduleName(final String lightModuleDir) {
        // Paths.get("/a/b").getFileName() gives "b".
        return Paths.get(lightModuleDir).getFileName().toString();
    }

    /**
     * Tries the thread context class loader first, then this class's own resource lookup.
     */
    private Reader resolveResourceAsStream(final String lightModuleDir) throws IOException, URISyntaxException {
        URL lightModuleUrl = Thread.currentThread()
                .getContextClassLoader()
                .getResource(lightModuleDir);
        if (lightModuleUrl == null) {
            lightModuleUrl = getClass().getResource(lightModuleDir);
        }

        // The URL is converted to a file-system path, so the module must be an unpacked directory,
        // not an entry inside a jar.
        Path fixturePath = Paths.get(lightModuleUrl.toURI());
        if (Files.isDirectory(fixturePath)) {
            return parseDirectoryTreeAsYamlPayload(fixturePath);
        } else {
            throw new IllegalArgumentException(String.format("Expected light module directory %s, but found a file.",
                    fixturePath.getFileName().toString()));
        }
    }

    /**
     * Package-private entry point that turns a directory into a reader over its YAML form.
     */
    Reader parseDirectoryTreeAsYamlPayload(final Path fixtureDirectory) throws IOException {
        final Directory directoryTree = buildLightModuleDirTree(new Directory(fixtureDirectory));
        final Map<String, Object> yamlData = convertDirTreeToMap(directoryTree, new LinkedHashMap<>());
        return new StringReader(new Yaml().dump(yamlData));
    }

    /**
     * Adds one entry to yamlMap, keyed by the directory name. Its value holds a folder type, one
     * content node per file with the file's full text, and one entry per subdirectory built by
     * recursion into a fresh map. For templates/page.yaml this gives {templates: {jcr:primaryType:
     * mgnl:folder, page.yaml: {jcr:primaryType: mgnl:content, text: ...}}}.
     */
    private Map<String, Object> convertDirTreeToMap(final Directory directoryTree, final Map<String, Object> yamlMap) throws IOException {
        final LinkedHashMap<String, Object> directoryData = new LinkedHashMap<>();
        directoryData.put("jcr:primaryType", "mgnl:folder");
        // The map is inserted before it is filled, and LinkedHashMap keeps the order: type first,
        // then files, then subdirectories.
        yamlMap.put(directoryTree.directoryName(), directoryData);
        for (final File file : directoryTree.files) {
            final Map<String, Object> fileData = new LinkedHashMap<>();
            fileData.put("jcr:primaryType", "mgnl:content");
            fileData.put("text", file.text());
            directoryData.put(file.fileName(), fileData);
        }

        for (final Directory directory : directoryTree.directories) {
            final LinkedHashMap<String, Object> subDirectoryData = new LinkedHashMap<>();
            final Map<String, Object> subDirectoryTree = convertDirTreeToMap(directory, subDirectoryData);
            // The recursive call returns a one-entry map from the subdirectory name to its folder
            // data, and that entry is merged into this folder.
            subDirectoryTree.forEach(directoryData::put);
        }
        return yamlMap;
    }

    private Directory buildLightModuleDirTree(final Directory parentDir) {
        // listFiles does not guarantee any order, so sibling order in the YAML follows what the
        // file system returns. Every entry that is not a directory, hidden files included, becomes
        // a content node.
        for (java.io.File file : parentDir.directoryPath.toFile().listFiles()) {
            if (file.isDirectory()) {
                final Directory directory = new Directory(file.toPath());
                parentDir.directories.add(directory);
                buildLightModuleDirTree(directory);
            } else {
                parentDir.files.add(new File(file.toPath()));
            }
        }
        return parentDir;
    }

    /**
     * Tree node filled by buildLightModuleDirTree; files and directories hold direct children
     * only.
     */
    private static class Directory {
        private final List<Directory> directories;
        private final Path directoryPath;
        private final List<File> files;

        private Directory(final Path directoryPath) {
            this.directoryPath = directoryPath;
            files = new ArrayList<>();
            directories = new ArrayList<>();
        }

        private String directoryName() {
            return directoryPath.getFileName().toString();
        }
    }

    /**
     * This nested File shadows java.io.File, which is why the directory walk spells out
     * java.io.File.
     */
    private static class File {
        private final Path filePath;

        private File(final Path filePath) {
            this.filePath = filePath;
        }

        private String text() throws IOException {
            // Files.newBufferedReader decodes as UTF-8 and throws on malformed input.
            try (Reader reader = Files.newBufferedReader(filePath)) {
                return IOUtils.toString(reader);
            }
        }

        private String fileName() {
            return filePath.getFileName().toString();
        }
    }
}
