/*
 * Compile stand-in for the CMS's REST node bean (outside code, not fetched): the JSON shape
 * {name, type, path, identifier, properties, nodes} that the nodes endpoint answers with.
 */
package info.magnolia.rest.service.node.v1;

import java.util.ArrayList;
import java.util.List;

public class RepositoryNode {

    private String name;
    private String type;
    private String path;
    private String identifier;
    private List<RepositoryProperty> properties = new ArrayList<>();
    private List<RepositoryNode> nodes = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public List<RepositoryProperty> getProperties() {
        return properties;
    }

    public void setProperties(List<RepositoryProperty> properties) {
        this.properties = properties;
    }

    public List<RepositoryNode> getNodes() {
        return nodes;
    }

    public void setNodes(List<RepositoryNode> nodes) {
        this.nodes = nodes;
    }
}
