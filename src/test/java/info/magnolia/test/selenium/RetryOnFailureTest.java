/*
 * Unit tests for Selenium.retryOnFailure with a supplier that throws
 * StaleElementReferenceException a set number of times. The shared counter records how many
 * attempts were made. The retry limit is taken from the "selenium.retry.attempts" property, which
 * is cleared after each test.
 */
package info.magnolia.test.selenium;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.openqa.selenium.StaleElementReferenceException;

class RetryOnFailureTest {

    private final AtomicInteger calls = new AtomicInteger();

    @AfterEach
    void clear() {
        System.clearProperty("selenium.retry.attempts");
    }

    /**
     * The supplier throws on each of the first `failures` calls and returns "done" after that. For
     * example, staleFor(1) fails on call 1 and succeeds on call 2.
     */
    private Supplier<String> staleFor(int failures) {
        return () -> {
            if (calls.incrementAndGet() <= failures) {
                throw new StaleElementReferenceException("stale");
            }
            return "done";
        };
    }

    @Test
    void staleElementIsRetriedUntilTheActionSucceeds() {
        // One stale failure followed by a success returns "done" after 2 calls.
        assertEquals("done", Selenium.retryOnFailure(staleFor(1)));
        assertEquals(2, calls.get());
    }

    @Test
    void retriesStopAtTheConfiguredAttempts() {
        // With 3 attempts and 5 planned failures, the third failure is rethrown and no fourth call
        // is made.
        System.setProperty("selenium.retry.attempts", "3");
        assertThrows(StaleElementReferenceException.class, () -> Selenium.retryOnFailure(staleFor(5)));
        assertEquals(3, calls.get());
    }
}
