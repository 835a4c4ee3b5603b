// Stand-in for the FX exposure (gap) analysis form's part: runs the model on a stored bill, saves and prints the result.
package kd.bos.host;

import java.io.PrintStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.mrm.business.service.exrateopen.ExRateGapAnalysisModel;

final class ExRateGapAnalysisForm {
    private ExRateGapAnalysisForm() {
    }

    /** exrate-gap-analysis BILL_ID ANALYSIS_OBJECT_ID [APP_ID] */
    static void run(PrintStream out, List<String> args) {
        DynamicObject[] loaded = GapAnalysisForm.load(args, "mrm_exrate_gap_analysis", "mrm_exrate_analysisobj");
        DynamicObject bill = loaded[0];
        String appId = args.size() > 2 ? args.get(2) : "mrm";
        ExRateGapAnalysisModel model = new ExRateGapAnalysisModel(bill.getDynamicObject("forexquote"), loaded[1],
                bill.getDynamicObject("subjectsystem"), bill.getDynamicObject("sectioncfg"), bill.getDynamicObject("reportcurrency"));
        model.analysis(appId);
        GapAnalysisForm.replaceDetails("mrm_exrate_gap_detail", "srcbill", bill.getPkValue(),
                model.getGapAnalysisDetails().values().toArray(new DynamicObject[0]));

        ExRateGapAnalysisModel result = new ExRateGapAnalysisModel(bill.getPkValue());
        if (!result.queryResult(null, null, bill.getPkValue())) {
            out.println("no exposure data");
        } else {
            Map<Long, String> names = new HashMap<>();
            for (DynamicObject row : result.getSubjectSystem().getDynamicObjectCollection("subjecttreeentry")) {
                names.put(row.getDynamicObject("subject").getLong("id"), row.getDynamicObject("subject").getString("name"));
            }
            names.put(ExRateGapAnalysisModel.TOTAL_ENTRY_ROW_ID, "总敞口");
            out.println("section: " + String.join(" | ", model.getTitles()));
            result.getResultData().forEach((subjectId, amounts) -> out.println(GapAnalysisForm.line(names.get(subjectId), amounts)));
        }
        if (!model.getTipPairs().isEmpty()) {
            out.println("no quote: " + String.join(", ", new TreeSet<>(model.getTipPairs())));
        }
    }
}
