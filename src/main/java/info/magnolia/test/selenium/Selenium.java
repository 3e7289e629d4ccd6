/*
 * Acts as a JUnit 5 extension that prepares the test environment once per class and injects a
 * Navigator and library page objects into test methods, all sharing one remote browser per test.
 * Before all tests it initialises the environment and enters a test license through a short-lived
 * driver. On the first injected parameter of a test it creates a Vaadin-aware remote driver,
 * starts VNC recording, stores the driver in the extension store and opens the admin UI. Per-test
 * timeout and retry annotations become system properties before each test and are reset
 * afterwards, when the driver is also quit. Static helpers offer stale-element retries,
 * short-timeout lookups and preconfigured waits.
 */
package info.magnolia.test.selenium;

import info.magnolia.test.selenium.pageobjects.Library;
import info.magnolia.test.selenium.pageobjects.PageObjects;
import info.magnolia.test.selenium.pageobjects.Registration;
import info.magnolia.test.setup.Instance;
import info.magnolia.test.setup.IntegrationTestEnvironment;
import info.magnolia.test.setup.IntegrationTestSettings;
import info.magnolia.test.vnc.VncRecordingHelper;

import io.github.classgraph.ClassGraph;
import io.github.classgraph.ClassInfo;
import io.github.classgraph.ClassInfoList;
import io.github.classgraph.ScanResult;

