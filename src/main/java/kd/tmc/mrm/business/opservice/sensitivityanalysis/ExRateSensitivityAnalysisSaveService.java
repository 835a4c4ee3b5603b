/*
 * Recomputes the foreign-exchange sensitivity details for each bill being saved. It records the
 * modify times of the referenced quote, analysis object and scenario simulation, plus the existing
 * gap bill when that is used. It then builds and runs an ExRateSensitivityAnalysisModel from those
 * references and the subject system. If any currency pair lacks a quote method it stops with an
 * error; otherwise it replaces the bill's detail rows with the model's output.
 */
package kd.tmc.mrm.business.opservice.sensitivityanalysis;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.mrm.business.service.exrateopen.ExRateSensitivityAnalysisModel;

/**
 * @Description 外汇敏感性分析保存服务类
 **/
public class ExRateSensitivityAnalysisSaveService extends AbstractTmcBizOppService {

    /**
     * Adds the referenced fields that process reads, so they are loaded on the entities passed in.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("subjectsystem");
        selector.add("forexquote");
        selector.add("currentanalysisobj");
        selector.add("sectioncfg");
        selector.add("basecurrency");
        selector.add("scenariosimulation");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        for (DynamicObject dataEntity : dataEntities) {
            // The bill keeps the modify time each referenced object had at this save. forexquote,
            // currentanalysisobj and scenariosimulation must all be filled.
            dataEntity.set("forexquotetime", dataEntity.getDynamicObject("forexquote").get("modifyTime"));
            dataEntity.set("currentanalysisobjtime", dataEntity.getDynamicObject("currentanalysisobj").get("modifyTime"));
            dataEntity.set("scenariosimulationtime", dataEntity.getDynamicObject("scenariosimulation").get("modifyTime"));

            // gaptime is written only when the bill reuses an existing gap analysis, and the gap
            // bill is queried for its modifyTime alone.
            if (dataEntity.getBoolean("useexsitgap")) {
                DynamicObject exRateGapBill = QueryServiceHelper.queryOne("mrm_exrate_gap_analysis", "modifyTime", new QFilter("id", "=", dataEntity.getDynamicObject("exrategap").getPkValue()).toArray());
                dataEntity.set("gaptime", exRateGapBill.get("modifyTime"));
            }
            DynamicObject subjectSystem = BusinessDataServiceHelper.loadSingleFromCache(dataEntity.getDynamicObject("subjectsystem").getPkValue(), "mrm_subject_system");
            ExRateSensitivityAnalysisModel gapAnalysisModel = new ExRateSensitivityAnalysisModel(
                    dataEntity.getDynamicObject("forexquote"),
                    dataEntity.getDynamicObject("currentanalysisobj"),
                    subjectSystem,
                    dataEntity.getDynamicObject("sectioncfg"),
                    dataEntity.getDynamicObject("basecurrency"),
                    dataEntity.getDynamicObject("scenariosimulation").getLong("id")
            );
            // The application id comes from the currbizappid operation variable when that is
            // non-empty, and otherwise defaults to mrm.
            String appId = EmptyUtil.isNoEmpty(getOperationVariable().get("currbizappid")) ?
                    getOperationVariable().get("currbizappid") : "mrm";
            gapAnalysisModel.analysis(appId);
            Set<String> tipPairs = gapAnalysisModel.getTipPairs();
            // Each pair is wrapped in quotation marks, and the message joins them with 、. For
            // example, pairs A and B give “A”、“B”, in set order.
            tipPairs = tipPairs.stream().map(o -> "“" + o + "”").collect(Collectors.toSet());
            // The check runs before the delete, so a bill that fails here keeps its existing
            // detail rows.
            if (!EmptyUtil.isEmpty(tipPairs)) {
                throw new KDBizException(String.format(ResManager.loadKDString("货币对%1$s在外汇报价“%2$s”中未设置报价方式，请设置报价方式来获取当前汇率。", "ExRateSensitivityAnalysisSaveService_0", "tmc-mrm-business", new Object[0]),
                        String.join("、", tipPairs),
                        dataEntity.getDynamicObject("forexquote").getString("number")));
            }
            DynamicObject[] bills = gapAnalysisModel.getGapAnalysisDetails().toArray(new DynamicObject[0]);
            for (DynamicObject bill : bills) {
                bill.set("srcbillid", dataEntity.getPkValue());
            }
            // Old details for this bill are removed before the new ones are saved, so repeated
            // saves replace rows rather than add to them.
            DeleteServiceHelper.delete("mrm_exrate_sens_detail", new QFilter[]{new QFilter("srcbillid", "=", dataEntity.getPkValue())});
            SaveServiceHelper.save(bills);
        }
    }
}
