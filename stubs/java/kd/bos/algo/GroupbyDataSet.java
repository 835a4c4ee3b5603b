// Stand-in for the platform's kd.bos.algo DataSet API: an in-memory, list-backed implementation.
package kd.bos.algo;

/** Grouping builder; each aggregate mutates the builder and returns it. */
public interface GroupbyDataSet {
    GroupbyDataSet count();

    GroupbyDataSet groupConcat(String field);

    GroupbyDataSet max(String field);

    GroupbyDataSet sum(String field);

    DataSet finish();
}
