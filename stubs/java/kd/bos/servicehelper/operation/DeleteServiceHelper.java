// Stand-in for the platform's delete service.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.DataStore;
import kd.bos.host.QueryEngine;
import kd.bos.orm.query.QFilter;

public final class DeleteServiceHelper {
    private DeleteServiceHelper() {
    }

    public static int delete(String entity, QFilter[] filters) {
        int count = 0;
        for (QueryEngine.Context match : QueryEngine.match(entity, filters, null, 0)) {
            if (DataStore.get().remove(entity, QueryEngine.record(match).get("id"))) {
                count++;
            }
        }
        return count;
    }

    public static int delete(DynamicObjectType type, Object[] pks) {
        int count = 0;
        for (Object pk : pks) {
            if (DataStore.get().remove(type.getName(), pk)) {
                count++;
            }
        }
        return count;
    }
}
