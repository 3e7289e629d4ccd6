/*
 * Part of the CMS stand-in server (a plain stand-in for the CMS, not the real program): the in-memory
 * content of one instance. Workspaces are created on first use and hold nodes with a name, a type, an
 * identifier, ordered properties and ordered children (same-name siblings allowed). Also the JSON form of
 * the REST API and the import of JCR system view XML and of YAML.
 */
package standin;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.yaml.snakeyaml.Yaml;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

class Content {

    private static final String SV = "http://www.jcp.org/jcr/sv/1.0";

    private final Map<String, Node> workspaces = new LinkedHashMap<>();
    /**
     * A counter that only grows takes the place of the CMS's modification and activation dates;
     * only the order of its values matters, and it restarts at zero with every server start.
     */
    private long clock;

    /**
     * Marks the node and its ancestors as changed now.
     */
    void touch(Node node) {
        clock++;
        for (Node n = node; n != null; n = n.parent) {
            n.modified = clock;
        }
    }

    void markPublished(Node node, boolean published) {
        node.published = published ? ++clock : 0;
    }

    Node root(String workspace) {
        return workspaces.computeIfAbsent(workspace, ws -> new Node("", "rep:root", null));
    }

    /**
     * The first node at the path; repeated slashes count as one.
     */
    Optional<Node> node(String workspace, String path) {
        Node node = root(workspace);
        for (String name : segments(path)) {
            node = node.child(name);
            if (node == null) {
                return Optional.empty();
            }
        }
        return Optional.of(node);
    }

    static List<String> segments(String path) {
        return Stream.of(path.split("/")).filter(s -> !s.isEmpty()).collect(Collectors.toList());
    }

    static String parentPath(String path) {
        List<String> segments = segments(path);
        return "/" + String.join("/", segments.subList(0, Math.max(0, segments.size() - 1)));
    }

    static String lastSegment(String path) {
        List<String> segments = segments(path);
        return segments.isEmpty() ? "" : segments.get(segments.size() - 1);
    }

    static final class Property {
        final String name;
        final String type;
        final boolean multiple;
        final List<Object> values;

        Property(String name, String type, boolean multiple, List<Object> values) {
            this.name = name;
            this.type = type;
            this.multiple = multiple;
            this.values = values;
        }

        String string() {
            return values.isEmpty() ? null : values.get(0) instanceof byte[] ? null : (String) values.get(0);
        }

        JsonObject toJson() {
            JsonObject json = new JsonObject();
            json.addProperty("name", name);
            json.addProperty("type", type);
            json.addProperty("multiple", multiple);
            JsonArray array = new JsonArray();
            values.forEach(v -> array.add(v instanceof byte[] ? Base64.getEncoder().encodeToString((byte[]) v) : (String) v));
            json.add("values", array);
            return json;
        }

        static Property fromJson(JsonObject json) {
            List<Object> values = new ArrayList<>();
            json.getAsJsonArray("values").forEach(v -> values.add(v.getAsString()));
            boolean multiple = json.has("multiple") && json.get("multiple").getAsBoolean();
            return new Property(json.get("name").getAsString(), json.has("type") ? json.get("type").getAsString() : "String", multiple, values);
        }
    }

    static final class Node {
        String name;
        String type;
        String identifier = UUID.randomUUID().toString();
        Node parent;
        long modified;
        long published;
        final Map<String, Property> properties = new LinkedHashMap<>();
        final List<Node> children = new ArrayList<>();

        Node(String name, String type, Node parent) {
            this.name = name;
            this.type = type;
            this.parent = parent;
        }

        Node child(String name) {
            return children.stream().filter(c -> c.name.equals(name)).findFirst().orElse(null);
        }

        /**
         * Any name and any type string are accepted, where a JCR repository refuses a primary type
         * that is not registered.
         */
        Node addChild(String name, String type) {
            Node child = new Node(name, type, this);
            children.add(child);
            return child;
        }

        String path() {
            return parent == null ? "/" : (parent.parent == null ? "" : parent.path()) + "/" + name;
        }

        String string(String property) {
            Property p = properties.get(property);
            return p == null ? null : p.string();
        }

        void set(String name, String type, String... values) {
            properties.put(name, new Property(name, type, false, new ArrayList<>(List.of(values))));
        }

        void remove() {
            parent.children.remove(this);
        }

        Stream<Node> descendants() {
            return Stream.concat(Stream.of(this), children.stream().flatMap(Node::descendants));
        }

        JsonObject toJson(int depth) {
            JsonObject json = new JsonObject();
            json.addProperty("name", name);
            json.addProperty("type", type);
            json.addProperty("path", path());
            json.addProperty("identifier", identifier);
            JsonArray props = new JsonArray();
            properties.values().forEach(p -> props.add(p.toJson()));
            json.add("properties", props);
            JsonArray nodes = new JsonArray();
            if (depth > 0) {
                children.forEach(c -> nodes.add(c.toJson(depth - 1)));
            }
            json.add("nodes", nodes);
            return json;
        }

