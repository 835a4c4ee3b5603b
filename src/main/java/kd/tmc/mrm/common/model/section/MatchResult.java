/*
 * Holds what SectionCfgModel.get returns: the zero-based section index, or -1 when no section
 * holds the date, with its rule text.
 */
package kd.tmc.mrm.common.model.section;

/**
 * 区间段匹配结果
 */
public class MatchResult {

    /* 区间段索引(从0开始), -1表示没有匹配的区间段 */
    private final int index;

    /* 规则描述, 如 2026-01-01<=2026-02-01<2026-04-01 */
    private final String desc;

    public MatchResult(int index, String desc) {
        this.index = index;
        this.desc = desc;
    }

    public int getIndex() {
        return index;
    }

    public String getDesc() {
        return desc;
    }
}
