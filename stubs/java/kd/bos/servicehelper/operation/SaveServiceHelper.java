// Stand-in for the platform's save service: inserts or replaces records in the host store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.bos.host.Records;

public final class SaveServiceHelper {
    private SaveServiceHelper() {
    }

    public static Object[] save(DynamicObject[] objects) {
        Object[] result = new Object[objects.length];
        for (int i = 0; i < objects.length; i++) {
            DataStore.get().put(objects[i].getDataEntityType().getName(), Records.toRecord(objects[i]));
            result[i] = objects[i];
        }
        return result;
    }

    public static void update(DynamicObject object) {
        save(new DynamicObject[]{object});
    }
}
