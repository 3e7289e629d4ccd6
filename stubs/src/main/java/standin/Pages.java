/*
 * Part of the CMS stand-in server (a plain stand-in for the CMS, not the real program): renders a website
 * page from its content: the title, then its areas and components in order with their String properties
 * as text.
 */
package standin;

import standin.Content.Node;
import standin.Content.Property;

final class Pages {

    private Pages() {
    }

    static String render(Node page, boolean editMode) {
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>")
                .append(escape(title(page)))
                .append("</title></head><body>");
        page.children.forEach(child -> renderPart(child, html));
        return html.append("</body></html>").toString();
    }

    static String title(Node page) {
        String title = page.string("title");
        return title == null || title.isEmpty() ? page.name : title;
    }

    private static void renderPart(Node node, StringBuilder html) {
        String kind = "mgnl:area".equals(node.type) ? "area" : "mgnl:component".equals(node.type) ? "component" : null;
        if (kind == null) {
            return;
        }
        html.append("<div class=\"").append(kind).append("\">");
        for (Property property : node.properties.values()) {
            if ("String".equals(property.type) && !property.name.contains(":")) {
                property.values.forEach(v -> html.append("<p>").append(escape(String.valueOf(v))).append("</p>"));
            }
        }
        node.children.forEach(child -> renderPart(child, html));
        html.append("</div>");
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }
}
