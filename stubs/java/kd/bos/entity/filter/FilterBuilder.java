// Stand-in for the platform's filter compiler: a FilterCondition into a QFilter on an entity.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {
    private final MainEntityType entityType;
    private final FilterCondition condition;
    private QFilter qFilter;

    public FilterBuilder(MainEntityType entityType, FilterCondition condition, boolean isOnlyEntity) {
        this.entityType = entityType;
        this.condition = condition;
    }

    public void buildFilter(boolean ignoreRight) {
        qFilter = null;
        for (SimpleFilterRow row : condition.getFilterRow()) {
            String field = row.getFieldName();
            if (entityType.getProperties().get(field.split("\\.")[0]) == null) {
                throw new KDException(entityType.getName() + " has no field " + field);
            }
            List<Object> values = new ArrayList<>();
            for (FilterValue value : row.getBaseDataIds().isEmpty() ? row.getValue() : row.getBaseDataIds()) {
                values.add(value.getValue());
            }
            String cp = row.getCompareType() == null ? (values.size() == 1 ? "=" : "in") : row.getCompareType();
            QFilter one;
            if ("is null".equals(cp)) {
                one = QFilter.isNull(field);
            } else if ("is not null".equals(cp)) {
                one = QFilter.isNotNull(field);
            } else {
                one = new QFilter(field, cp, cp.endsWith("in") ? values : values.get(0));
            }
            qFilter = qFilter == null ? one : qFilter.and(one);
        }
    }

    public QFilter getQFilter() {
        return qFilter;
    }
}
