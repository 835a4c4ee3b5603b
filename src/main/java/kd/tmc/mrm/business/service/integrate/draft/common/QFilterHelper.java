/*
 * Turns the filter condition of a BOTP convert rule into a QFilter for the given source entity,
 * using that entity's metadata to resolve the condition's fields.
 */
package kd.tmc.mrm.business.service.integrate.draft.common;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;

/**
 * <h3>botp过滤条件辅助类</h3>
 */
public class QFilterHelper {

    public static QFilter getBotpFilter(String sourceEntity, String ruleId) {
        QFilter qFilter = null;

        ConvertRuleElement convertRuleElement = ConvertMetaServiceHelper.loadRule(ruleId);

        // When no rule is loaded for ruleId the method returns null, so callers must handle a
        // missing filter.
        if (convertRuleElement != null) {
            FilterCondition filterCondition = convertRuleElement.getFilterPolicy().getCondition().getFilterCondition();
            MainEntityType dataType = EntityMetadataCache.getDataEntityType(sourceEntity);
            FilterBuilder fb = new FilterBuilder(dataType,filterCondition,true);
            fb.buildFilter(true);

            // 获取过滤对象
            qFilter = fb.getQFilter();
            return qFilter;
        }

        return qFilter;
    }

}
