/*
 * Compile stand-in for the CMS's REST property bean (outside code, not fetched): the JSON shape
 * {name, type, multiple, values} that the nodes and properties endpoints answer with.
 */
package info.magnolia.rest.service.node.v1;

import java.util.ArrayList;
import java.util.List;

public class RepositoryProperty {

    private String name;
    private String type;
    private boolean multiple;
    private List<String> values = new ArrayList<>();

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

    public boolean isMultiple() {
        return multiple;
    }

    public void setMultiple(boolean multiple) {
        this.multiple = multiple;
    }

    public List<String> getValues() {
        return values;
    }

    public void setValues(List<String> values) {
        this.values = values;
    }
}
