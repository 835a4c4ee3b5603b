// Stand-in for the platform's transaction scopes over the host store: writes are journalled per
// thread and undone when the scope is marked for rollback.
package kd.bos.db.tx;

import java.util.ArrayDeque;
import java.util.Deque;

public final class TX {
    private static final ThreadLocal<Deque<TXHandle>> SCOPES = ThreadLocal.withInitial(ArrayDeque::new);

    private TX() {
    }

    public static TXHandle required() {
        return open(!SCOPES.get().isEmpty());
    }

    public static TXHandle requiresNew() {
        return open(false);
    }

    public static TXHandle requiresNew(String name) {
        return open(false);
    }

    private static TXHandle open(boolean joined) {
        Deque<TXHandle> scopes = SCOPES.get();
        TXHandle handle = new TXHandle(joined ? scopes.peek() : null);
        scopes.push(handle);
        return handle;
    }

    /** Records how to undo a write made in the current scope, if there is one. */
    public static void journal(Runnable undo) {
        TXHandle handle = SCOPES.get().peek();
        if (handle != null) {
            handle.journal(undo);
        }
    }

    static void closed(TXHandle handle) {
        SCOPES.get().remove(handle);
    }
}
