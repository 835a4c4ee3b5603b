/*
 * Runs portfolio and subject operations through HostFixture and checks the printed messages and
 * the records stored afterwards. Each test builds its own fixture from a store resource, so every
 * test starts from the file as written and no state passes between them.
 */
package kd.tmc.mrm.business;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class PortfolioAndSubjectTest {

    @Test
    void savingPortfoliosLinksAddedBillsAndUnlinksDroppedOnesOfUniqueStoredPortfoliosOnly() {
        HostFixture host = HostFixture.of("stores/portfolio.json");
        host.run("op", "mrm_portfolio", "save", host.file("stores/portfolio-save.json"));
        // code() is the status HostRunner.run returned for the last command.
        assertEquals(0, host.code());
        // Per the test name, bill 11 was dropped from its portfolio and is now unlinked, while
        // bill 12 was added and now points at portfolio 1.
        assertNull(host.record("tm_forex", 11).get("portfolio"));
        assertEquals(1L, host.record("tm_forex", 12).get("portfolio"));
        // C is linked by the unique P1; the "share" P2 and the first save of P3 link nothing.
        assertEquals(1L, host.record("tm_forex", 13).get("portfolio"));
        assertEquals(2L, host.record("tm_forex", 14).get("portfolio"));
        assertEquals(3, host.records("mrm_portfolio").size());
    }

    @Test
    void deletingAUniquePortfolioUnlinksEveryListedBill() {
        HostFixture host = HostFixture.of("stores/portfolio.json");
        String out = host.run("op", "mrm_portfolio", "delete", "1");
        // The runner prints the deleted ids; the second argument makes a failed check show the
        // whole output.
        assertTrue(out.contains("deleted mrm_portfolio: [1]"), out);
        assertNull(host.record("tm_forex", 11).get("portfolio"));
        assertNull(host.record("tm_forex", 12).get("portfolio"));
        // Bill 14 belongs to portfolio 2, which this delete does not touch.
        assertEquals(2L, host.record("tm_forex", 14).get("portfolio"));
    }

    @Test
    void savingASubjectAuditsIt() {
        HostFixture host = HostFixture.of("stores/subject.json");
        host.run("op", "mrm_subject", "save", "6");
        // Status "C" right after a save means saving also audited the subject.
        assertEquals("C", host.record("mrm_subject", 6).get("status"));
    }

    @Test
    void disablingASubjectIsRefusedWhileASubjectSystemUsesIt() {
        HostFixture host = HostFixture.of("stores/subject.json");
        // Both ids go in one comma-separated argument, and each refused record gets its own
        // "entity id (number): text" line.
        String out = host.run("op", "mrm_subject", "disable", "5,6");
        assertTrue(out.contains("mrm_subject 5 (S1): 该科目已被引用，不允许禁用。"), out);
        // The refused subject 5 keeps its values, while 6 is disabled and its status falls back to
        // "A".
        assertEquals(true, host.record("mrm_subject", 5).get("enable"));
        assertEquals("A", host.record("mrm_subject", 6).get("status"));
        assertFalse((Boolean) host.record("mrm_subject", 6).get("enable"));
    }
}
