/*
 * Maps each page publication state to the CSS class of its status icon, built by prefixing the
 * stored color name.
 */
package info.magnolia.test.selenium;

/**
 * Activation status of a page status bar.
 */
public enum ActivationStatus {
    PUBLISHED("green"),
    UNPUBLISHED("red"),
    MODIFIED("orange");

    private final String iconStatus;

    ActivationStatus(String iconStatus) {
        this.iconStatus = iconStatus;
    }

    public String getIconStatus() {
        return "icon-status-" + iconStatus;
    }
}
