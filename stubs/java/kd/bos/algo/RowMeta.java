// Stand-in for the platform's kd.bos.algo DataSet API: an in-memory, list-backed implementation.
package kd.bos.algo;

import java.util.Map;

/** Column layout of a DataSet. */
public interface RowMeta {
    String[] getFieldNames();

    Map<String, Object> toMap(Row row);
}
