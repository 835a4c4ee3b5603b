package kd.tmc.mrm.common.helper;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * <h3>过滤条件辅助类</h3>
 */
public class QFilterHelper {

    /**
     * Turns a stored filter condition (the JSON of a FilterCondition, as an analysis object's
     * filterconditionstr_tag) into a QFilter on the entity; null when the condition is empty, so
     * callers add it only when present.
     */
    public static QFilter getFilter(String entityNumber, String filterConditionStr) {
        if (EmptyUtil.isEmpty(filterConditionStr)) {
            return null;
        }
        FilterCondition filterCondition = SerializationUtils.fromJsonString(filterConditionStr, FilterCondition.class);
        if (filterCondition == null || EmptyUtil.isEmpty(filterCondition.getFilterRow())) {
            return null;
        }
        MainEntityType dataType = EntityMetadataCache.getDataEntityType(entityNumber);
        FilterBuilder fb = new FilterBuilder(dataType, filterCondition, true);
        fb.buildFilter(true);
        return fb.getQFilter();
    }
}
