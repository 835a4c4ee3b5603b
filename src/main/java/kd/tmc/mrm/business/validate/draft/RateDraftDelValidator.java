/*
 * Blocks deletion of rate business drafts that other bills still use. Three batched queries, one
 * each against the analysis object, gap analysis and sensitivity analysis entities, are grouped by
 * draft id in `getUseBills`. `validate` then looks up each draft being deleted in the three maps
 * and adds one error per kind of referencing bill. Each error lists at most ten bill numbers,
 * shortened by `subListStr`.
 */
package kd.tmc.mrm.business.validate.draft;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 利率业务底稿删除校验器
 */
public class RateDraftDelValidator extends AbstractTmcBizOppValidator {

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        // Collecting every primary key first lets each referencing entity be queried once for the
        // whole batch rather than once per draft.
        Object[] ids = Arrays.stream(extendedDataEntities).map(v -> v.getDataEntity().getPkValue()).toArray();
        Map<Long, List<String>> anlyObs = getUseBills(ids, "mrm_analysisobj");
        Map<Long, List<String>> gapAnlyObs = getUseBills(ids, "mrm_gap_analysis");
        Map<Long, List<String>> sensAnlyObs = getUseBills(ids, "mrm_sensitivity");
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            // A draft with no referencing bills has no key in a map, so the matching list below
            // comes back null.
            Long id = dataEntity.getLong("id");
            List<String> anlys = anlyObs.get(id);
            List<String> gapAnlys = gapAnlyObs.get(id);
            List<String> sensAnlys = sensAnlyObs.get(id);
            // The three checks are independent, so one draft can get up to three error messages,
            // one per referencing bill type.
            if (EmptyUtil.isNoEmpty(anlys)) {
                String anlysBillnoStr = subListStr(anlys);
                addErrorMessage(extendedDataEntity,
                        ResManager.loadKDString("该利率业务底稿已生成分析对象: %s。删除底稿前请先删除关联分析对象。",
                                "RateDraftDelValidator_0", "tmc-mrm-business",
                                anlysBillnoStr));
            }
            if (EmptyUtil.isNoEmpty(gapAnlys)) {
                String gapBillnoStr = subListStr(gapAnlys);
                addErrorMessage(extendedDataEntity,
                        ResManager.loadKDString("该利率业务底稿已被缺口分析引用: %s。删除底稿前请先删除缺口分析。",
                                "RateDraftDelValidator_1", "tmc-mrm-business",
                                gapBillnoStr));
            }
            if (EmptyUtil.isNoEmpty(sensAnlys)) {
                String sensBillnoStr = subListStr(sensAnlys);
                addErrorMessage(extendedDataEntity,
                        ResManager.loadKDString("该利率业务底稿已被敏感性分析引用: %s。删除底稿前请先删除敏感性分析。",
                                "RateDraftDelValidator_2", "tmc-mrm-business",
                                sensBillnoStr));
            }
        }
    }

    /**
     * Builds the bill-number text for an error message. Up to ten numbers are joined with commas,
     * and "..." is appended when more exist. For example, 12 numbers give the first ten followed
     * by ",...", 3 numbers give all three, and an empty list gives an empty string.
     */
    private String subListStr(List<String> strList) {
        List<String> result = new ArrayList<>(10);
        if (EmptyUtil.isNoEmpty(strList)) {
            int size = strList.size();
            result.addAll(strList.subList(0, Math.min(size, 10)));
            if (size > 10) {
                result.add("...");
            }
        }
        return String.join(",", result);
    }

    /**
     * Returns a map from draft id to the numbers of bills in `billEntity` whose `draft.id` is one
     * of `ids`. Drafts with no referencing bills are absent from the map.
     */
    private Map<Long, List<String>> getUseBills(Object[] ids, String billEntity) {
        DataSet anlyDraftDS = null;
        try {
            String selectProps = "billno, draft.id";
            // 兼容分析对象编号
            if ("mrm_analysisobj".equals(billEntity)) {
                // The analysis object keeps its code in `number`, not `billno`. Aliasing it as
                // `billno` lets the loop below read the same column name for all three entities.
                selectProps = "number as billno, draft.id";
            }
            anlyDraftDS = QueryServiceHelper.queryDataSet("query",
                    billEntity, selectProps, new QFilter("draft.id", "in", ids).toArray(), null);
            Map<Long, List<String>> draftId2BillNo = new HashMap<>(10);
            Iterator<Row> iter = anlyDraftDS.iterator();
            while (iter.hasNext()) {
                Row row = iter.next();
                // Rows are grouped per draft id, and the list is created on first sight of an id.
                // Two analysis objects on draft 7 yield `{7: [n1, n2]}`.
                Long draftId = row.getLong("draft.id");
                List<String> associateBills = draftId2BillNo.get(draftId);
                if (associateBills == null) {
                    associateBills = new ArrayList<>(10);
                    draftId2BillNo.put(draftId, associateBills);
                }
                associateBills.add(row.getString("billno"));
            }
            return draftId2BillNo;
        } finally {
            // The DataSet is closed in `finally` so it is released even when the query or
            // iteration throws.
            if (anlyDraftDS != null) {
                anlyDraftDS.close();
            }
        }
    }
}
