// Stand-in for the rate sensitivity analysis form's part: runs the chosen scenarios over the gap details, saves and prints the result.
package kd.bos.host;

import java.io.PrintStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.util.TcDateUtils;
import kd.tmc.mrm.business.service.scenariosimulation.ScenarioSimulationService;
import kd.tmc.mrm.business.service.sensitivityanalysis.SensitivityAnalysisService;

final class SensitivityAnalysisForm {
    private SensitivityAnalysisForm() {
    }

    /** sensitivity-analysis BILL_ID */
    static void run(PrintStream out, List<String> args) {
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(args.get(0), "mrm_sensitivity");
        if (bill == null) {
            throw new KDException("no sensitivity analysis " + args.get(0));
        }
        DynamicObject gap = bill.getDynamicObject("gapanalysis");
        Date draftTime = TcDateUtils.truncateDate(bill.getDynamicObject("draft").getDate("draftcreatetime"));
        DynamicObject[] gapDetails = BusinessDataServiceHelper.load("mrm_gap_analysis_detail", "id,subject,sectionindex,entryentity",
                new QFilter("srcbillid", "=", gap.getPkValue()).toArray());
        Set<String> tipPairs = new LinkedHashSet<>();
        List<DynamicObject> all = new ArrayList<>();
        ScenarioSimulationService service = null;
        for (DynamicObject row : bill.getDynamicObjectCollection("scenariosimulation")) {
            DynamicObject scenario = row.getDynamicObject("fbasedataid");
            Long scenarioId = scenario.getLong("id");
            if (service == null) {
                service = new ScenarioSimulationService(draftTime, scenarioId);
            } else {
                service.changeScenario(scenarioId);
            }
            // One detail per gap detail, matched by subject and section.
            DynamicObject[] details = Arrays.stream(gapDetails).map(gapDetail -> {
                DynamicObject detail = BusinessDataServiceHelper.newDynamicObject("mrm_sens_analysis_detail");
                detail.set("sensitivityanalysis", bill.getPkValue());
                detail.set("subject", gapDetail.getDynamicObject("subject").getPkValue());
                detail.set("sectionindex", gapDetail.get("sectionindex"));
                return detail;
            }).toArray(DynamicObject[]::new);
            boolean noFloat = SensitivityAnalysisService.analysis(tipPairs, draftTime, bill.getDate("evaluateenddate"),
                    bill.getBoolean("iscontains"), gapDetails, details, service, scenarioId, scenario.getString("scenariotype"),
                    gap.getDynamicObject("reportcurrency"), gap.getDynamicObject("forexquote"));
            all.addAll(Arrays.asList(details));
            BigDecimal[] sums = {BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO};
            String[] fields = {"beforeamount", "afteramount", "changeamt"};
            Arrays.stream(details).flatMap(detail -> detail.getDynamicObjectCollection("entryentity").stream()).forEach(detailRow -> {
                for (int i = 0; i < fields.length; i++) {
                    sums[i] = sums[i].add(detailRow.getBigDecimal(fields[i]));
                }
            });
            out.println(scenario.getString("number") + (noFloat ? ": no floating-rate data"
                    : ": before " + sums[0].toPlainString() + " | after " + sums[1].toPlainString() + " | change " + sums[2].toPlainString()));
        }
        if (!tipPairs.isEmpty()) {
            out.println("no quote for: " + String.join(", ", tipPairs));
        }
        GapAnalysisForm.replaceDetails("mrm_sens_analysis_detail", "sensitivityanalysis", bill.getPkValue(),
                all.toArray(new DynamicObject[0]));
    }
}
