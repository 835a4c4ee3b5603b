/*
 * Turns the entry rows of a draft configuration into DraftCfgEntry objects, one for each row that
 * has a source bill. When ExecOpEnum.isInratedraft_update accepts the operation and source ids
 * were given, only rows whose source bill id is among those ids are kept.
 */
package kd.tmc.mrm.business.service.integrate.draft.common;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.mrm.common.entry.DraftCfgEntry;
import kd.tmc.mrm.common.enums.ExecOpEnum;

public class DraftCfgParser {

    /**
     * 解析内部利率草稿配置规则项
     *
     * @param draftConfig 草稿单信息
     * @param targetEntity 目标单据
     * @param param 执行参数
     */
    public static List<DraftCfgEntry> parseInrateRuleCfg(DynamicObject draftConfig, String targetEntity,DataGetParam param){
        DynamicObjectCollection entries = draftConfig.getDynamicObjectCollection("entryentity");
        List<DraftCfgEntry> entryList = new ArrayList<>(entries.size());
        // 判断是否有需要执行的具体子规则
        if (ExecOpEnum.isInratedraft_update(param.getExecOpEnum().getValue())) {
            List<Long> sourceIds = param.getSourceIds();
            if (sourceIds != null && sourceIds.size() > 0) {
                // Rows with no source bill, or whose source bill id is not listed, are removed
                // before any entry is built.
                entries.removeIf(e -> e.getDynamicObject("sourcebill") == null || !sourceIds.contains(e.getDynamicObject("sourcebill").getLong("id")));
            }
        }

        for (DynamicObject row : entries) {
            String ruleId = row.getString("ruleid");
            DynamicObject sourceBill = row.getDynamicObject("sourcebill");
            DraftCfgEntry draftCfgEntry = buildDraftCfgEntry(sourceBill,targetEntity, ruleId);
            if(draftCfgEntry != null){
                entryList.add(draftCfgEntry);
            }
        }
        return entryList;
    }

    /**
     * The row's source bill supplies the id, its nested sourcebill supplies the number and name,
     * and its sourceentity supplies the entity number, so both nested references must be present.
     * When EmptyUtil.isEmpty judges the source bill empty, this returns null and the caller skips
     * the row.
     */
    private static DraftCfgEntry buildDraftCfgEntry(DynamicObject sourceBill,String targetEntity, String ruleId) {
        if(!EmptyUtil.isEmpty(sourceBill)){
            DynamicObject sourcebill =  sourceBill.getDynamicObject("sourcebill");
            DynamicObject sourceentity = sourceBill.getDynamicObject("sourceentity");
            return new DraftCfgEntry(sourceBill.getLong("id"),
                    sourcebill.getString("number"),
                    sourcebill.getString("name"),
                    sourceentity.getString("number"),
                    targetEntity,
                    ruleId);
        }
        return null;
    }
}
