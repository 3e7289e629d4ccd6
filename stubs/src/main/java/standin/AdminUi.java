/*
 * Part of the CMS stand-in server (a plain stand-in for the CMS's admin UI, not the real program): serves
 * the admin UI shell and its script, the login and licence pages, the content the UI lists, and the actions
 * the UI runs (save a form, delete, publish, unpublish, add an optional area). The licence page refuses
 * every key.
 */
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Optional;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import standin.CmsStandIn.Request;
import standin.Content.Node;

class AdminUi {

    private static final String RECEIVER = "/modules/publishing-core/config/receivers/magnoliaPublic8080";

    private final CmsStandIn server;

    AdminUi(CmsStandIn server) {
        this.server = server;
    }

    void route(Request request, String path) throws Exception {
        switch (path) {
            case "/admincentral":
                CmsStandIn.send(request.exchange, 200, "text/html", resource("admincentral.html"));
                break;
            case "/admincentral/ui.js":
                CmsStandIn.send(request.exchange, 200, "application/javascript", resource("ui.js"));
                break;
            case "/login":
                CmsStandIn.send(request.exchange, 200, "text/html", resource("login.html"));
                break;
            case "/license":
                String key = request.param("magnolia_license_key", null);
                String refusal = key == null ? "" : "<p class=\"license-error\">The license key is not valid.</p>";
                CmsStandIn.send(request.exchange, 200, "text/html", resource("license.html").replace("<!--refusal-->", refusal));
                break;
            case "/admincentral/data":
                Optional<Node> node = request.content.node(request.param("workspace", "website"), request.param("path", "/"));
                if (node.isPresent()) {
                    CmsStandIn.sendJson(request.exchange, toJson(node.get(), Integer.parseInt(request.param("depth", "1"))));
                } else {
                    CmsStandIn.send(request.exchange, 404, "application/json", "{}");
                }
                break;
            case "/admincentral/action":
                JsonObject action = JsonParser.parseString(request.body()).getAsJsonObject();
                CmsStandIn.sendJson(request.exchange, act(request.content, action));
                break;
            default:
                CmsStandIn.send(request.exchange, 404, "text/html", CmsStandIn.errorPage(path));
        }
    }

    private static String resource(String name) throws IOException {
        try (InputStream in = AdminUi.class.getResourceAsStream(name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Status comes from the logical counter in Content rather than from the last-modified and
     * last-activated dates the CMS keeps, so MODIFIED only means a touch came after the last
     * publish.
     */
    static String status(Node node) {
        if (node.published == 0) {
            return "UNPUBLISHED";
        }
        return node.modified > node.published ? "MODIFIED" : "PUBLISHED";
    }

    private static JsonObject toJson(Node node, int depth) {
        JsonObject json = new JsonObject();
        json.addProperty("name", node.name);
        json.addProperty("path", node.path());
        json.addProperty("type", node.type);
        json.addProperty("title", Pages.title(node));
        json.addProperty("status", status(node));
        JsonObject properties = new JsonObject();
        node.properties.values().forEach(p -> {
            if (p.multiple) {
                properties.add(p.name, p.toJson().get("values"));
            } else {
                properties.addProperty(p.name, p.string());
            }
        });
        json.add("properties", properties);
        JsonArray children = new JsonArray();
        if (depth > 0) {
            node.children.stream().filter(c -> !c.name.startsWith("jcr:")).forEach(c -> children.add(toJson(c, depth - 1)));
        }
        json.add("children", children);
        return json;
    }

    private JsonObject act(Content content, JsonObject action) {
        String workspace = action.get("workspace").getAsString();
        String path = action.get("path").getAsString();
        JsonObject result = new JsonObject();
        Optional<Node> node = content.node(workspace, path);
        if (node.isEmpty()) {
            result.addProperty("error", "No node at " + workspace + ":" + path);
            return result;
        }
        switch (action.get("action").getAsString()) {
            case "save":
                // The form's properties and, from a content editor, its blocks as the "blocks" child, both in
                // the REST API's form.
                node.get().setFromJson(action);
                if (action.has("blocks")) {
                    Optional.ofNullable(node.get().child("blocks")).ifPresent(Node::remove);
                    node.get().addFromJson(action.getAsJsonObject("blocks"));
                }
                content.touch(node.get());
                result.addProperty("message", "Saved " + node.get().name);
                break;
            case "delete":
                node.get().remove();
                result.addProperty("message", "Deleted " + node.get().name);
                break;
            case "addArea":
                content.touch(node.get().addChild(action.get("name").getAsString(), "mgnl:area"));
                result.addProperty("message", "Added area " + action.get("name").getAsString());
                break;
            case "publish":
                publish(content, workspace, node.get(), result);
                break;
            case "unpublish":
                // Unpublishing likewise removes the node straight from the public instance's
                // in-memory content, with no receiver involved.
                Content target = server.instances.get(CmsStandIn.PUBLIC);
                synchronized (target) {
                    target.node(workspace, path).ifPresent(Node::remove);
                }
                content.markPublished(node.get(), false);
                result.addProperty("message", "Unpublished " + node.get().name);
                break;
            default:
                result.addProperty("error", "Unknown action " + action.get("action").getAsString());
        }
        return result;
    }

    /**
     * Copies the node to the public instance through the default receiver, when it is enabled.
     */
    private void publish(Content content, String workspace, Node node, JsonObject result) {
        // Only the receiver's enabled flag is read here and its url is ignored: instead of sending
        // the content over HTTP as the CMS does, the node is copied directly into the public
        // instance held in this same process, with missing ancestors created as mgnl:content
        // folders.
        boolean enabled = content.node("config", RECEIVER).map(r -> "true".equals(r.string("enabled"))).orElse(false);
        if (!enabled) {
            result.addProperty("error", "Publishing " + node.name + " failed: no receiver is enabled");
            return;
        }
        Content target = server.instances.get(CmsStandIn.PUBLIC);
        synchronized (target) {
            target.node(workspace, node.path()).ifPresent(Node::remove);
            Node parent = target.root(workspace);
            for (String name : Content.segments(Content.parentPath(node.path()))) {
                Node folder = parent;
                parent = Optional.ofNullable(parent.child(name)).orElseGet(() -> folder.addChild(name, "mgnl:content"));
            }
            copy(node, parent);
        }
        content.markPublished(node, true);
        result.addProperty("message", "Published " + node.name);
    }

    private static void copy(Node node, Node parent) {
        Node copy = parent.addChild(node.name, node.type);
        copy.identifier = node.identifier;
        copy.properties.putAll(node.properties);
        List.copyOf(node.children).forEach(child -> copy(child, copy));
    }
}
