package info.magnolia.test.vnc;

import info.magnolia.test.fixture.FileUtil;
import info.magnolia.test.setup.IntegrationTestSettings;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.jcodec.api.awt.AWTSequenceEncoder;
import org.junit.jupiter.api.extension.ExtensionContext;
import org.openqa.selenium.WebDriver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.shinyhut.vernacular.client.VernacularClient;
import com.shinyhut.vernacular.client.VernacularConfig;
import com.shinyhut.vernacular.client.rendering.ColorDepth;

/**
 * Records the screen of the Selenium node, as its VNC server shows it, into an MP4 video while a test runs.
 * The video of a failed test is kept, named after the test, when it holds a frame; any other is deleted.
 * Without a VNC server nothing is recorded and the test goes on.
 */
public class VncRecordingHelper {

    private static final Logger log = LoggerFactory.getLogger(VncRecordingHelper.class);
    private static final int FRAMES_PER_SECOND = 5;

    private final IntegrationTestSettings settings = IntegrationTestSettings.access();
    private volatile Image screen;
    private volatile boolean recording;
    private volatile boolean encoded;
    private VernacularClient client;
    private Thread recorder;
    private File video;

    /**
     * @param driver the driver of the browser whose screen the node's VNC server shows
     */
    public VncRecordingHelper(WebDriver driver) {
    }

    public void start() {
        VernacularConfig config = new VernacularConfig();
        config.setColorDepth(ColorDepth.BPP_24_TRUE);
        config.setPasswordSupplier(settings::vncPassword);
        config.setScreenUpdateListener(image -> screen = image);
        config.setErrorListener(e -> log.warn("VNC connection to {}:{} failed: {}", settings.seleniumHubHost(), settings.vncPort(), e.getMessage()));
        VernacularClient vnc = new VernacularClient(config);
        vnc.start(settings.seleniumHubHost(), settings.vncPort());
        if (!vnc.isRunning()) {
            log.warn("No VNC server answers on {}:{}, the test is not recorded", settings.seleniumHubHost(), settings.vncPort());
            return;
        }
        File directory = new File(settings.recordingsDirectory());
        directory.mkdirs();
        client = vnc;
        video = new File(directory, "recording-" + System.nanoTime() + ".mp4");
        recording = true;
        recorder = new Thread(this::record, "vnc-recorder");
        recorder.start();
    }

    private void record() {
        try {
            AWTSequenceEncoder encoder = AWTSequenceEncoder.createSequenceEncoder(video, FRAMES_PER_SECOND);
            long nextFrame = System.currentTimeMillis();
            while (recording || !encoded && screen != null) {
                if (screen != null) {
                    encoder.encodeImage(toEvenSizedImage(screen));
                    encoded = true;
                }
                nextFrame += 1000 / FRAMES_PER_SECOND;
                Thread.sleep(Math.max(0, nextFrame - System.currentTimeMillis()));
            }
            encoder.finish();
        } catch (IOException | RuntimeException e) {
            log.warn("Recording into {} failed", video, e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * The encoder takes frames of even width and height only.
     */
    private static BufferedImage toEvenSizedImage(Image image) {
        BufferedImage frame = new BufferedImage(image.getWidth(null) & ~1, image.getHeight(null) & ~1, BufferedImage.TYPE_3BYTE_BGR);
        frame.getGraphics().drawImage(image, 0, 0, null);
        return frame;
    }

    /**
     * Ends the recording; false when no frame was recorded, and then its file is deleted.
     */
    private boolean end() {
        if (client == null) {
            return false;
        }
        recording = false;
        try {
            recorder.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        client.stop();
        client = null;
        if (!encoded) {
            video.delete();
        }
        return encoded;
    }

    public void succeeded(ExtensionContext context) {
        stop();
    }

    /**
     * Ends the recording and deletes it.
     */
    public void stop() {
        if (end()) {
            video.delete();
        }
    }

    /**
     * Ends the recording and keeps it, named after the test class and method.
     */
    public void failed(ExtensionContext context, Throwable cause) {
        if (!end()) {
            return;
        }
        String name = context.getRequiredTestClass().getSimpleName() + "_" + context.getRequiredTestMethod().getName() + ".mp4";
        try {
            Path kept = Files.move(video.toPath(), FileUtil.resolveUniquePath(video.toPath().resolveSibling(name)));
            log.info("Test failed with {}, its recording is {}", cause.toString(), kept.toAbsolutePath());
        } catch (IOException e) {
            log.warn("Could not keep the recording {} of the failed test", video, e);
        }
    }
}
