// Stand-in for the platform's id service: ids from the host store's sequence.
package kd.bos.servicehelper;

import kd.bos.host.DataStore;

public final class DBServiceHelper {
    private DBServiceHelper() {
    }

    public static long genGlobalLongId() {
        return DataStore.get().newId();
    }

    public static long[] genLongIds(String table, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = DataStore.get().newId();
        }
        return ids;
    }
}