import java.io.File;
import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.apache.commons.lang3.reflect.ConstructorUtils;
import org.junit.jupiter.api.extension.AfterEachCallback;
import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.BeforeEachCallback;
import org.junit.jupiter.api.extension.Extension;
import org.junit.jupiter.api.extension.ExtensionContext;
import org.junit.jupiter.api.extension.ParameterContext;
import org.junit.jupiter.api.extension.ParameterResolutionException;
import org.junit.jupiter.api.extension.ParameterResolver;
import org.junit.jupiter.api.extension.TestWatcher;
import org.openqa.selenium.By;
import org.openqa.selenium.Capabilities;
import org.openqa.selenium.StaleElementReferenceException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.firefox.FirefoxOptions;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.openqa.selenium.support.ui.WebDriverWait;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Selenium implements Extension, AfterEachCallback, ParameterResolver, BeforeEachCallback, BeforeAllCallback, TestWatcher {

    private static final Logger log = LoggerFactory.getLogger(Selenium.class);

    /**
     * Current browser session, replaced whenever beforeAll or resolveParameter creates a driver,
     * and used by navigateToUrl, enterLicense and testFailed.
     */
    private WebDriver driver;
    /**
     * Defaults read once at construction; afterEach restores them so that per-test annotation
     * values do not carry over.
     */
    private final int configuredImplicitTimeout;
    private final int configuredRetryAttempts;
    /**
     * Holds library-annotated page object classes that have a public constructor taking a single
     * WebDriver. Every value is true, so a lookup default of false marks a type as not injectable.
     */
    private final Map<Class<?>, Boolean> customPageObjects = new HashMap<>();
    /**
     * Created together with each injected driver; the test watcher callbacks report success,
     * failure or abort to it.
     */
    private VncRecordingHelper vncRecordingHelper;

    public Selenium() {
        IntegrationTestSettings integrationTestSettings = IntegrationTestSettings.access();
        configuredImplicitTimeout = integrationTestSettings.implicitWaitTimeoutInSeconds();
        configuredRetryAttempts = integrationTestSettings.retrySeleniumActionAttempts();
        // Scanning in the constructor means supportsParameter already knows the injectable types
        // when JUnit resolves the first parameter.
        loadCustomPageObjects();
    }

    private void enterLicense() {
        Registration registration = new Registration(driver);
        // Submits only when the registration page is shown, so an instance that is already
        // licensed is left untouched.
        if (registration.exists()) {
            registration.setTestLicense().submit();
        }
    }

    private void loadCustomPageObjects() {
        // create the scanner to run in as many threads as we have processors
        int cpuCount = Runtime.getRuntime().availableProcessors();
        // Only packages that the class loader has already defined at this point are scanned.
        String[] packageNames = Stream.of(Package.getPackages())
                .map(Package::getName)
                .toArray(String[]::new);
        final ClassGraph classGraph = new ClassGraph()
                .enableAllInfo()
                .acceptPackages(packageNames);
        try (ScanResult scanResult = classGraph.scan(cpuCount)) {
            String annotationName = Library.class.getCanonicalName();
            final ClassInfoList withAnnotation = scanResult.getClassesWithAnnotation(annotationName);
            for (ClassInfo classInfo : withAnnotation) {
                Class<?> pageObjectClass = classInfo.loadClass();

                // tests whether the page object has a single WebDriver constructor param otherwise it does not qualify
                // for injectable page object
                Optional<Constructor<?>> pageObjectCtorWithWebdriverParam = Stream.of(pageObjectClass.getConstructors())
                        .filter(constructor -> constructor.getParameterCount() == 1 &&
                                constructor.getParameterTypes()[0].isAssignableFrom(WebDriver.class))
                        .findFirst();
                if (pageObjectCtorWithWebdriverParam.isPresent()) {
                    customPageObjects.put(pageObjectClass, true);
                } else {
                    log.warn("Skipping registration of {} because of missing no-args default ctor", pageObjectClass.getName());
                }
            }
        }
    }

    @Override
    public boolean supportsParameter(ParameterContext parameterContext, ExtensionContext extensionContext) throws ParameterResolutionException {
        Class<?> parameterType = parameterContext.getParameter().getType();
        // Constructor and static method parameters have no target instance and are declined.
        if (!parameterContext.getTarget().isPresent()) {
            return false;
        }
        if (parameterType.equals(Navigator.class)) {
            return true;
        }
        return customPageObjects.getOrDefault(parameterType, false);
    }

    @Override
    public Object resolveParameter(ParameterContext parameterContext, ExtensionContext extensionContext) throws ParameterResolutionException {
        Class<?> parameterType = parameterContext.getParameter().getType();
        // The driver is created lazily, only for the first injected parameter of a test while the
        // store holds none; later parameters reuse it.
        if ((PageObjects.class.equals(parameterType) || Navigator.class.equals(parameterType) || customPageObjects.containsKey(parameterType)) && !getDriver(extensionContext).isPresent()) {
            driver = createWebDriver();
            vncRecordingHelper = new VncRecordingHelper(driver);
            vncRecordingHelper.start();
            getStore(extensionContext).put("driver", driver);
            // Every injected session starts on the author admin UI.
            navigateToUrl(Instance.DIRECT_AUTHOR, ".magnolia/admincentral");
        }
        // Objects are cached in the store by simple class name, so each type is built once per
        // store through its WebDriver constructor; constructor failures are rethrown unchecked.
        return getStore(extensionContext).getOrComputeIfAbsent(parameterType.getSimpleName(), key -> {
            try {
                return ConstructorUtils.invokeConstructor(parameterType, getDriver(extensionContext).get());
            } catch (NoSuchMethodException | InstantiationException | IllegalAccessException | InvocationTargetException e) {
                throw new RuntimeException(e);
            }
        });
    }

    @Override
    public void beforeAll(ExtensionContext extensionContext) {
        // Runs once per test class and licenses the author instance with a throwaway driver, which
        // the finally block quits even if navigation or licensing fails.
        new IntegrationTestEnvironment().initialiseTestEnvironment();
        driver = createWebDriver();
        try {
            navigateToUrl(Instance.DIRECT_AUTHOR, ".magnolia/admincentral");
            enterLicense();
        } finally {
            driver.quit();
        }
    }

    @Override
    public void beforeEach(ExtensionContext extensionContext) {
        // Annotation values on the current test override the configured defaults for this test
        // only.
        resolveTestSpecificImplicitTimeout(extensionContext).ifPresent(this::setImplicitTimeoutConfiguration);
        resolveTestSpecificRetryAction(extensionContext).ifPresent(this::setRetryActionConfiguration);
    }

    @Override
    public void afterEach(ExtensionContext extensionContext) {
        setImplicitTimeoutConfiguration(configuredImplicitTimeout);
        setRetryActionConfiguration(configuredRetryAttempts);
        // Quits the driver only if this test had one injected; tests without injected parameters
        // have none.
        getDriver(extensionContext).ifPresent(WebDriver::quit);
    }

    private void navigateToUrl(Instance instance, String path) {
        try {
            Navigator.navigate(driver).to(instance, path);
        } catch (Throwable th) {
            log.error("caught: ", th);
            // retry once
            Navigator.navigate(driver).to(instance, path);
        }
    }

    @Override
    public void testSuccessful(ExtensionContext context) {
        // The watcher callbacks touch the recorder only when this test created a driver, because
        // the recorder is created along with it.
        if (getDriver(context).isPresent()) {
            vncRecordingHelper.succeeded(context);
        }
    }

    @Override
    public void testFailed(ExtensionContext context, Throwable cause) {
        if (getDriver(context).isPresent()) {
            // Ends the browser session before reporting the failure to the recorder.
            driver.quit();
            vncRecordingHelper.failed(context, cause);
        }
    }

    @Override
    public void testAborted(ExtensionContext context, Throwable cause) {
        if (getDriver(context).isPresent()) {
            vncRecordingHelper.stop();
        }
    }

    private ExtensionContext.Store getStore(ExtensionContext context) {
        // The namespace is keyed by this extension class and the test instance, so the driver and
        // cached page objects belong to one test instance.
        return context.getStore(ExtensionContext.Namespace.create(Selenium.class, context.getTestInstance()));
    }

    private Optional<WebDriver> getDriver(ExtensionContext extensionContext) {
        // Empty when no driver has been stored in this context, which means nothing was injected.
        return Optional.ofNullable((WebDriver) getStore(extensionContext).get("driver"));
    }

    // HELPERS
    private static WebDriver createWebDriver() {
        String browser = IntegrationTestSettings.access().seleniumBrowser();
        // Matches the configured browser name exactly; any other value fails at once with a
        // RuntimeException.
        switch (browser) {
            case "firefox":
                return getNewFirefoxDriver();
            case "chrome":
                return getNewChromeDriver();
            default:
                throw new RuntimeException("Specified browser " + browser + " is not defined. Possible options are firefox or chrome.");
        }
    }

    private static WebDriver getNewFirefoxDriver() {
        final FirefoxOptions options = new FirefoxOptions();
        // 2 = save to custom directory
        options.addPreference("browser.download.folderList", 2);
        // Files of these MIME types are saved without a dialog into the download directory.
        options.addPreference("browser.helperApps.neverAsk.saveToDisk",
                "application/xml,application/zip,text/csv,application/vnd.ms-excel,application/octet-stream");
        options.addPreference("browser.helperApps.alwaysAsk.force", false);
        options.addPreference("browser.download.manager.showWhenStarting", false);
        // Firefox and Chrome share the same download directory, taken from the recordings
        // directory setting.
        options.addPreference("browser.download.dir", getChromeDownloadDir());
        options.addPreference("browser.download.useDownloadDir", true);
        return newRemoteWebDriver(options);
    }

    private static WebDriver getNewChromeDriver() {
        final Map<String, Object> chromePrefs = new HashMap<>();
        // These prefs block popups, the download prompt and the password manager, and send
        // downloads to the shared directory.
        chromePrefs.put("profile.default_content_settings.popups", 0);
        chromePrefs.put("download.default_directory", getChromeDownloadDir());
        chromePrefs.put("download.directory_upgrade", true);
        chromePrefs.put("download.prompt_for_download", false);
        chromePrefs.put("credentials_enable_service", false);
        chromePrefs.put("profile.password_manager_enabled", false);

        final ChromeOptions options = new ChromeOptions();
        options.setExperimentalOption("prefs", chromePrefs);
        options.addArguments("start-maximized");
        options.addArguments("disable-infobars");

        // Chrome shows a visible window only in debug mode and runs headless otherwise.
        if (!IntegrationTestSettings.access().debugMode()) {
            options.setHeadless(true);
        }

        return newRemoteWebDriver(options);
    }

    private static WebDriver newRemoteWebDriver(Capabilities capabilities) {
        IntegrationTestSettings testSettings = IntegrationTestSettings.access();
        String seleniumHubHost = testSettings.seleniumHubHost();
        int seleniumHubPort = testSettings.seleniumHubPort();
        try {
            URL seleniumServerUrl = new URL(String.format("http://%s:%d/wd/hub", seleniumHubHost, seleniumHubPort));
            WebDriver driver = new RemoteWebDriver(seleniumServerUrl, capabilities);
            log.info("Setting implicit wait timeout to {} seconds", testSettings.implicitWaitTimeoutInSeconds());
            // Implicit and page-load timeouts are set on the raw remote driver before it is
            // wrapped.
            driver
                    .manage()
                    .timeouts()
                    .implicitlyWait(testSettings.implicitWaitTimeoutInSeconds(), TimeUnit.SECONDS)
                    .pageLoadTimeout(testSettings.pageLoadTimeoutInSeconds(), TimeUnit.SECONDS);
            // Wrapping makes every element lookup and script call wait for Vaadin to finish its
            // server round trips.
            return new VaadinWebDriverWrapper(driver);
        } catch (MalformedURLException e) {
            throw new RuntimeException(String.format("Selenium Hub host was set to [%s] but couldn't setup URL", seleniumHubHost), e);
        }
    }

    private <T extends Annotation> Optional<T[]> getAnnotations(ExtensionContext extensionContext,
                                                                Class<T> annotationClass) {
        // Empty when the context has no annotated element; otherwise an array, possibly empty, of
        // the matching annotations on it.
        return extensionContext.getElement()
                .map(element -> element.getAnnotationsByType(annotationClass));
    }

    private void setImplicitTimeoutConfiguration(int initialImplicitWaitTimeout) {
        // update the implicit timeout
        System.setProperty("selenium.wait.implicit.timeout", String.valueOf(initialImplicitWaitTimeout));
    }

    private void setRetryActionConfiguration(int attempts) {
        System.setProperty("selenium.retry.attempts", String.valueOf(attempts));
    }

    /**
     * Takes the first ImplicitWaitTimeout found on the current element, which is the test method
     * in a beforeEach context.
     */
    private Optional<Integer> resolveTestSpecificImplicitTimeout(ExtensionContext extensionContext) {
        return getAnnotations(extensionContext, ImplicitWaitTimeout.class)
                .flatMap(timeouts -> Stream.of(timeouts)
                        .map(ImplicitWaitTimeout::seconds)
                        .findFirst());
    }

    /**
     * Prefers an annotation on the test method and falls back to the test class, where
     * getAnnotation also finds a RetryOnFailure inherited from a superclass.
     */
    private Optional<Integer> resolveTestSpecificRetryAction(ExtensionContext extensionContext) {
        return getAnnotations(extensionContext, RetryOnFailure.class)
                .flatMap(retryAttempts -> Stream.of(retryAttempts)
                        .map(RetryOnFailure::times)
                        .findFirst())
                .or(() -> extensionContext.getTestClass()
                        .map(testClass -> testClass.getAnnotation(RetryOnFailure.class))
                        .map(RetryOnFailure::times));
    }

    private String getDownloadDir() {
        return getChromeDownloadDir();
    }

    private static String getChromeDownloadDir() {
        // Creates the directory and any missing parents on first use so that browsers can save
        // downloads into it.
        File downloadDirectory = new File(IntegrationTestSettings.access().recordingsDirectory());
        if (!downloadDirectory.exists()) {
            downloadDirectory.mkdirs();
        }
        return downloadDirectory.getAbsolutePath();
    }

    // HELPERS

    public static <I, O> O retryOnFailure(Function<I, O> failableAction) {
        int attempts = 0;
        // Only StaleElementReferenceException leads to another attempt; any other exception
        // propagates at once. Example with maxAttempts 2: the first stale error sets attempts to 1
        // and loops, a second sets it to 2 and is rethrown, so the action runs at most twice. If
        // maxAttempts is zero or less, the action never runs and null is returned.
        int maxAttempts = IntegrationTestSettings.access().retrySeleniumActionAttempts();
        O output = null;
        while (attempts < maxAttempts) {
            try {
                // The input is always null; the overloads below ignore it.
                output = failableAction.apply(null);
            } catch (StaleElementReferenceException e) {
                attempts++;
                if (attempts == maxAttempts) {
                    throw e;
                }
                continue;
            }
            break;
        }
        return output;
    }

    public static <I> void retryOnFailure(Consumer<I> failableAction) {
        // Adapts the consumer to the function form, passing it null and returning null, so it
        // follows the same retry rules.
        retryOnFailure(i -> {
            failableAction.accept(null);
            return null;
        });
    }

    public static <O> O retryOnFailure(Supplier<O> failableAction) {
        // Adapts the supplier to the function form, so it follows the same retry count and
        // exception rule.
        return retryOnFailure(s -> {
            return failableAction.get();
        });
    }

    public static void retryOnFailure(Runnable failableAction) {
        // Adapts the runnable to the function form and returns null after it runs.
        retryOnFailure(s -> {
            failableAction.run();
            return null;
        });
    }


    /**
     * Looks up an element without waiting the full implicit timeout and returns empty when the
     * element is absent.
     */
    public static Optional<WebElement> failFastFindElement(WebDriver driver, By locator) {
        return failFastFindElement(driver, locator, null);
    }

    public static Optional<WebElement> failFastFindElement(WebDriver driver, By locator, By optionalLocator) {
        return failFastFindElement(driver, () -> {
            // With an optional locator, the result is that locator's match inside the first match
            // of the main locator.
            if (optionalLocator != null) {
                return driver
                        .findElement(locator)
                        .findElement(optionalLocator);
            }
            return driver.findElement(locator);
        });
    }

    public static Optional<WebElement> failFastFindElement(WebDriver driver, WebElement parentElement, By locator) {
        return failFastFindElement(driver, parentElement, locator, null);
    }

    public static Optional<WebElement> failFastFindElement(WebDriver driver, WebElement parentElement, By locator, By optionalLocator) {
        return failFastFindElement(driver, () -> {
            if (optionalLocator != null) {
                return parentElement
                        .findElement(locator)
                        .findElement(optionalLocator);
            }
            return parentElement.findElement(locator);
        });
    }

    private static Optional<WebElement> failFastFindElement(WebDriver driver, Supplier<WebElement> supplier) {
        // The short wait makes a missing element fail after about half a second instead of the
        // full implicit timeout.
        log.debug("Reducing implicit driver timeout to 500 ms");
        driver
                .manage()
                .timeouts()
                .implicitlyWait(500, TimeUnit.MILLISECONDS);
        WebElement element = null;
        try {
            element = supplier.get();
        } catch (Throwable ignored) {
            // any failure means the element is treated as absent
        } finally {
            // Restores the configured setting rather than the timeout that was active before the
            // call, and does so even when the lookup throws.
            int timeout = IntegrationTestSettings.access().implicitWaitTimeoutInSeconds();
            log.debug("Restoring implicit driver timeout to its initial value of {} seconds", timeout);
            driver
                    .manage()
                    .timeouts()
                    .implicitlyWait(timeout, TimeUnit.SECONDS);
        }
        return Optional.ofNullable(element);
    }

    public static WebDriverWait newWebDriverWait(WebDriver driver) {
        // Waits created here use the explicit timeout from settings, in seconds.
        return new WebDriverWait(driver, IntegrationTestSettings.access().explicitWaitTimeoutInSeconds());
    }

}
