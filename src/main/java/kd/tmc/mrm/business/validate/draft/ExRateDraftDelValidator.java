/*
 * Blocks deleting an exchange-rate draft while other records still point at it. For each draft,
 * its id is looked up in three referencing entities: analysis objects, gap analyses and
 * sensitivity analyses. Each entity with hits adds its own error listing the referencing numbers.
 * getUseBillNoList fetches at most TOP numbers, and subListStr shortens them for the message.
 */
package kd.tmc.mrm.business.validate.draft;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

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

public class ExRateDraftDelValidator extends AbstractTmcBizOppValidator {
    /**
     * Eleven rows are fetched so that subListStr, which shows ten, can tell whether more exist:
     * eleven hits print ten numbers followed by "...".
     */
    private final static int TOP = 11;

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            Long id = dataEntity.getLong("id");
            //分析对象
            List<String> anlys = getUseBillNoList(id, "mrm_exrate_analysisobj", TOP);
            if (EmptyUtil.isNoEmpty(anlys)) {
                String anlysBillnoStr = subListStr(anlys);
                addErrorMessage(extendedDataEntity,
                        ResManager.loadKDString("该汇率业务底稿已生成分析对象: %s。删除底稿前请先删除关联分析对象。", "ExRateDraftDelValidator_0", "tmc-mrm-business", anlysBillnoStr));
            }
            //敞口
            List<String> gapAnlys = getUseBillNoList(id, "mrm_exrate_gap_analysis", TOP);
            if (EmptyUtil.isNoEmpty(gapAnlys)) {
                String gapBillnoStr = subListStr(gapAnlys);
                addErrorMessage(extendedDataEntity,
                        ResManager.loadKDString("该汇率业务底稿已被敞口分析引用: %s。删除底稿前请先删除敞口分析。", "ExRateDraftDelValidator_1", "tmc-mrm-business", gapBillnoStr));
            }
            //敏感性
            List<String> sensList = getUseBillNoList(id, "mrm_exrate_sensitivity", TOP);
            if (EmptyUtil.isNoEmpty(sensList)) {
                String sensBillnoStr = subListStr(sensList);
                addErrorMessage(extendedDataEntity,
                        ResManager.loadKDString("该汇率业务底稿已被敏感性分析引用: %s。删除底稿前请先删除敏感性分析。", "ExRateDraftDelValidator_2", "tmc-mrm-business", sensBillnoStr));
            }
        }
    }

    /**
     * Joins at most ten entries with commas and appends "..." past ten; for example [a, b, c]
     * gives "a,b,c", and an empty list gives an empty string.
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


    private List<String> getUseBillNoList(Object draftid, String billEntity, int top) {
        DataSet billNoDS = null;
        List<String> billNoList = new ArrayList<>(top);
        try {

            String selectProps = "billno";
            // Analysis objects are read through their number field, aliased to billno so that the
            // row reading below works for all three entities.
            if ("mrm_exrate_analysisobj".equals(billEntity)) {
                selectProps = "number as billno";
            }

            // Rows are filtered on draft.id equal to the given id and capped at top. No order is
            // given, so which numbers appear is not fixed.
            billNoDS = QueryServiceHelper.queryDataSet("query", billEntity, selectProps,
                    new QFilter("draft.id", "=", draftid).toArray(), null, top);

            Iterator<Row> iter = billNoDS.iterator();
            while (iter.hasNext()) {
                Row row = iter.next();
                billNoList.add(row.getString("billno"));
            }
            return billNoList;
        } finally {
            // The DataSet is closed in finally, so it is released even when iteration throws.
            if (billNoDS != null) {
                billNoDS.close();
            }
        }

    }

}
