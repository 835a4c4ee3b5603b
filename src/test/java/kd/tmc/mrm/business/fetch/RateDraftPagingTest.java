/*
 * Builds 11900 loan bills in one host store, runs the rate draft creation task once, and checks
 * that each audited bill appears in the draft data exactly once. It also checks that the draft's
 * per-source count equals the number of audited bills.
 */
package kd.tmc.mrm.business.fetch;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.tmc.mrm.business.HostFixture;

class RateDraftPagingTest {

    /** More bills than a page of ids (10000) and a push (500) hold, with left-out bills between them. */
    @Test
    @SuppressWarnings("unchecked")
    void everyOutstandingLoanIsFetchedOnceAcrossPagesAndPushes() {
        // Each bill whose index is a multiple of 7 gets status A and every other bill gets C, and
        // the counter tallies the C bills. So 11900 minus its 1700 multiples of 7 gives the 10200
        // asserted below.
        StringBuilder loans = new StringBuilder();
        int outstanding = 0;
        for (int i = 1; i <= 11900; i++) {
            boolean audited = i % 7 != 0;
            outstanding += audited ? 1 : 0;
            // Ids run from 1001 and bill numbers from L1, so every bill number is unique. A comma
            // goes only between elements, which keeps the spliced array valid JSON.
            loans.append(i == 1 ? "" : ",").append("{\"id\":").append(1000 + i).append(",\"billno\":\"L").append(i)
                    .append("\",\"billstatus\":\"").append(audited ? "C" : "A")
                    .append("\",\"bizstatus\":\"cfm_drawed\",\"billtype\":\"cfm_loanbill_e_l\"}");
        }
        // Data source 3 maps the loan bill type to the loan entity, and the single enabled config
        // entry points at it with a rule. The generated bills are spliced in as the store's loan
        // records.
        HostFixture host = HostFixture.ofJson("{\"bos_formmeta\":[{\"id\":\"cfm_loanbill_e_l\",\"number\":\"cfm_loanbill_e_l\"},"
                + "{\"id\":\"cfm_loanbill\",\"number\":\"cfm_loanbill\"}],"
                + "\"mrm_draft_datasource\":[{\"id\":3,\"sourcebill\":\"cfm_loanbill_e_l\",\"sourceentity\":\"cfm_loanbill\"}],"
                + "\"mrm_rate_draft_cfg\":[{\"id\":1,\"enable\":true,\"entryentity\":[{\"sourcebill\":3,\"ruleid\":\"ratedraft_loanbill_e_l\"}]}],"
                + "\"cfm_loanbill\":[" + loans + "]}");
        host.run("task", "DraftCreateTask");

        // The set collapses repeated bill numbers. Comparing both its size and the raw record
        // count with the outstanding total catches bills fetched twice as well as bills skipped.
        Set<Object> billnos = host.records("mrm_rate_draft_data").stream().map(d -> d.get("billno")).collect(Collectors.toSet());
        assertEquals(10200, outstanding);
        assertEquals(outstanding, billnos.size());
        assertEquals(outstanding, host.records("mrm_rate_draft_data").size());
        // The first draft's first entry row holds the count the task wrote for the one configured
        // source.
        List<Map<String, Object>> sources = (List<Map<String, Object>>) host.records("mrm_rate_draft").get(0).get("entryentity");
        assertEquals(outstanding, sources.get(0).get("count"));
    }
}
