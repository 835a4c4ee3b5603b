/*
 * Checks the dimension configuration of an exchange-rate draft on save. Each record needs at least
 * one entry. When every entry names a conversion rule, the entries are grouped by ruleid together
 * with their source bill names, and each rule is loaded from the conversion-rule cache. A missing
 * rule adds one error, and all disabled rules are reported together in one message. If any entry
 * lacks a rule, the rule checks are skipped for that record.
 */
package kd.tmc.mrm.business.validate.draft;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.ConvertRuleCache;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 汇率维度配置保存校验器
 **/
public class ExRateDraftConfigSaveValidator extends AbstractTmcBizOppValidator {
    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            DynamicObjectCollection entryentity = dataEntity.getDynamicObjectCollection("entryentity");
            // 未填写维度配置
            if (entryentity.isEmpty()) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("维度配置未填写，请修改。",
                        "ExRateDraftConfigSaveValidator_0", "tmc-mrm-business", new Object[0]));
            } else {
                // 如果存在转换规则为空的分录,不必校验下面的逻辑
                boolean containEmpty = entryentity.stream().anyMatch(e -> EmptyUtil.isEmpty(e.getString("ruleid")));
                // Skipping here means a record with a single blank ruleid gets no rule errors at
                // all, even for its other entries.
                if (!containEmpty) {
                    // The map below is keyed by ruleid. Two entries sharing a ruleid join their
                    // source bill names, for example "A、B".
                    List<String> list = new ArrayList<>();
                    // 获取维度配置中具体单据与转换规则之间的关系映射
                    Map<String, String> map = entryentity.stream().collect(
                            Collectors.toMap(
                                    e -> (e.getString("ruleid")), e ->
                                            e.getDynamicObject("sourcebill").getString("name"),
                                    (a, b) -> a + "、" + b
                            )
                    );
                    // Collectors.toMap gives no ordering guarantee, so rules are visited in no
                    // fixed order. For example, entries (r1, A), (r1, B), (r2, C) give r1 → "A、B"
                    // and r2 → "C".
                    Set<Map.Entry<String, String>> entries = map.entrySet();
                    for (Map.Entry<String, String> entry : entries) {
                        String datasource = entry.getValue();
                        String key = entry.getKey();
                        // 查询建模转换规则缓存
                        ConvertRuleElement convertRuleElement = ConvertRuleCache.loadRule(key);
                        // A rule missing from the cache gets its own error naming its source bills
                        // and is not tested for enablement.
                        if (convertRuleElement == null) {
                            addErrorMessage(extendedDataEntity, ResManager.loadKDString("%s 对应的转换规则不存在。",
                                    "ExRateDraftConfigSaveValidator_2", "tmc-mrm-business", new Object[]{datasource}));
                            continue;
                        }
                        // 获取转换规则ID
                        if (!convertRuleElement.isEnabled()) {
                            String id = convertRuleElement.getId();
                            // The names are fetched back from the map by the loaded rule's id;
                            // continuing the example, a disabled r1 adds "A、B".
                            list.add(map.get(id));
                        }
                    }
                    // All disabled rules share one message, so with r1 and r3 disabled and sources
                    // "A、B" and "D" the message lists "A、B、D".
                    if (!EmptyUtil.isEmpty(list)) {
                        addErrorMessage(extendedDataEntity, ResManager.loadKDString("%s 对应的转换规则已禁用。",
                                "ExRateDraftConfigSaveValidator_1", "tmc-mrm-business",
                                new Object[]{String.join("、", list)}));
                    }
                }
            }
        }
    }
}
