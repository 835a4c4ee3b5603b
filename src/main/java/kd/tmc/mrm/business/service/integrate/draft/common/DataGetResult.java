/*
 * Collects the outcome of a data fetch: success and failure counts, the converted objects, and the
 * ids, numbers and messages of failed bills. BotpConvertor fills successObjs and successCount; the
 * failure lists are filled through their setters or add methods.
 */
package kd.tmc.mrm.business.service.integrate.draft.common;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class DataGetResult {
   private int successCount;
   private int failedCount;
   /**
    * The failure lists start null and are created on the first add, so readers must handle null;
    * successObjs starts as an empty list instead.
    */
   private List<Object> failedBillIds;
   private List<Object> failedBillNos;
   private List<String> errorMsg; // 错误提示信息，跟failedBillNos一一对应
   private List<DynamicObject> successObjs = new ArrayList<>();

    public List<DynamicObject> getSuccessObjs() {
        return successObjs;
    }

    public void setSuccessObjs(List<DynamicObject> successObjs) {
        this.successObjs = successObjs;
    }

    public List<Object> getFailedBillNos() {
        return failedBillNos;
    }

    public void setFailedBillNos(List<Object> failedBillNos) {
        this.failedBillNos = failedBillNos;
    }

    public int getSuccessCount() {
        return successCount;
    }

    public void setSuccessCount(int successCount) {
        this.successCount = successCount;
    }

    public int getFailedCount() {
        return failedCount;
    }

    public void setFailedCount(int failedCount) {
        this.failedCount = failedCount;
    }

    public List<Object> getFailedBillIds() {
        return failedBillIds;
    }

    public void setFailedBillIds(List<Object> failedBillIds) {
        this.failedBillIds = failedBillIds;
    }

    public List<String> getErrorMsg() {
        return errorMsg;
    }

    /**
     * Creates the list on first use, then appends; pair each call with addErrorMsg so the two
     * lists stay aligned.
     */
    public void addFailedBillNo(String billNo) {
        if (this.failedBillNos == null) {
            this.failedBillNos = new ArrayList<>(10);
        }
        failedBillNos.add(billNo);
    }
    public void addErrorMsg(String msg) {
        if (this.errorMsg == null) {
            this.errorMsg = new ArrayList<>(10); // 转换错误原因
        }
        errorMsg.add(msg);
    }


    public void setErrorMsg(List<String> errorMsg) {
        this.errorMsg = errorMsg;
    }
}
