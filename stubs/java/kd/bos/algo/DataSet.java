// Stand-in for the platform's kd.bos.algo DataSet API: an in-memory, list-backed implementation.
package kd.bos.algo;

/** One-shot row stream: reading consumes rows, every operation consumes the receiver. */
public interface DataSet extends Iterable<Row>, java.util.Iterator<Row>, AutoCloseable {
    DataSet addFields(String[] exprs, String[] names);

    DataSet copy();

    DataSet distinct();

    DataSet filter(String expr);

    DataSet where(String expr);

    RowMeta getRowMeta();

    GroupbyDataSet groupBy();

    GroupbyDataSet groupBy(String[] keys);

    boolean isEmpty();

    JoinDataSet join(DataSet right);

    JoinDataSet leftJoin(DataSet right);

    DataSet map(MapFunction fn);

    DataSet select(String field);

    DataSet union(DataSet other);

    @Override
    void close();
}
