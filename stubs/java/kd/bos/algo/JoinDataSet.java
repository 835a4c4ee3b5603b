// Stand-in for the platform's kd.bos.algo DataSet API: an in-memory, list-backed implementation.
package kd.bos.algo;

/** Join builder returned by DataSet.join / leftJoin. */
public interface JoinDataSet {
    JoinDataSet on(String leftField, String rightField);

    JoinDataSet select(String[] fields);

    JoinDataSet select(String[] leftFields, String[] rightFields);

    DataSet finish();
}
