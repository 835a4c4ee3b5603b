/*
 * Runs the predictsave operation on rate draft data with JSON forecast files, then checks the
 * generated principal, interest and rate reset entries. rows prints chosen fields of each entry
 * row, with dates as yyyy-MM-dd and decimals without trailing zeros, so the expected values read
 * as short strings. entry returns a record's entry as its list of row maps, and each test reloads
 * the predict store.
 */
package kd.tmc.mrm.business.predict;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.tmc.mrm.business.HostFixture;

class PredictSaveTest {

    private static final String BILL = "mrm_rate_draft_data";

    @Test
    void savingALoanForecastWritesEqualQuarterlyPrincipalAndTheInterestOfEachQuarter() {
        HostFixture host = HostFixture.of("stores/predict/store.json");
        // host.file passes the forecast file to the operation as its argument.
        String out = host.run("op", BILL, "predictsave", host.file("stores/predict/loan.json"));
        assertEquals(0, host.code(), out);
        Map<String, Object> bill = host.record(BILL, 101);
        // One million is repaid in four equal quarterly parts of 250000.
        assertEquals("[2025-04-15 250000, 2025-07-15 250000, 2025-10-15 250000, 2026-01-15 250000]",
                rows(bill, "capcashflowentry", "capdate", "capamount"));
        // Worked: 1000000 × 3.6% × 90/360 = 9000, then 750000 × 3.6% × 91/360 = 6825. The same
        // rule gives 4600 and 2300 on 500000 and 250000 over 92 days.
        assertEquals("[1 2025-04-15 9000, 2 2025-07-15 6825, 3 2025-10-15 4600, 4 2026-01-15 2300]",
                rows(bill, "incashflowtentry", "seq", "indate", "inamount"));
        Map<String, Object> second = entry(bill, "incashflowtentry").get(1);
        assertEquals("[1 2025-04-15 2025-07-15 91 750000 3.6 360 6825 fixed]", rows(second, "incashflowtsubentry",
                "seq", "intereststartdate", "interestenddate", "interestdates", "interestbalance", "interestrate",
                "interestdays", "interestamount", "interestway"));
    }

    @Test
    void depositsAndSubscriptionsRepayTheWholeAmountAtTheEndWithTheirInterestOrRevenue() {
        HostFixture host = HostFixture.of("stores/predict/store.json");
        host.run("op", BILL, "predictsave", host.file("stores/predict/cim.json"));
        Map<String, Object> deposit = host.record(BILL, 201);
        assertEquals("[2025-07-01 100000]", rows(deposit, "capcashflowentry", "capdate", "capamount"));
        // 100,000 × 2% × 181 / 365
        assertEquals("[2025-07-01 991.78]", rows(deposit, "incashflowtentry", "indate", "inamount"));
        // A floating-rate subscription earns its fixed expected yield: 200,000 × 3.65% × 365 / 365.
        Map<String, Object> subscription = host.record(BILL, 202);
        assertEquals("[2026-01-01 200000]", rows(subscription, "capcashflowentry", "capdate", "capamount"));
        assertEquals("[2026-01-01 7300]", rows(subscription, "incashflowtentry", "indate", "inamount"));
        // A notice deposit has no end date: its principal row is undated and it has no interest.
        Map<String, Object> notice = host.record(BILL, 203);
        assertEquals("[null 50000]", rows(notice, "capcashflowentry", "capdate", "capamount"));
        assertEquals("[]", rows(notice, "incashflowtentry", "indate"));
    }

    @Test
    void aForecastWhosePrincipalFlowsMissTheAmountIsRefused() {
        HostFixture host = HostFixture.of("stores/predict/store.json");
        String out = host.run("op", BILL, "predictsave", host.file("stores/predict/refused.json"));
        // The refused bill is not stored at all.
        assertTrue(out.contains(BILL + " 301 (F-BAD): 本金现金流金额的合计必须等于业务信息的金额，请修改。"), out);
        assertNull(host.record(BILL, 301));
    }

