// Stand-in for the platform's transaction handle: commits on close unless marked for rollback.
package kd.bos.db.tx;

import java.util.ArrayList;
import java.util.List;

public class TXHandle implements AutoCloseable {
    private final TXHandle outer;
    private final List<Runnable> undo = new ArrayList<>();
    private boolean rollback;

    TXHandle(TXHandle outer) {
        this.outer = outer;
    }

    void journal(Runnable action) {
        undo.add(action);
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        TX.closed(this);
        if (rollback) {
            for (int i = undo.size() - 1; i >= 0; i--) {
                undo.get(i).run();
            }
            if (outer != null) {
                outer.markRollback();
            }
        } else if (outer != null) {
            outer.undo.addAll(undo);
        }
    }
}
