// Stand-in for the platform's query service: flat rows from the host store.
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.ListDataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.host.QueryEngine;
import kd.bos.orm.query.QFilter;

public final class QueryServiceHelper {
    private QueryServiceHelper() {
    }

    public static DynamicObjectCollection query(String entity, String selector, QFilter[] filters) {
        return query(entity, selector, filters, null, 0);
    }

    public static DynamicObjectCollection query(String entity, String selector, QFilter[] filters, String orderBy, int top) {
        List<QueryEngine.Column> columns = QueryEngine.parseColumns(selector);
        DynamicObjectType rowType = new DynamicObjectType(entity, null);
        for (QueryEngine.Column column : columns) {
            rowType.getProperties().add(new DynamicProperty(column.name, DynamicProperty.Kind.ANY, null, null, null));
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType, null);
        for (Object[] values : QueryEngine.query(entity, columns, filters, orderBy, top)) {
            DynamicObject row = new DynamicObject(rowType);
            for (int i = 0; i < values.length; i++) {
                row.set(columns.get(i).name, values[i]);
            }
            rows.add(row);
        }
        return rows;
    }

    public static DynamicObject queryOne(String entity, String selector, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, selector, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !QueryEngine.match(entity, filters, null, 1).isEmpty();
    }

    public static DataSet queryDataSet(String algoKey, String entity, String selector, QFilter[] filters, String orderBy) {
        return queryDataSet(algoKey, entity, selector, filters, orderBy, 0);
    }

    public static DataSet queryDataSet(String algoKey, String entity, String selector, QFilter[] filters, String orderBy, int top) {
        List<QueryEngine.Column> columns = QueryEngine.parseColumns(selector);
        String[] names = new String[columns.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = columns.get(i).name;
        }
        return new ListDataSet(names, QueryEngine.query(entity, columns, filters, orderBy, top));
    }
}
