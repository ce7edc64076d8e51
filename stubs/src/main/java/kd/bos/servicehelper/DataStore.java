/* Stand-in for the host platform (kd.bos API): the platform's database, one in-memory table per entity number. */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class DataStore {

    private static final Map<String, Map<Long, DynamicObject>> TABLES = new HashMap<>();

    private static long lastId;

    /** The host's part: empties every table. */
    public static void clear() {
        TABLES.clear();
    }

    /** Copies of the rows of the entity that meet every filter; a null filter is skipped. */
    public static List<DynamicObject> select(String entity, QFilter[] filters) {
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject row : TABLES.getOrDefault(entity, new HashMap<>()).values()) {
            boolean matches = true;
            for (QFilter filter : filters == null ? new QFilter[0] : filters) {
                matches = matches && (filter == null || filter.test(row));
            }
            if (matches) {
                rows.add(row.copy());
            }
        }
        return rows;
    }

    /** Keeps a copy in the entity's table, after giving a new id to the object and each entry row whose id is 0. */
    public static void save(DynamicObject dataEntity) {
        assignIds(dataEntity);
        TABLES.computeIfAbsent(dataEntity.getDataEntityType().getName(), entity -> new LinkedHashMap<>())
                .put(dataEntity.getLong("id"), dataEntity.copy());
    }

    private static void assignIds(DynamicObject dataEntity) {
        long id = dataEntity.getLong("id");
        if (id == 0) {
            id = ++lastId;
        }
        lastId = Math.max(lastId, id);
        dataEntity.set("id", id);
        for (String name : new ArrayList<>(dataEntity.getDataEntityType().getFields().keySet())) {
            dataEntity.getDynamicObjectCollection(name).forEach(DataStore::assignIds);
        }
    }
}
