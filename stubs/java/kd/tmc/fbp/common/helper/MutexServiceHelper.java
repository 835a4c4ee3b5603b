// Stand-in for the treasury base layer's network mutex: one holder per (id, entity, key) in this process.
package kd.tmc.fbp.common.helper;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class MutexServiceHelper {
    private static final Set<String> HELD = ConcurrentHashMap.newKeySet();

    private MutexServiceHelper() {
    }

    /** Takes the mutex; false while another request holds it. */
    public static boolean request(String id, String entity, String key) {
        return HELD.add(id + "|" + entity + "|" + key);
    }

    public static void release(String id, String entity, String key) {
        HELD.remove(id + "|" + entity + "|" + key);
    }
}
