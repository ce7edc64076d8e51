/* Stand-in for the host platform (kd.bos API): loads bills and base data from the stand-in store. */
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    /** The host's part: a new object of the entity, typed by its metadata where the project ships it. */
    public static DynamicObject newDynamicObject(String entity) {
        try {
            return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        } catch (KDBizException e) {
            return new DynamicObject(new MainEntityType(entity));
        }
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return loadSingle(entity, "id", new QFilter[] {new QFilter("id", "=", pk)});
    }

    public static DynamicObject loadSingle(String entity, String selectProperties, QFilter[] filters) {
        List<DynamicObject> rows = DataStore.select(entity, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters) {
        return DataStore.select(entity, filters).toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity, String selectProperties) {
        return loadSingle(pk, entity);
    }
}
