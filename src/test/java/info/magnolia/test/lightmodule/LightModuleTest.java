/*
 * Runs a nested test class through the JUnit engine test kit to check how light modules are
 * imported and removed. The nested tests record what they read from the author instance in a
 * shared static list, and the outer test then checks that list and the remaining node. Methods run
 * in name order, so the auto-cleaned test comes first and the kept one last.
 */
package info.magnolia.test.lightmodule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.platform.engine.discovery.DiscoverySelectors.selectClass;

import info.magnolia.test.fixture.MagnoliaRestClient;
import info.magnolia.test.setup.Instance;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.platform.testkit.engine.EngineTestKit;

class LightModuleTest {

    /**
     * Static, so the nested class, which the engine runs separately, can use the same client.
     */
    private static final MagnoliaRestClient client = new MagnoliaRestClient(Instance.DIRECT_AUTHOR);
    /**
     * Filled by the nested test and read by the outer one after the engine run; both run in the
     * same JVM, which lets them share the static list.
     */
    private static final List<String> seenInTest = new ArrayList<>();

    /**
     * Name order runs autoCleaned before kept, so the module that kept imports is the one still
     * there when the outer test checks.
     */
    @ExtendWith(LightModulesSupport.class)
    @TestMethodOrder(MethodOrderer.MethodName.class)
    static class AnnotatedTest {
        @Test
        @LightModule("/light modules/nested-module")
        void autoCleaned() {
            // Reads the text of home.yaml from the resources workspace, which shows that a module
            // in a folder with a space in its name is imported under "/nested-module".
            seenInTest.add(client.readProperty("resources", "/nested-module/templates/pages/home.yaml/text", "application/json").getValues().get(0));
            seenInTest.addAll(client.readDefinitionProviders("application/json"));
        }

        @Test
        @LightModule(value = "/light modules/nested-module", autoClean = false)
        void kept() {
        }
    }

    /**
     * Clears the timeout override and removes the module that kept left behind, so later tests
     * start without either.
     */
    @AfterEach
    void clear() {
        System.clearProperty("selenium.wait.implicit.timeout");
        client.deleteNodeIfExists("resources", "/nested-module");
    }

    @Test
    void nestedLightModuleIsImportedUnderItsFolderNameAndRemovedUnlessAutoCleanIsOff() {
        // the import waits twice the implicit wait before it looks for the definition provider
        System.setProperty("selenium.wait.implicit.timeout", "1");

        // Both nested tests must succeed; a failure in either shows up as a succeeded count other
        // than 2.
        EngineTestKit.engine("junit-jupiter").selectors(selectClass(AnnotatedTest.class)).execute()
                .testEvents().assertStatistics(stats -> stats.succeeded(2));

        // The YAML text and a single provider "/nested-module" must be all that the nested test
        // recorded, in that order.
        assertEquals(List.of("title: Home\nrenderType: freemarker\n", "/nested-module"), seenInTest);
        // The node is still there because kept ran last with autoClean off.
        assertTrue(client.nodeExists("resources", "/nested-module"));
    }
}
