/*
 * Holds one configured data-source rule: the data-source id, the source bill type code and its
 * entity, the target detail entity and the conversion rule id. Values are stored as given without
 * checks, so nulls reach the getters unchanged, and sourceName is stored but has no getter.
 */
package kd.tmc.mrm.common.entry;

/**
 * @Description 底稿配置中的一条数据源规则：数据源、源单类型、源单实体、目标实体与转换规则
 */
public class DraftCfgEntry {
    private final Long sourceId; // 数据源id (mrm_draft_datasource)
    private final String sourceType; // 源单类型编码 (sourcebill.number)
    private final String sourceName; // 源单类型名称
    private final String sourceEntity; // 源单实体 (sourceentity.number)
    private final String targetEntity; // 目标实体：底稿明细
    private final String botpRuleId; // 转换规则id

    public DraftCfgEntry(Long sourceId, String sourceType, String sourceName, String sourceEntity,
                         String targetEntity, String botpRuleId) {
        this.sourceId = sourceId;
        this.sourceType = sourceType;
        this.sourceName = sourceName;
        this.sourceEntity = sourceEntity;
        this.targetEntity = targetEntity;
        this.botpRuleId = botpRuleId;
    }

    public Long getSourceId() {
        return sourceId;
    }

    public String getSourceType() {
        return sourceType;
    }

    public String getSourceEntity() {
        return sourceEntity;
    }

    public String getTargetEntity() {
        return targetEntity;
    }

    public String getBotpRuleId() {
        return botpRuleId;
    }
}
