// Stand-in for the platform's push result: the new target objects and a report per source bill.
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IRefrencedataProvider;

public class ConvertOperationResult {
    private final List<DynamicObject> targets = new ArrayList<>();
    private final List<SourceBillReport> billReports = new ArrayList<>();

    public void addTarget(DynamicObject target) {
        targets.add(target);
    }

    public void addBillReport(SourceBillReport report) {
        billReports.add(report);
    }

    /** False only when bills were selected and none of them could be converted. */
    public boolean isSuccess() {
        return !targets.isEmpty() || billReports.stream().allMatch(SourceBillReport::isSuccess);
    }

    /** The unsaved target objects, their references filled by the provider. */
    public List<DynamicObject> loadTargetDataObjects(IRefrencedataProvider provider, MainEntityType type) {
        provider.fillReferenceData(targets.toArray(), type);
        return new ArrayList<>(targets);
    }

    public List<SourceBillReport> getBillReports() {
        return billReports;
    }
}
