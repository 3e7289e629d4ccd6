/*
 * Compile stand-in for the CMS's icon font enum (outside code, not fetched): only the icons and the member
 * that the library's page objects call. Each icon is a character of the Unicode private-use area, which is
 * how the admin UI stand-in draws the button glyphs too.
 */
package info.magnolia.icons;

public enum MagnoliaIcons {
    ARROW2_N('\ue600'),
    ARROW2_S('\ue601'),
    TRASH('\ue602');

    private final char codepoint;

    MagnoliaIcons(char codepoint) {
        this.codepoint = codepoint;
    }

    public char getCodepoint() {
        return codepoint;
    }
}