    @Test
    void aFloatingLoanResetsByItsCycleAndItsInterestPeriodsSplitAtRepaymentsAndResets() {
        HostFixture host = HostFixture.of("stores/predict/store.json");
        host.run("op", BILL, "predictsave", host.file("stores/predict/float.json"));
        Map<String, Object> bill = host.record(BILL, 401);
        // Every 4 months: the latest reference quote plus 50 bp; the row entered by hand is gone.
        assertEquals("[2025-05-15 3.5, 2025-09-15 3.4]", rows(bill, "rateadjustentry", "raconfirmdate", "rarate"));
        // Worked: the first payment is 9000 + 2250 + 4447.92 = 15697.92. Its period splits at the
        // 2025-04-15 repayment and the 2025-05-15 reset, for example 750000 × 3.5% × 61/360 =
        // 4447.92.
        assertEquals("[2025-07-15 15697.92, 2026-01-15 6602.78]", rows(bill, "incashflowtentry", "indate", "inamount"));
        String[] fields = {"intereststartdate", "interestdates", "interestbalance", "interestrate", "interestamount"};
        assertEquals("[2025-01-15 90 1000000 3.6 9000, 2025-04-15 30 750000 3.6 2250, 2025-05-15 61 750000 3.5 4447.92]",
                rows(entry(bill, "incashflowtentry").get(0), "incashflowtsubentry", fields));
        // The second period splits at the 2025-09-15 reset and the 2025-10-15 repayment, for
        // example 250000 × 3.4% × 92/360 = 2172.22.
        assertEquals("[2025-07-15 62 500000 3.5 3013.89, 2025-09-15 30 500000 3.4 1416.67, 2025-10-15 92 250000 3.4 2172.22]",
                rows(entry(bill, "incashflowtentry").get(1), "incashflowtsubentry", fields));
    }

    @Test
    void planDatesMoveToWorkingDaysOfEveryCalendarByTheAdjustmentRule() {
        HostFixture host = HostFixture.of("stores/predict/store.json");
        host.run("op", BILL, "predictsave", host.file("stores/predict/calendar.json"));
        // Modified following: Sunday 31 August, then holiday 1 September, so back to Friday 29 August.
        // Monthly instalments of a third, the rounding remainder in the last.
        Map<String, Object> monthly = host.record(BILL, 501);
        // 100000 / 3 rounds to 33333.33 twice, and the last instalment takes 33333.34.
        assertEquals("[2025-06-30 33333.33, 2025-07-31 33333.33, 2025-08-29 33333.34]",
                rows(monthly, "capcashflowentry", "capdate", "capamount"));
        assertEquals("[2025-08-29 603.34]", rows(monthly, "incashflowtentry", "indate", "inamount"));
        // These fit 3.6% on 360 days: 100000 × 0.036 × 30/360 = 300 and 66666.67 × 0.036 × 31/360
        // = 206.67. The total is 300 + 206.67 + 96.67 = 603.34.
        assertEquals("[30 100000 300, 31 66666.67 206.67, 29 33333.34 96.67]", rows(entry(monthly, "incashflowtentry").get(0),
                "incashflowtsubentry", "interestdates", "interestbalance", "interestamount"));
        // Following: a make-up working day of one calendar does not count while another is off.
        assertEquals("[2025-09-02 100000]", rows(host.record(BILL, 502), "capcashflowentry", "capdate", "capamount"));
        assertEquals("[2025-08-31 100000]", rows(host.record(BILL, 503), "capcashflowentry", "capdate", "capamount"));
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> entry(Map<String, Object> record, String name) {
        return (List<Map<String, Object>>) record.get(name);
    }

    /** The rows of an entry, each as its field values joined by blanks. */
    private static String rows(Map<String, Object> record, String name, String... fields) {
        return entry(record, name).stream().map(row -> {
            StringBuilder text = new StringBuilder();
            for (String field : fields) {
                Object value = row.get(field);
                // A blank goes only between values, and a null value prints as null.
                text.append(text.length() == 0 ? "" : " ").append(value instanceof Date
                        ? new SimpleDateFormat("yyyy-MM-dd").format(value) : value instanceof BigDecimal
                        ? ((BigDecimal) value).stripTrailingZeros().toPlainString() : String.valueOf(value));
            }
            return text.toString();
        }).collect(Collectors.toList()).toString();
    }
}
