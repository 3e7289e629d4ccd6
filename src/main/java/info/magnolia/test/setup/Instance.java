package info.magnolia.test.setup;

import org.apache.commons.lang3.StringUtils;

/**
 * The CMS instances a test talks to directly.
 */
public enum Instance {
    DIRECT_AUTHOR {
        @Override
        public String getWebappPath() {
            return IntegrationTestSettings.access().authorContextPath();
        }
    },
    DIRECT_PUBLIC {
        @Override
        public String getWebappPath() {
            return IntegrationTestSettings.access().publicContextPath();
        }
    };

    public abstract String getWebappPath();

    /**
     * Joins the host URL, the webapp path and the given path with single slashes.
     */
    public String getURL(String path) {
        String contextRoot = StringUtils.removeEnd(IntegrationTestSettings.access().magnoliaHostUrl(), "/");
        return contextRoot + "/" + getWebappPath() + "/" + StringUtils.stripStart(path, "/");
    }
}
