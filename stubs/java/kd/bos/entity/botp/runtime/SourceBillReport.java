// Stand-in for the platform's per-source-bill push report.
package kd.bos.entity.botp.runtime;

public class SourceBillReport {
    private final Object billId;
    private final String billNo;
    private final String failMessage;

    public SourceBillReport(Object billId, String billNo, String failMessage) {
        this.billId = billId;
        this.billNo = billNo;
        this.failMessage = failMessage;
    }

    public Object getBillId() {
        return billId;
    }

    public String getBillNo() {
        return billNo;
    }

    /** Empty when the bill was converted. */
    public String getFailMessage() {
        return failMessage == null ? "" : failMessage;
    }

    public boolean isSuccess() {
        return failMessage == null;
    }
}
