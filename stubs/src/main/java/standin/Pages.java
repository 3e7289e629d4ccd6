/*
 * Part of the CMS stand-in server (a plain stand-in for the CMS, not the real program): renders a website
 * page from its content: the title, then its areas and components in order with their String properties
 * as text. In edit mode (the page editor's frame) each area and component has its editor bar, and the
 * page template's optional area "footer", while not created, shows a bar with an add button.
 */
package standin;

import standin.Content.Node;
import standin.Content.Property;

final class Pages {

    private Pages() {
    }

    /**
     * @param editModeContext the instance's context path in edit mode, else null
     */
    static String render(Node page, String editModeContext) {
        boolean editMode = editModeContext != null;
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>")
                .append(escape(title(page)))
                .append("</title></head><body")
                .append(editMode ? " class=\"edit-mode\" data-path=\"" + escape(page.path()) + "\">" : ">");
        page.children.forEach(child -> renderPart(child, html, editMode));
        if (editMode && page.child(OPTIONAL_AREA) == null) {
            html.append("<div class=\"area\">").append(editorBar("area optional", OPTIONAL_AREA, "icon-add")).append("</div>");
        }
        if (editMode) {
            html.append("<script src=\"").append(escape(editModeContext)).append("/.magnolia/admincentral/ui.js\"></script>");
        }
        return html.append("</body></html>").toString();
    }

    static String title(Node page) {
        String title = page.string("title");
        return title == null || title.isEmpty() ? page.name : title;
    }

    private static final String OPTIONAL_AREA = "footer";

    private static String editorBar(String kind, String label, String... buttons) {
        StringBuilder bar = new StringBuilder("<div class=\"mgnlEditorBar ").append(kind).append("\"><div class=\"mgnlEditorBarLabel\">")
                .append(escape(label)).append("</div><div class=\"mgnlEditorBarButtons\">");
        for (String button : buttons) {
            bar.append("<div class=\"editorIcon ").append(button).append("\"></div>");
        }
        return bar.append("</div></div>").toString();
    }

    private static void renderPart(Node node, StringBuilder html, boolean editMode) {
        String kind = "mgnl:area".equals(node.type) ? "area" : "mgnl:component".equals(node.type) ? "component" : null;
        if (kind == null) {
            return;
        }
        html.append("<div class=\"").append(kind).append("\" data-path=\"").append(escape(node.path())).append("\">");
        if (editMode) {
            html.append("area".equals(kind) ? editorBar(kind, node.name) : editorBar(kind, node.name, "icon-edit", "icon-move"));
            html.append("<div class=\"").append(kind).append("-content\">");
        }
        for (Property property : node.properties.values()) {
            if ("String".equals(property.type) && !property.name.contains(":")) {
                property.values.forEach(v -> html.append("<p>").append(escape(String.valueOf(v))).append("</p>"));
            }
        }
        node.children.forEach(child -> renderPart(child, html, editMode));
        html.append(editMode ? "</div></div>" : "</div>");
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }
}
