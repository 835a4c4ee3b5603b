package kd.tmc.mrm.common.model.section;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.common.util.TcDateUtils;

/**
 * 区间段配置模型
 * Turns the section rows (sectionentry: left, unit, iscontains) into date sections from a base
 * date. Section i starts at base + left_i units and ends where section i+1 starts; the last section
 * is open-ended. The unit of the first row applies to every row ("m" months, "d" days, otherwise
 * years). The first section includes its left end; a row with iscontains includes its right end,
 * and the next section then excludes its left end.
 * Example, unit "m", left 0/3/12, iscontains false/true/false: [D, D+3m), [D+3m, D+12m], (D+12m, open).
 */
public class SectionCfgModel {

    /* 区间段左端点日期 */
    private Date[] leftDates;

    /* 区间段是否包含右端点 */
    private boolean[] rightContains;

    /* 区间段标题 */
    private String[] sectionTitles;

    public SectionCfgModel(DynamicObject sectionCfg, Date baseDate) {
        this(sectionCfg, baseDate, true);
    }

    /**
     * @param isContains 是否按行的iscontains包含右端点; false gives half-open sections [start, next
     *                   start) whatever the rows say, as the FX scenario's sections are.
     */
    public SectionCfgModel(DynamicObject sectionCfg, Date baseDate, boolean isContains) {
        build(sectionCfg.getDynamicObjectCollection("sectionentry"), baseDate, isContains);
    }

    private void build(DynamicObjectCollection sectionEntry, Date baseDate, boolean isContains) {
        int count = sectionEntry.size();
        leftDates = new Date[count];
        rightContains = new boolean[count];
        sectionTitles = new String[count];
        String unit = count == 0 ? null : sectionEntry.get(0).getString("unit");
        for (int i = 0; i < count; i++) {
            DynamicObject row = sectionEntry.get(i);
            // A missing offset means the section starts at the base date.
            int left = row.get("left") != null ? row.getInt("left") : 0;
            if ("m".equals(unit)) {
                leftDates[i] = TcDateUtils.getNextMonth(baseDate, left);
            } else if ("d".equals(unit)) {
                leftDates[i] = TcDateUtils.getNextDay(baseDate, left);
            } else {
                leftDates[i] = TcDateUtils.getNextYear(baseDate, left);
            }
            // Rows without the iscontains field (as the FX scenario's) end before the next section.
            rightContains[i] = isContains && row.containsProperty("iscontains") && row.getBoolean("iscontains");
            sectionTitles[i] = left + unitTitle(unit);
            if (i > 0) {
                sectionTitles[i - 1] += "-" + sectionTitles[i];
            }
        }
        if (count > 0) {
            sectionTitles[count - 1] = ">" + sectionTitles[count - 1];
        }
    }

    private static String unitTitle(String unit) {
        if ("m".equals(unit)) {
            return "M";
        }
        return "d".equals(unit) ? "D" : "Y";
    }

    /**
     * 区间段标题, one per section row: "0M-3M", "3M-12M", ">12M".
     */
    public String[] getSectionTitles() {
        return sectionTitles;
    }

    /**
     * The first section holding the date, with a rule description
     * "start&lt;[=]date[&lt;[=]end]". A null date falls in the last, open section and shows as
     * DATE; a date in no section gives index -1 and an empty description.
     */
    public MatchResult get(Date date) {
        for (int i = 0; i < leftDates.length; i++) {
            Date startDate = leftDates[i];
            Date endDate = i + 1 < leftDates.length ? leftDates[i + 1] : null;
            // 左端点不小于右端点的区间段为空
            if (endDate != null && startDate.compareTo(endDate) >= 0) {
                continue;
            }
            boolean isLeftContains = i == 0 || !rightContains[i - 1];
            boolean isRightContains = rightContains[i];
            if ((date == null && endDate == null)
                    || date != null
                    && (date.after(startDate) || (isLeftContains && date.compareTo(startDate) == 0))
                    && (endDate == null || date.before(endDate) || (isRightContains && date.compareTo(endDate) == 0))) {
                String rule = TcDateUtils.formatString(startDate, "yyyy-MM-dd")
                        + "<" + (isLeftContains ? "=" : "")
                        + (EmptyUtil.isEmpty(date) ? "DATE" : TcDateUtils.formatString(date, "yyyy-MM-dd"))
                        + (endDate == null ? "" : "<" + (isRightContains ? "=" : "") + TcDateUtils.formatString(endDate, "yyyy-MM-dd"));
                return new MatchResult(i, rule);
            }
        }
        return new MatchResult(-1, "");
    }
}
