/* Stand-in for the host platform (kd.bos API): an entity or entry type. */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

public class EntityType {

    private final String name;

    private final Map<String, EntityType> fields = new LinkedHashMap<>();

    public EntityType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** The entry fields of this entity by name; the shipped metadata describes no plain fields. */
    public Map<String, EntityType> getFields() {
        return fields;
    }
}