        /**
         * Adds the node the JSON describes, with its properties and child nodes, as a child of this one.
         */
        Node addFromJson(JsonObject json) {
            Node child = addChild(json.get("name").getAsString(), json.has("type") ? json.get("type").getAsString() : "mgnl:contentNode");
            child.setFromJson(json);
            if (json.has("nodes")) {
                json.getAsJsonArray("nodes").forEach(n -> child.addFromJson(n.getAsJsonObject()));
            }
            return child;
        }

        void setFromJson(JsonObject json) {
            if (json.has("properties")) {
                for (JsonElement p : json.getAsJsonArray("properties")) {
                    Property property = Property.fromJson(p.getAsJsonObject());
                    properties.put(property.name, property);
                }
            }
        }
    }

    /**
     * Imports the input under the node at the path; a node of the same identifier is replaced.
     */
    int importContent(String workspace, String path, String format, byte[] input) throws Exception {
        Node parent = node(workspace, path).orElseThrow(() -> new IllegalArgumentException("No node at " + workspace + ":" + path));
        List<Node> imported = new ArrayList<>();
        switch (format.toUpperCase()) {
            case "XML":
                Element root = parseXml(input);
                imported.add(importSystemView(parent, root));
                break;
            case "YAML":
                Object yaml = new Yaml().load(new ByteArrayInputStream(input));
                if (!(yaml instanceof Map)) {
                    throw new IllegalArgumentException("YAML input is no map of nodes");
                }
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) yaml).entrySet()) {
                    imported.add(importYaml(parent, String.valueOf(entry.getKey()), (Map<?, ?>) entry.getValue()));
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown import format " + format);
        }
        Set<Node> fresh = imported.stream().flatMap(Node::descendants).collect(Collectors.toSet());
        Set<String> identifiers = fresh.stream().map(n -> n.identifier).collect(Collectors.toSet());
        root(workspace).descendants()
                .filter(n -> !fresh.contains(n) && identifiers.contains(n.identifier))
                .collect(Collectors.toList())
                .forEach(Node::remove);
        return fresh.size();
    }

    private static Element parseXml(byte[] input) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setExpandEntityReferences(false);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Element root = factory.newDocumentBuilder().parse(new ByteArrayInputStream(input)).getDocumentElement();
        if (!"node".equals(root.getLocalName()) || !SV.equals(root.getNamespaceURI())) {
            throw new IllegalArgumentException("XML input is no system view: root is " + root.getNodeName());
        }
        return root;
    }

    private static Node importSystemView(Node parent, Element element) {
        // Only jcr:primaryType and jcr:uuid get special handling, so jcr:mixinTypes ends up as an
        // ordinary property instead of being applied as mixins, as a JCR import would do.
        Node node = parent.addChild(element.getAttributeNS(SV, "name"), "nt:unstructured");
        for (org.w3c.dom.Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!(n instanceof Element) || !SV.equals(n.getNamespaceURI())) {
                continue;
            }
            Element child = (Element) n;
            if ("node".equals(child.getLocalName())) {
                importSystemView(node, child);
            } else if ("property".equals(child.getLocalName())) {
                String name = child.getAttributeNS(SV, "name");
                String type = child.getAttributeNS(SV, "type");
                List<Object> values = new ArrayList<>();
                for (org.w3c.dom.Node v = child.getFirstChild(); v != null; v = v.getNextSibling()) {
                    if (v instanceof Element && "value".equals(v.getLocalName())) {
                        String text = v.getTextContent();
                        values.add("Binary".equals(type) ? Base64.getMimeDecoder().decode(text.trim()) : text);
                    }
                }
                if ("jcr:primaryType".equals(name)) {
                    node.type = (String) values.get(0);
                } else if ("jcr:uuid".equals(name)) {
                    node.identifier = (String) values.get(0);
                } else {
                    node.properties.put(name, new Property(name, type, "true".equals(child.getAttributeNS(SV, "multiple")) || values.size() > 1, values));
                }
            }
        }
        return node;
    }

    private static Node importYaml(Node parent, String name, Map<?, ?> map) {
        Object type = map == null ? null : map.get("jcr:primaryType");
        Node node = parent.addChild(name, type == null ? "mgnl:contentNode" : type.toString());
        if (map == null) {
            return node;
        }
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            String key = String.valueOf(entry.getKey());
            Object value = entry.getValue();
            if (value instanceof Map) {
                importYaml(node, key, (Map<?, ?>) value);
            } else if (!"jcr:primaryType".equals(key)) {
                boolean multiple = value instanceof List;
                List<?> values = multiple ? (List<?>) value : List.of(value == null ? "" : value);
                node.properties.put(key, new Property(key, yamlType(values.isEmpty() ? "" : values.get(0)), multiple,
                        values.stream().map(String::valueOf).collect(Collectors.toList())));
            }
        }
        return node;
    }

    private static String yamlType(Object value) {
        if (value instanceof Boolean) {
            return "Boolean";
        } else if (value instanceof Integer || value instanceof Long) {
            return "Long";
        } else if (value instanceof Double) {
            return "Double";
        }
        return value instanceof Date ? "Date" : "String";
    }
}
