/*
 * CMS stand-in server: a plain stand-in for the CMS's author and public instances (not the real program),
 * serving what the library's jobs use over HTTP: the nodes, properties, test-command and registry REST
 * endpoints (basic auth superuser/superuser), website pages rendered from content and dam binaries.
 * Each instance keeps its own content in memory. Run: java standin.CmsStandIn [port], default 8080.
 */
package standin;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import standin.Content.Node;
import standin.Content.Property;

public class CmsStandIn {

    static final String AUTHOR = "magnoliaAuthor";
    static final String PUBLIC = "magnoliaPublic";
    /**
     * This one fixed user is the only account: any other Authorization header gets 401, and there
     * are no roles or permissions as in the CMS.
     */
    private static final String CREDENTIALS = "Basic " + Base64.getEncoder().encodeToString("superuser:superuser".getBytes(StandardCharsets.UTF_8));

    final Map<String, Content> instances = new LinkedHashMap<>();
    private final AdminUi adminUi = new AdminUi(this);

    CmsStandIn(int port) {
        instances.put(AUTHOR, new Content());
        instances.put(PUBLIC, new Content());
        Node receivers = instances.get(AUTHOR).root("config");
        for (String name : List.of("modules", "publishing-core", "config", "receivers")) {
            receivers = receivers.addChild(name, "mgnl:content");
        }
        Node receiver = receivers.addChild("magnoliaPublic8080", "mgnl:contentNode");
        receiver.set("enabled", "String", "true");
        receiver.set("url", "String", "http://localhost:" + port + "/" + PUBLIC);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        CmsStandIn standIn = new CmsStandIn(port);
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", standIn::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("CMS stand-in listening on port " + port);
    }

    static final class Request {
        final HttpExchange exchange;
        final String instance;
        final Content content;
        final String path;
        final Map<String, List<String>> query = new LinkedHashMap<>();

        Request(HttpExchange exchange, String instance, Content content, String path) {
            this.exchange = exchange;
            this.instance = instance;
            this.content = content;
            this.path = path;
            String raw = exchange.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.computeIfAbsent(decode(kv[0]), k -> new ArrayList<>()).add(kv.length > 1 ? decode(kv[1]) : "");
            }
        }

        String method() {
            return exchange.getRequestMethod();
        }

        String param(String name, String otherwise) {
            List<String> values = query.get(name);
            return values == null ? otherwise : values.get(0);
        }

        boolean authenticated() {
            return CREDENTIALS.equals(exchange.getRequestHeaders().getFirst("Authorization"));
        }

        String body() throws IOException {
            return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        }

