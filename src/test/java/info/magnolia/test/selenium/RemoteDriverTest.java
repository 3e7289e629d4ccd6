/*
 * Runs the nested RecordedTest class through a separate JUnit engine run, so that recording and
 * browser-choice settings made through system properties apply to it. In debug mode, only the
 * failing test should leave a video. That video is named after the class and method, and its
 * frames are 1280 pixels wide. The browser is also expected to run without the headless user
 * agent. An unknown browser name must fail the class once, with a fixed message. All properties
 * are cleared after each test.
 */
package info.magnolia.test.selenium;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.fail;
import static org.junit.platform.engine.discovery.DiscoverySelectors.selectClass;
import static org.junit.platform.testkit.engine.EventConditions.finishedWithFailure;
import static org.junit.platform.testkit.engine.TestExecutionResultConditions.message;

import info.magnolia.test.MagnoliaIntegrationTest;
import info.magnolia.test.selenium.pageobjects.PageObjects;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.jcodec.api.awt.AWTFrameGrab;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.platform.testkit.engine.EngineExecutionResults;
import org.junit.platform.testkit.engine.EngineTestKit;
import org.openqa.selenium.JavascriptExecutor;

class RemoteDriverTest {

    /**
     * The list is static because the engine run creates its own RecordedTest instances. The outer
     * test reads what they added once the run is over.
     */
    private static final List<String> userAgents = new ArrayList<>();

    @TempDir
    Path recordings;

    /**
     * Run by the tests below through EngineTestKit: one test fails on purpose and one passes.
     */
    @MagnoliaIntegrationTest
    static class RecordedTest {
        @Test
        void fails(PageObjects pageObjects) throws Exception {
            // Stores the browser's user agent so the outer test can tell whether a headless
            // browser was used.
            userAgents.add(((JavascriptExecutor) pageObjects.getDriver()).executeScript("return navigator.userAgent").toString());
            // Keeps the browser session open for 1.5 s before failing, so the recording covers
            // some time.
            Thread.sleep(1500);
            fail("on purpose");
        }

        @Test
        void passes(PageObjects pageObjects) throws Exception {
            Thread.sleep(1500);
        }
    }

    @AfterEach
    void clear() {
        for (String property : List.of("selenium.debug.mode", "selenium.recordings.directory", "selenium.browser")) {
            System.clearProperty(property);
        }
    }

    private EngineExecutionResults runRecordedTestInDebugMode() {
        System.setProperty("selenium.debug.mode", "true");
        System.setProperty("selenium.recordings.directory", recordings.toString());
        // A fresh Jupiter engine run picks up the properties set just above.
        return EngineTestKit.engine("junit-jupiter").selectors(selectClass(RecordedTest.class)).execute();
    }

    @Test
    void failedTestLeavesPlayableVideoNamedAfterItInDebugMode() throws Exception {
        // The run must end with exactly one passed and one failed test.
        runRecordedTestInDebugMode().testEvents().assertStatistics(stats -> stats.succeeded(1).failed(1));

        // The directory holds a single file, named ClassName_method.mp4, for the failed test and
        // none for the passed one.
        assertEquals(List.of("RecordedTest_fails.mp4"), List.of(recordings.toFile().list()));
        // Frame 0 is decoded to show the file is a playable video.
        BufferedImage frame = AWTFrameGrab.getFrame(new File(recordings.toFile(), "RecordedTest_fails.mp4"), 0);
        assertEquals(1280, frame.getWidth());
        // In debug mode the user agent must not contain "HeadlessChrome", unlike the default run
        // checked in SeleniumExtensionTest.
        assertFalse(userAgents.get(userAgents.size() - 1).contains("HeadlessChrome"));
    }

    @Test
    void unknownBrowserFailsWithTheLibrarysMessage() {
        // The failure appears as exactly one failed container event, carrying the quoted message.
        System.setProperty("selenium.browser", "netscape");
        EngineTestKit.engine("junit-jupiter").selectors(selectClass(RecordedTest.class)).execute()
                .containerEvents().assertThatEvents().haveExactly(1, finishedWithFailure(
                        message("Specified browser netscape is not defined. Possible options are firefox or chrome.")));
    }
}
