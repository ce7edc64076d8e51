/* Stand-in for the host platform (kd.bos API): the type of a form's main entity. */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;

public class MainEntityType extends EntityType {

    public MainEntityType(String number) {
        super(number);
    }

    /** Every entry of the entity, nested ones included, by entry name. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> entities = new LinkedHashMap<>();
        collect(this, entities);
        return entities;
    }

    private static void collect(EntityType parent, Map<String, EntityType> entities) {
        for (EntityType entry : parent.getFields().values()) {
            entities.put(entry.getName(), entry);
            collect(entry, entities);
        }
    }

    /** The app that owns the entity: its number up to the first "_", as in bid_project. */
    public String getAppId() {
        return StringUtils.substringBefore(getName(), "_");
    }
}
