// Stand-in for the platform's query operator constants.
package kd.bos.orm.query;

public final class QCP {
    public static final String in = "in";
    public static final String large_than = ">";
    public static final String less_than = "<";
    public static final String not_equals = "!=";

    private QCP() {
    }
}