        private static String decode(String s) {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            List<String> segments = Content.segments(path);
            Content content = segments.isEmpty() ? null : instances.get(segments.get(0));
            if (content == null) {
                send(exchange, 404, "text/html", errorPage(path));
                return;
            }
            Request request = new Request(exchange, segments.get(0), content, path.substring(path.indexOf(segments.get(0)) + segments.get(0).length()));
            synchronized (content) {
                route(request);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    void route(Request request) throws Exception {
        String path = request.path;
        if (path.startsWith("/.rest/")) {
            if (!request.authenticated()) {
                request.exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"CMS stand-in\"");
                send(request.exchange, 401, "text/plain", "Authentication required");
            } else if (path.startsWith("/.rest/nodes/v1/")) {
                nodes(request, path.substring("/.rest/nodes/v1/".length()));
            } else if (path.startsWith("/.rest/properties/v1/")) {
                properties(request, path.substring("/.rest/properties/v1/".length()));
            } else if (path.startsWith("/.rest/testcommands/v1/")) {
                command(request, Content.segments(path.substring("/.rest/testcommands/v1/".length())));
            } else if (path.equals("/.rest/registry/v1/definitionProviders")) {
                JsonArray providers = new JsonArray();
                request.content.root("resources").children.forEach(module -> providers.add("/" + module.name));
                sendJson(request.exchange, providers);
            } else {
                send(request.exchange, 404, "text/plain", "No such endpoint " + path);
            }
        } else if (path.startsWith("/.magnolia/")) {
            adminUi.route(request, path.substring("/.magnolia".length()));
        } else if (path.startsWith("/dam/")) {
            dam(request, path.substring("/dam".length()));
        } else if (path.endsWith(".html")) {
            Optional<Node> page = request.content.node("website", path.substring(0, path.length() - ".html".length()));
            if (page.isPresent()) {
                send(request.exchange, 200, "text/html", Pages.render(page.get(), request.param("editMode", null) == null ? null : "/" + request.instance));
            } else {
                send(request.exchange, 404, "text/html", errorPage(path));
            }
        } else {
            send(request.exchange, 404, "text/html", errorPage(path));
        }
    }

    private void nodes(Request request, String workspaceAndPath) throws IOException {
        String workspace = workspaceAndPath.split("/", 2)[0];
        String path = workspaceAndPath.substring(workspace.length());
        Optional<Node> node = request.content.node(workspace, path);
        if (node.isEmpty()) {
            send(request.exchange, 404, "text/plain", "No node at " + workspace + ":" + path);
            return;
        }
        if (!"GET".equals(request.method())) {
            request.content.touch(node.get());
        }
        switch (request.method()) {
            case "GET":
                sendJson(request.exchange, node.get().toJson(Integer.parseInt(request.param("depth", "0"))));
                break;
            case "PUT":
                node.get().addFromJson(JsonParser.parseString(request.body()).getAsJsonObject());
                send(request.exchange, 200, "text/plain", "");
                break;
            case "POST":
                node.get().setFromJson(JsonParser.parseString(request.body()).getAsJsonObject());
                send(request.exchange, 200, "text/plain", "");
                break;
            case "DELETE":
                node.get().remove();
                send(request.exchange, 200, "text/plain", "");
                break;
            default:
                send(request.exchange, 405, "text/plain", request.method());
        }
    }

    private void properties(Request request, String workspaceAndPath) throws IOException {
        String workspace = workspaceAndPath.split("/", 2)[0];
        String path = workspaceAndPath.substring(workspace.length());
        Optional<Node> holder = request.content.node(workspace, Content.parentPath(path));
        String name = Content.lastSegment(path);
        if ("PUT".equals(request.method()) || "POST".equals(request.method())) {
            // PUT names the node; POST names the node or the property itself
            Optional<Node> atPath = request.content.node(workspace, path);
            if (atPath.isPresent() || "PUT".equals(request.method())) {
                holder = atPath;
                name = request.param("name", null);
            }
            if (holder.isEmpty() || name == null) {
                send(request.exchange, 404, "text/plain", "No node for property at " + workspace + ":" + path);
                return;
            }
            request.content.touch(holder.get());
            List<Object> values = new ArrayList<>(request.query.getOrDefault("value", List.of()));
            // Values are stored as the raw query strings under whatever type is named, with no
            // check that they fit it, whereas a JCR repository converts each value to the property
            // type and rejects one that does not parse.
            holder.get().properties.put(name, new Property(name, request.param("type", "String"), Boolean.parseBoolean(request.param("multiple", "false")), values));
            send(request.exchange, 200, "text/plain", "");
            return;
        }
        Property property = holder.map(n -> n.properties.get(Content.lastSegment(path))).orElse(null);
        if (property == null) {
            send(request.exchange, 404, "text/plain", "No property at " + workspace + ":" + path);
        } else if ("DELETE".equals(request.method())) {
            request.content.touch(holder.get());
            holder.get().properties.remove(property.name);
            send(request.exchange, 200, "text/plain", "");
        } else {
            sendJson(request.exchange, property.toJson());
        }
    }

    private void command(Request request, List<String> catalogAndCommand) throws IOException {
        String command = catalogAndCommand.isEmpty() ? "" : catalogAndCommand.get(catalogAndCommand.size() - 1);
        if (!"import".equals(command) || !"POST".equals(request.method())) {
            send(request.exchange, 404, "text/plain", "Unknown command " + String.join("/", catalogAndCommand));
            return;
        }
        try {
            JsonObject body = JsonParser.parseString(request.body()).getAsJsonObject();
            Map<String, String> args = body.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> first(e.getValue())));
            int count = request.content.importContent(args.get("repository"), args.get("path"), args.get("format"), Base64.getDecoder().decode(args.get("input")));
            JsonObject result = new JsonObject();
            result.addProperty("result", "imported " + count + " nodes from " + args.get("fileName") + " into " + args.get("repository") + ":" + args.get("path"));
            sendJson(request.exchange, result);
        } catch (Exception e) {
            send(request.exchange, 400, "text/plain", "Import failed: " + e);
        }
    }

    private static String first(JsonElement value) {
        JsonElement element = value.isJsonArray() ? value.getAsJsonArray().get(0) : value;
        return element.getAsString();
    }

    private void dam(Request request, String path) throws IOException {
        if (AUTHOR.equals(request.instance) && !request.authenticated()) {
            request.exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"CMS stand-in\"");
            send(request.exchange, 401, "text/plain", "Authentication required");
            return;
        }
        Optional<Node> asset = request.content.node("dam", path);
        Node holder = asset.map(n -> n.properties.containsKey("jcr:data") ? n : n.child("jcr:content")).orElse(null);
        Property data = holder == null ? null : holder.properties.get("jcr:data");
        if (data == null || !(data.values.get(0) instanceof byte[])) {
            send(request.exchange, 404, "text/html", errorPage(path));
            return;
        }
        String mimeType = Optional.ofNullable(holder.string("jcr:mimeType")).orElse("application/octet-stream");
        send(request.exchange, 200, mimeType, (byte[]) data.values.get(0));
    }

    static String errorPage(String path) {
        return "<!DOCTYPE html><html><head><title>404 Not Found</title></head><body><div class=\"error-page\">"
                + "<h1>Page not found</h1><p>" + Pages.escape(path) + "</p></div></body></html>";
    }

    static void sendJson(HttpExchange exchange, JsonElement json) throws IOException {
        send(exchange, 200, "application/json", json.toString());
    }

    static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        send(exchange, status, contentType + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
    }
}
