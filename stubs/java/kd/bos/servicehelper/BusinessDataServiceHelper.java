// Stand-in for the platform's object load service: full objects from the host store.
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.DataStore;
import kd.bos.host.Metadata;
import kd.bos.host.QueryEngine;
import kd.bos.host.Records;
import kd.bos.orm.query.QFilter;

public final class BusinessDataServiceHelper {
    private BusinessDataServiceHelper() {
    }

    public static DynamicObject[] load(String entity, String selector, QFilter[] filters) {
        return load(entity, filters, null, 0);
    }

    /** Full objects matching the filters, sorted and cut to top when asked (selector ignored). */
    public static DynamicObject[] load(String entity, QFilter[] filters, String orderBy, int top) {
        DynamicObjectType type = Metadata.entity(entity);
        List<QueryEngine.Context> matches = QueryEngine.match(entity, filters, orderBy, top);
        DynamicObject[] objects = new DynamicObject[matches.size()];
        for (int i = 0; i < objects.length; i++) {
            objects[i] = Records.toObject(type, QueryEngine.record(matches.get(i)));
        }
        return objects;
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return DataStore.get().loadReference(entity, pk);
    }

    public static DynamicObject loadSingle(String entity, String selector, QFilter[] filters) {
        DynamicObject[] objects = load(entity, filters, null, 1);
        return objects.length == 0 ? null : objects[0];
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject newDynamicObject(String entity) {
        return Records.newObject(Metadata.entity(entity));
    }

    /** Resolves the references of objects built outside a load (as conversion results). */
    public static void loadRefence(Object[] objects, DynamicObjectType type) {
        for (Object object : objects) {
            Records.resolveReferences((DynamicObject) object);
        }
    }
}
