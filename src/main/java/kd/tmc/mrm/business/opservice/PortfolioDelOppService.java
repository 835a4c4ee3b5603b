/*
 * For portfolio records of business type "unique", clears the portfolio link on each trade bill
 * listed in the record's entries and saves those bills. getSelector adds the header and entry
 * fields that process reads. process loads each linked bill with only its portfolio field and sets
 * that field to 0. It then groups the bills by entity name and saves each group once all records
 * have been walked.
 */
package kd.tmc.mrm.business.opservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class PortfolioDelOppService extends AbstractTmcBizOppService {
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("biztype");
        selector.add("billstatus");
        selector.add("entrys.billid");
        selector.add("entrys.billentity");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        Map<String, List<DynamicObject>> result = new HashMap<>();
        for (DynamicObject dataEntity : dataEntities) {
            String biztype = dataEntity.getString("biztype");
            // Records of any other business type are skipped, so their bills keep their portfolio.
            if ("unique".equals(biztype)) {
                DynamicObjectCollection entityEntrys = dataEntity.getDynamicObjectCollection("entrys");
                for (int i = 0; i < entityEntrys.size(); i++) {
                    String billid = entityEntrys.get(i).getString("billid");
                    String billentity = entityEntrys.get(i).getString("billentity");
                    // Each bill is loaded by id and entity name, with only the portfolio field
                    // selected.
                    DynamicObject tradeBill = TmcDataServiceHelper.loadSingle(billid, billentity, "portfolio");
                    tradeBill.set("portfolio", 0);
                    List<DynamicObject> entitys = result.get(billentity);
                    // The first bill of an entity creates its list; the record count is only a
                    // capacity hint.
                    if (EmptyUtil.isEmpty(entitys)) {
                        entitys = new ArrayList<>(dataEntities.length);
                        result.put(billentity, entitys);
                    }
                    entitys.add(tradeBill);
                }
            }
        }
        // Each group holds bills of one entity, so each save call gets objects of a single type.
        for (List<DynamicObject> updateList : result.values()) {
            SaveServiceHelper.save(updateList.toArray(new DynamicObject[0]));
        }
    }
}
