/*
 * Checks that LightModuleUtil turns a folder tree into a YAML payload. Folders become mgnl:folder
 * nodes, and files become mgnl:content nodes that keep their text.
 */
package info.magnolia.test.lightmodule;

import static org.junit.jupiter.api.Assertions.assertEquals;

import info.magnolia.test.setup.Instance;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.yaml.snakeyaml.Yaml;

class LightModuleUtilTest {

    @TempDir
    Path dir;

    @Test
    void folderBecomesFolderNodesAndFilesContentNodesHoldingTheirText() throws Exception {
        Path templates = Files.createDirectories(dir.resolve("my-module/templates"));
        Files.writeString(templates.resolve("page.yaml"), "title: Héllo\n");

        Map<String, Object> payload = new Yaml().load(new LightModuleUtil(Instance.DIRECT_AUTHOR)
                .parseDirectoryTreeAsYamlPayload(dir.resolve("my-module")));

        // The payload is rooted at the folder that was passed in, with one nested map per level.
        // The file's full text, including the accented character and the trailing newline, comes
        // back unchanged under "text".
        assertEquals(Map.of("my-module", Map.of("jcr:primaryType", "mgnl:folder",
                "templates", Map.of("jcr:primaryType", "mgnl:folder",
                        "page.yaml", Map.of("jcr:primaryType", "mgnl:content", "text", "title: Héllo\n")))), payload);
    }
}
