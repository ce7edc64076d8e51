package kd.scm.bid;

import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.OperationService;
import kd.bos.lang.Lang;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DataStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Seeds the stand-in store and runs operations the way the host does. */
public final class Seed {

    public static final long USER = 7001L;

    public static void reset() {
        DataStore.clear();
        RequestContext.set(USER, Lang.zh_CN);
    }

    /** A new object of the entity with the given property/value pairs. */
    public static DynamicObject obj(String entity, Object... pairs) {
        return fill(BusinessDataServiceHelper.newDynamicObject(entity), pairs);
    }

    /** A new row of the parent's entry with the given property/value pairs. */
    public static DynamicObject row(DynamicObject parent, String entry, Object... pairs) {
        return fill(parent.getDynamicObjectCollection(entry).addNew(), pairs);
    }

    /** A saved object of the entity, as the store holds it. */
    public static DynamicObject stored(String entity, Object... pairs) {
        return save(obj(entity, pairs));
    }

    public static DynamicObject save(DynamicObject dataEntity) {
        SaveServiceHelper.save(new DynamicObject[] {dataEntity});
        return dataEntity;
    }

    public static DynamicObject load(DynamicObject dataEntity) {
        return BusinessDataServiceHelper.loadSingle(dataEntity.getPkValue(), dataEntity.getDataEntityType().getName());
    }

    public static List<String> run(AbstractOperationServicePlugIn plugIn, String entity, String operation,
                                   DynamicObject... dataEntities) {
        return OperationService.execute(plugIn, entity, operation, dataEntities);
    }

    public static Date days(int days) {
        return new Date(System.currentTimeMillis() + days * 86400000L);
    }

    private static DynamicObject fill(DynamicObject dataEntity, Object... pairs) {
        for (int i = 0; i < pairs.length; i += 2) {
            dataEntity.set((String) pairs[i], pairs[i + 1]);
        }
        return dataEntity;
    }
}
