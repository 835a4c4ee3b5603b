/*
 * Scheduled task that deletes interest-rate and exchange-rate gap drafts created before a cutoff
 * date. The cutoff is the current date moved back by the daysago parameter, or 365 days. Each
 * cleanup method collects the ids of older drafts and drops those still referenced by an analysis
 * object or a gap analysis. It then deletes the rest through the delete operation with a
 * bycleartask variable set.
 */
package kd.tmc.mrm.business.task;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

public class ClearHisDraftTask extends AbstractTask {
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> paramMap) throws KDException {
        Date pdate = DateUtils.getCurrentDate();

        // 传入的参数 - daysago（天数）: 用于删除多少天之前生成的所有草稿
        int days = 365;
        // daysago must be a String holding an integer; zero or negative values keep the 365-day
        // default, and non-numeric text throws NumberFormatException.
        if (paramMap!=null){
            String pdays = (String)paramMap.get("daysago");
            if (EmptyUtil.isNoEmpty(pdays)){
                int pd = Integer.parseInt(pdays);
                days = pd>0?pd:days;
            }
        }
        pdate = DateUtils.getLastDay(pdate,days);

        // The two cleanups use separate entities and run one after the other on the same cutoff.
        clearInrateDraft(pdate);
        clearExrateDraft(pdate);
    }

    //利率缺口草稿
    private void clearInrateDraft(Date pdate){
        // Strictly earlier than the cutoff; drafts created exactly at it are kept.
        QFilter qf = new QFilter("draftcreatetime","<",pdate);
        List<Long> draftIds = new ArrayList<>(10);
        DataSet ds = QueryServiceHelper.queryDataSet("query-hist-draft", "mrm_rate_draft",
                "id",qf.toArray(),null);

        // All matching ids are loaded into memory before any reference checks.
        ds.forEach(v->draftIds.add(v.getLong("id")));
        ds.close();

        //如果被存续业务分析对象占用，则不能删除
        if (draftIds.size()>0) {
            DataSet anlyDraftDS = QueryServiceHelper.queryDataSet("query",
                    "mrm_analysisobj", "draft.id",
                    new QFilter("draft.id", "in", draftIds).toArray(), null).distinct();
            // getLong returns a Long, so remove(Object) drops that id by value rather than by
            // index.
            anlyDraftDS.forEach(v -> draftIds.remove(v.getLong("draft.id")));
            anlyDraftDS.close();

            //如果被缺口分析占用，则不能删除
            DataSet gapDraftDS = QueryServiceHelper.queryDataSet("query",
                    "mrm_gap_analysis", "draft.id",
                    new QFilter("draft.id", "in", draftIds).toArray(), null).distinct();
            gapDraftDS.forEach(v -> draftIds.remove(v.getLong("draft.id")));
            gapDraftDS.close();
        }

        if (draftIds.size()>0) {
            OperateOption delOption = OperateOption.create();
            delOption.setVariableValue("bycleartask", "true");
            // Delete failures are not thrown, so drafts that fail to delete stay and are picked up
            // again on a later run.
            TmcOperateServiceHelper.execOperateWithoutThrow("delete", "mrm_rate_draft", draftIds.toArray(), delOption);
        }
    }
    //汇率缺口草稿
    private void clearExrateDraft(Date pdate){
        // Exchange-rate drafts are filtered on draftcreatedate, not draftcreatetime.
        QFilter qf = new QFilter("draftcreatedate","<",pdate);
        List<Long> draftIds = new ArrayList<>(10);
        DataSet ds = QueryServiceHelper.queryDataSet("query-hist-draft", "mrm_exrate_draft",
                "id",qf.toArray(),null);

        ds.forEach(v->draftIds.add(v.getLong("id")));
        ds.close();

        //如果被存续业务分析对象占用，则不能删除
        if (draftIds.size()>0) {
            DataSet anlyDraftDS = QueryServiceHelper.queryDataSet("query",
                    "mrm_exrate_analysisobj", "draft.id",
                    new QFilter("draft.id", "in", draftIds).toArray(), null).distinct();
            anlyDraftDS.forEach(v -> draftIds.remove(v.getLong("draft.id")));
            anlyDraftDS.close();

            //如果被缺口分析占用，则不能删除
            DataSet gapDraftDS = QueryServiceHelper.queryDataSet("query",
                    "mrm_exrate_gap_analysis", "draft.id",
                    new QFilter("draft.id", "in", draftIds).toArray(), null).distinct();
            gapDraftDS.forEach(v -> draftIds.remove(v.getLong("draft.id")));
            gapDraftDS.close();
        }

        // Only drafts referenced by neither an exchange-rate analysis object nor an exchange-rate
        // gap analysis reach the delete.
        if (draftIds.size()>0) {
            OperateOption delOption = OperateOption.create();
            delOption.setVariableValue("bycleartask", "true");
            TmcOperateServiceHelper.execOperateWithoutThrow("delete", "mrm_exrate_draft", draftIds.toArray(), delOption);
        }
    }
}
