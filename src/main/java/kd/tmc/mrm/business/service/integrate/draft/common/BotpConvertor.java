/*
 * Turns source bills into target bills through the BOTP convert engine, pushing the given ids in
 * batches of at most getBotpMaxCount. Converted target objects go into the returned DataGetResult.
 * Failures are collected on the convertor itself, in failedCount, failedBillIds, failedBillNos and
 * errorMsg, which callers read after doConvert. These failure fields are never reset, so repeated
 * doConvert calls on one instance keep adding to them.
 */
package kd.tmc.mrm.business.service.integrate.draft.common;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.IRefrencedataProvider;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.service.botp.convert.ConvertEngine;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 集中工作台通过botp生成草稿
 */
public class BotpConvertor {

    private static final int BOTP_MAX_COUNT = 500; // 一次性生成上限500条

    private String sourceEntity;
    private String targetEntity;
    private String botpRuleId;
    private int failedCount;
    /**
     * The three failure lists stay null until the first failure is added, so their getters can
     * return null; doConvert appends to all three together, so one index describes one failed
     * bill.
     */
    private List<Object> failedBillIds;
    private List<Object> failedBillNos;
    private List<String> errorMsg;

    public int getFailedCount(){
        return failedCount;
    }

    public void setFailedCount(int failed){
        failedCount = failed;
    }

    public List<Object> getFailedBillIds() {
        return failedBillIds;
    }

    public List<Object> getFailedBillNos(){
        return failedBillNos;
    }

    public void addFailedBillIds(Object id) {
       if(this.failedBillIds == null){
           this.failedBillIds = new ArrayList<>(10);
       }
        failedBillIds.add(id);
    }

    public void addFailedBillNo(String billNo) {
       if(this.failedBillNos == null){
           this.failedBillNos = new ArrayList<>(10);
       }
        failedBillNos.add(billNo);
    }

    public List<String> getErrorMsg() { return errorMsg; }

    public void addErrorMsg(String msg) {
        if(this.errorMsg == null){
            this.errorMsg = new ArrayList<>(10); // 转换错误原因
        }
        errorMsg.add(msg);
    }


    public BotpConvertor(String sourceEntity, String targetEntity, String botpRuleId){
        this.sourceEntity = sourceEntity;
        this.targetEntity = targetEntity;
        this.botpRuleId = botpRuleId;
    }

    /**
     * 调用botp引擎生成单据
     */
    public DataGetResult doConvert(List<Object> listIds){

        PushArgs args = new PushArgs();
        args.setSourceEntityNumber(getSourceEntity());
        args.setTargetEntityNumber(getTargetEntity());

        DataGetResult dResult = new DataGetResult();

        int srcIdCount = listIds.size();
        int botpMaxCount = getBotpMaxCount();

        // The batch count rounds up: 1201 ids with a limit of 500 give 2 + 1 = 3 batches, covering
        // [0,500), [500,1000) and [1000,1201). An empty list gives no batch and an empty result.
        int botpLoop = (srcIdCount / botpMaxCount) + (srcIdCount % botpMaxCount > 0 ? 1 : 0);

        List<DynamicObject> resultList = new ArrayList<>(srcIdCount);
        IRefrencedataProvider refDataProvider = BusinessDataServiceHelper::loadRefence;
        for(int i=0; i<botpLoop; i++){

            int begin = i*botpMaxCount;
            int end = Math.min(begin + botpMaxCount, srcIdCount);

            List<ListSelectedRow> selectedRows = new ArrayList<>(end - begin);

            for(int j=begin; j< end; j++){
                ListSelectedRow row = new ListSelectedRow();
                row.setPrimaryKeyValue(listIds.get(j));
                selectedRows.add(row);
            }

            // The same PushArgs is reused across batches; each batch replaces its selected rows
            // and gets a fresh ConvertEngine.
            args.setRuleId(getBotpRuleId());
            args.setSelectedRows(selectedRows);
            ConvertEngine engine = new ConvertEngine();
            ConvertOperationResult result = engine.push(args);
            // Only a successful push contributes target objects, while the bill reports below are
            // read in either case.
            if(result.isSuccess()){

                MainEntityType mainType = MetadataServiceHelper.getDataEntityType(getTargetEntity());
                resultList.addAll(result.loadTargetDataObjects(refDataProvider, mainType));
            }
            //  失败原因：只记录前100条单据粒度的错误信息及对应的单据编号和id
            //  之后的失败单据只计入失败数量
            List<SourceBillReport> sReports = result.getBillReports();
            int failCount = 0;
            for(int k=0; k<sReports.size(); k++){
                SourceBillReport rp = sReports.get(k);
                if(!rp.isSuccess()){
                    // A failed bill adds to the count only when it carries a non-empty message,
                    // while its details are recorded either way.
                    if(EmptyUtil.isNoEmpty(rp.getFailMessage())){
                        ++failCount;
                    }

                    // Details are kept while fewer than 100 messages are stored, so across all
                    // batches at most 100 failures carry their number, id and message.
                    if(getErrorMsg() == null || getErrorMsg().size() < 100){
                        addErrorMsg(rp.getFailMessage());
                        addFailedBillNo(rp.getBillNo());
                        addFailedBillIds(rp.getBillId());
                    }

                }
            }

            setFailedCount(getFailedCount() + failCount);
        }

        dResult.setSuccessObjs(resultList);
        // A new DataGetResult starts at zero, so the success count equals the number of converted
        // target objects.
        dResult.setSuccessCount(dResult.getSuccessCount() + resultList.size());

        return dResult;
    }

    public String getSourceEntity() {
        return sourceEntity;
    }

    public String getTargetEntity() {
        return targetEntity;
    }

    public String getBotpRuleId() {
        return botpRuleId;
    }

    /**
     * botp一次性生成最大单据数
     */
    protected int getBotpMaxCount(){
        return BOTP_MAX_COUNT;
    }
}
