// Stand-in for the treasury base layer's data service, over the platform's load and save.
package kd.tmc.fbp.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.host.Records;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public final class TmcDataServiceHelper {
    private TmcDataServiceHelper() {
    }

    /** A copy with its entries, without the ids of the object and its rows. */
    public static DynamicObject clone(DynamicObject object) {
        return Records.copy(object);
    }

    public static boolean exists(Object pk, String entity) {
        return BusinessDataServiceHelper.loadSingle(pk, entity) != null;
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return QueryServiceHelper.exists(entity, filters);
    }

    public static DynamicObject[] load(Object[] pks, MainEntityType type) {
        List<DynamicObject> objects = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject object = BusinessDataServiceHelper.loadSingle(pk, type.getName());
            if (object != null) {
                objects.add(object);
            }
        }
        return objects.toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(String entity, String selector, QFilter[] filters) {
        return BusinessDataServiceHelper.load(entity, selector, filters);
    }

    /**
     * The selector is dropped here, so whole objects come back, whereas the platform loads only
     * the selected fields.
     */
    public static DynamicObject[] load(String entity, String selector, QFilter[] filters, String orderBy, int top) {
        return BusinessDataServiceHelper.load(entity, filters, orderBy, top);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return BusinessDataServiceHelper.loadSingle(pk, entity);
    }

    /**
     * The selector is ignored and the whole object is loaded, unlike the platform, which fills
     * only the selected fields.
     */
    public static DynamicObject loadSingle(Object pk, String entity, String selector) {
        return BusinessDataServiceHelper.loadSingle(pk, entity);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return BusinessDataServiceHelper.loadSingle(pk, entity);
    }

    public static Object[] save(DynamicObject[] objects) {
        return SaveServiceHelper.save(objects);
    }
}
