/*
 * Builds a three-row section config in memory and checks how SectionCfgModel titles its sections
 * and matches dates against the base date 2026-01-15. assertMatch calls get with a parsed date or
 * null and checks the returned index and description, using the date as the failure message.
 */
package kd.tmc.mrm.business.gap;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.mrm.common.model.section.MatchResult;
import kd.tmc.mrm.common.model.section.SectionCfgModel;

class SectionCfgModelTest {

    private static Date date(String text) throws ParseException {
        return new SimpleDateFormat("yyyy-MM-dd").parse(text);
    }

    private static void assertMatch(SectionCfgModel model, String date, int index, String desc) throws ParseException {
        MatchResult result = model.get(date == null ? null : date(date));
        assertEquals(index, result.getIndex(), date);
        assertEquals(desc, result.getDesc(), date);
    }

    @Test
    void datesFallInSectionsFromTheBaseDateByTheFirstRowsUnitAndTheRightEndRule() throws ParseException {
        DynamicObject cfg = BusinessDataServiceHelper.newDynamicObject("mrm_section_cfg");
        // The rows start at 0, 3 and 12. The second row's unit is d, yet the titles and bounds
        // read in months, following the first row's unit.
        int[] lefts = {0, 3, 12};
        for (int i = 0; i < lefts.length; i++) {
            DynamicObject row = cfg.getDynamicObjectCollection("sectionentry").addNew();
            row.set("left", lefts[i]);
            row.set("unit", i == 1 ? "d" : "m");
            // Only the first row includes its right end.
            row.set("iscontains", i == 0);
        }
        SectionCfgModel model = new SectionCfgModel(cfg, date("2026-01-15"));
        assertArrayEquals(new String[]{"0M-3M", "3M-12M", ">12M"}, model.getSectionTitles());
        assertMatch(model, "2026-01-15", 0, "2026-01-15<=2026-01-15<=2026-04-15");
        // The first row includes its right end, so the second section excludes its left end.
        assertMatch(model, "2026-04-15", 0, "2026-01-15<=2026-04-15<=2026-04-15");
        // Both bounds are strict here, because the date lies after 2026-04-15 and before
        // 2027-01-15.
        assertMatch(model, "2026-04-16", 1, "2026-04-15<2026-04-16<2027-01-15");
        assertMatch(model, "2027-01-15", 2, "2027-01-15<=2027-01-15");
        // A null date lands in the last, open section, with DATE in place of a value.
        assertMatch(model, null, 2, "2027-01-15<=DATE");
        // A date before the base date matches nothing, giving index −1 and an empty description.
        assertMatch(model, "2026-01-14", -1, "");
    }
}
