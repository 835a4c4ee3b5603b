/*
 * Checks the save and enable rules of the rate configuration entity (mrm_rate_draft_cfg) and the
 * FX configuration entity (mrm_exrate_draft_cfg). Each test loads a fresh HostFixture from a JSON
 * store and runs operations through host.run, passing an entity, an operation and either ids or a
 * row file. It then reads records back by entity and id to see which ones are enabled. In
 * cfg.json, rate config 11 and FX config 21 start enabled, and the store holds two rate configs
 * and one FX config.
 */
package kd.tmc.mrm.business.draft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.tmc.mrm.business.HostFixture;

class DraftConfigTest {
    private static final String RATE = "mrm_rate_draft_cfg";
    private static final String EXRATE = "mrm_exrate_draft_cfg";

    @Test
    void savingANewRateDraftConfigDisablesTheEnabledOnes() {
        HostFixture host = HostFixture.of("stores/draft/cfg.json");
        // Re-saving the existing config 12 without operateStatus=addnew leaves 11 enabled, so only
        // adding a new record switches the others off.
        host.run("op", RATE, "save", "12");
        assertEquals(true, host.record(RATE, 11).get("enable"));
        // After the addnew save there are three rate configs and the new one, appended at index 2,
        // is the only enabled one. FX config 21 stays enabled, so the disabling stays within one
        // entity.
        host.run("op", RATE, "save", host.file("stores/draft/cfg-new-rate.json"), "operateStatus=addnew");
        assertEquals(3, host.records(RATE).size());
        assertEquals(true, host.records(RATE).get(2).get("enable"));
        assertEquals(false, host.record(RATE, 11).get("enable"));
        assertEquals(true, host.record(EXRATE, 21).get("enable"));
    }

    @Test
    void savingANewFxDraftConfigDisablesTheEnabledOnes() {
        HostFixture host = HostFixture.of("stores/draft/cfg.json");
        // The same rule holds for FX configs: the added record disables 21, while rate config 11
        // is not touched.
        host.run("op", EXRATE, "save", host.file("stores/draft/cfg-new-exrate.json"), "operateStatus=addnew");
        assertEquals(2, host.records(EXRATE).size());
        assertEquals(false, host.record(EXRATE, 21).get("enable"));
        assertEquals(true, host.record(RATE, 11).get("enable"));
    }

    @Test
    void savingADraftConfigIsRefusedWithoutRowsOrWithAMissingOrDisabledRule() {
        HostFixture host = HostFixture.of("stores/draft/cfg.json");
        // The same bad row file is refused for both entities, with one message per faulty row.
        for (String entity : new String[]{RATE, EXRATE}) {
            String out = host.run("op", entity, "save", host.file("stores/draft/cfg-bad.json"), "operateStatus=addnew");
            assertTrue(out.contains("维度配置未填写，请修改。"), out);
            assertTrue(out.contains("银行存款余额 对应的转换规则不存在。"), out);
            // two rows share the disabled rule
            assertTrue(out.contains("银行存款余额、内部账户余额 对应的转换规则已禁用。"), out);
        }
        // Nothing from the refused file is stored, and the enabled flags are unchanged.
        assertEquals(2, host.records(RATE).size());
        assertEquals(true, host.record(RATE, 11).get("enable"));
        assertEquals(true, host.record(EXRATE, 21).get("enable"));
    }

    @Test
    void enablingARateDraftConfigIsRefusedForTwoAtOnceAndWhileAnotherIsEnabled() {
        HostFixture host = HostFixture.of("stores/draft/cfg-enable.json");
        // Enabling two ids in one run fails the whole run with exit code 1, so 11 also stays
        // disabled.
        String out = host.run("op", RATE, "enable", "11,12");
        assertEquals(1, host.code());
        assertTrue(out.contains("不允许启用多条数据。"), out);
        assertEquals(false, host.record(RATE, 11).get("enable"));
        host.run("op", RATE, "enable", "11");
        assertEquals(true, host.record(RATE, 11).get("enable"));
        // Once 11 is enabled, enabling 12 is refused with a message prefixed by entity and id, and
        // 12 stays disabled.
        out = host.run("op", RATE, "enable", "12");
        assertTrue(out.contains("mrm_rate_draft_cfg 12: 已存在启用的底稿配置，不允许启用。"), out);
        assertEquals(false, host.record(RATE, 12).get("enable"));
    }

    @Test
    void enablingAnFxDraftConfigIsRefusedWhileAnotherIsEnabled() {
        HostFixture host = HostFixture.of("stores/draft/cfg-enable.json");
        // For FX configs the batch 21,22 leaves 21 enabled and refuses 22 with the "already
        // enabled" message. Repeating the batch or enabling 22 alone gives the same refusal.
        String out = host.run("op", EXRATE, "enable", "21,22");
        assertEquals(true, host.record(EXRATE, 21).get("enable"));
        assertTrue(out.contains("mrm_exrate_draft_cfg 22: 已存在启用的底稿配置，不允许启用。"), out);
        out = host.run("op", EXRATE, "enable", "21,22");
        assertTrue(out.contains("mrm_exrate_draft_cfg 22: 已存在启用的底稿配置，不允许启用。"), out);
        out = host.run("op", EXRATE, "enable", "22");
        assertTrue(out.contains("mrm_exrate_draft_cfg 22: 已存在启用的底稿配置，不允许启用。"), out);
        assertEquals(false, host.record(EXRATE, 22).get("enable"));
    }
}
