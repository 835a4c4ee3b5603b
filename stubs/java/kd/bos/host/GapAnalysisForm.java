// Stand-in for the repricing gap analysis form's part: runs the model on a stored bill, saves and prints the result.
package kd.bos.host;

import java.io.PrintStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.mrm.business.service.rateopen.GapAnalysisModel;

final class GapAnalysisForm {
    private GapAnalysisForm() {
    }

    /** gap-analysis BILL_ID ANALYSIS_OBJECT_ID [APP_ID] */
    static void run(PrintStream out, List<String> args) {
        DynamicObject[] loaded = load(args, "mrm_gap_analysis", "mrm_analysisobj");
        DynamicObject bill = loaded[0];
        DynamicObject analysisObj = loaded[1];
        String appId = args.size() > 2 ? args.get(2) : "mrm";
        GapAnalysisModel model = new GapAnalysisModel(bill, analysisObj, bill.getDynamicObject("subjectsystem"), appId);
        model.analysis();
        replaceDetails("mrm_gap_analysis_detail", "srcbillid", bill.getPkValue(),
                model.getGapAnalysisDetails().values().toArray(new DynamicObject[0]));

        GapAnalysisModel result = new GapAnalysisModel(bill.getPkValue(), appId);
        if (!result.queryResult(bill, appId)) {
            out.println("no gap data");
            return;
        }
        out.println("section: " + String.join(" | ", result.getTitles()));
        result.getResultData().forEach((subjectId, amounts) -> out.println(line(result.getSubjectId2SubjectName().get(subjectId), amounts)));
    }

    /** The new details replace the bill's earlier ones (and their rows), each linked to the bill. */
    static void replaceDetails(String entity, String linkField, Object billPk, DynamicObject[] details) {
        DeleteServiceHelper.delete(entity, new QFilter(linkField, "=", billPk).toArray());
        for (DynamicObject detail : details) {
            detail.set(linkField, billPk);
        }
        SaveServiceHelper.save(details);
    }

    /** A subject's result line: its name and its amount per section to 2 places (none as 0). */
    static String line(String name, BigDecimal[] amounts) {
        return name + ": " + Arrays.stream(amounts).map(amount -> (amount == null ? BigDecimal.ZERO : amount)
                .setScale(2, RoundingMode.HALF_UP).toPlainString()).collect(Collectors.joining(" | "));
    }

    /** The stored bill (BILL_ID) and analysis object (ANALYSIS_OBJECT_ID) an analysis command names. */
    static DynamicObject[] load(List<String> args, String billEntity, String analysisObjEntity) {
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(args.get(0), billEntity);
        DynamicObject analysisObj = BusinessDataServiceHelper.loadSingle(args.get(1), analysisObjEntity);
        if (bill == null || analysisObj == null) {
            throw new KDException("no " + billEntity + " " + args.get(0) + " or " + analysisObjEntity + " " + args.get(1));
        }
        return new DynamicObject[]{bill, analysisObj};
    }
}
