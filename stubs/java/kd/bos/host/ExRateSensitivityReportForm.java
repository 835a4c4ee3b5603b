// Stand-in for the FX sensitivity report's part: runs the model's report calls on a saved bill and prints the rows.
package kd.bos.host;

import java.io.PrintStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.tmc.fbp.common.util.TcDateUtils;
import kd.tmc.mrm.business.service.exrateopen.ExRateSensitivityAnalysisModel;

final class ExRateSensitivityReportForm {
    private ExRateSensitivityReportForm() {
    }

    /** exrate-sensitivity-report BILL_ID CURRENCY_ID [ORG_ID SIMULATION_NO] */
    static void run(PrintStream out, List<String> args) {
        Long currencyId = Long.valueOf(args.get(1));
        ExRateSensitivityAnalysisModel model = new ExRateSensitivityAnalysisModel(Long.valueOf(args.get(0)), currencyId);
        boolean drill = args.size() > 3;
        DataSet dataSet = drill
                ? model.analysis(Long.valueOf(args.get(2)), currencyId, Integer.parseInt(args.get(3)), new HashMap<>())
                : model.analysis(currencyId, null);
        List<String> fields = new ArrayList<>();
        for (String field : dataSet.getRowMeta().getFieldNames()) {
            fields.add(field);
        }
        List<Row> rows = new ArrayList<>();
        dataSet.forEach(rows::add);
        rows.sort(Comparator.comparing((Row row) -> row.getInteger("sectionIndex"))
                .thenComparing(row -> drill ? row.getLong("bill") + row.getString("type") + row.getInteger("no") : row.getString("inOrOut")));
        String[] titles = model.getTitles();
        out.println("section: " + String.join(" | ", titles));
        for (Row row : rows) {
            String head = titles[row.getInteger("sectionIndex")] + " " + row.getString("inOrOut");
            if (drill) {
                out.println(head + " " + row.getLong("bill") + " " + row.getString("type") + row.getInteger("no") + " "
                        + TcDateUtils.formatString(row.getDate("date"), "yyyy-MM-dd") + ": amount " + amount(row.getBigDecimal("amount"))
                        + " | rate " + rate(row.getBigDecimal("exRate")) + " | simulated " + rate(row.getBigDecimal("simulateExRate"))
                        + " | gap " + amount(row.getBigDecimal("gap")) + " | converted " + amount(row.getBigDecimal("reportAmount"))
                        + " | pl " + amount(row.getBigDecimal("pl")));
            } else {
                // The gap in the flow currency is signed as the saved details sign it: outflows negative.
                BigDecimal gap = row.getBigDecimal("capAmount").add(row.getBigDecimal("inAmount"));
                out.println(head + ": rate " + rate(row.getBigDecimal("exRate"))
                        + " | gap " + amount("out".equals(row.getString("inOrOut")) ? gap.negate() : gap)
                        + " | converted " + amount(row.getBigDecimal("reportGapAmount")) + " | pl "
                        + fields.stream().filter(field -> field.matches("pl\\d+")).map(field -> amount(row.getBigDecimal(field)))
                        .collect(Collectors.joining(", ")));
            }
        }
    }

    private static String amount(BigDecimal value) {
        return value.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    private static String rate(BigDecimal value) {
        return value.stripTrailingZeros().toPlainString();
    }
}
