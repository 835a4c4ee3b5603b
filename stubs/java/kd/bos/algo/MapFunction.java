// Stand-in for the platform's kd.bos.algo DataSet API: an in-memory, list-backed implementation.
package kd.bos.algo;

/** Row transform for DataSet.map; output values are laid out by getResultRowMeta(). */
public abstract class MapFunction {
    public MapFunction() {
    }

    public abstract Object[] map(Row row);

    public abstract RowMeta getResultRowMeta();
}
