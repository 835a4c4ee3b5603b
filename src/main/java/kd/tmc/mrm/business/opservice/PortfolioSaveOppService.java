/*
 * When portfolio records of business type "unique" are saved, syncs the portfolio link on trade
 * bills with the record's entry list. It compares the entries being saved with those of the stored
 * record. Newly listed bills get the record's id as their portfolio, bills no longer listed get 0,
 * and bills in both lists are left untouched. Changed bills are grouped by entity name and saved
 * per group at the end.
 */
package kd.tmc.mrm.business.opservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class PortfolioSaveOppService extends AbstractTmcBizOppService {
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("biztype");
        selector.add("entrys.billid");
        selector.add("entrys.billentity");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        Map<String, List<DynamicObject>> updateList = new HashMap<>(dataEntities.length);
        for (DynamicObject dataEntity : dataEntities) {
            String biztype = dataEntity.getString("biztype");
            if ("unique".equals(biztype)) {
                // Only a record already in the database has an old entry list to compare with, so
                // a record saved for the first time links no bill here.
                if (TmcDataServiceHelper.exists(dataEntity.getPkValue(), "mrm_portfolio")) {
                    DynamicObject oldEntity = TmcDataServiceHelper.loadSingle(dataEntity.getPkValue(), "mrm_portfolio");
                    DynamicObjectCollection oldEntityEntrys = oldEntity.getDynamicObjectCollection("entrys");
                    // Maps each old bill id to its entity name; if a bill id is listed twice, the
                    // last entity name wins.
                    Map<String, String> oldTradeIds = new HashMap<>(oldEntityEntrys.size());
                    for (int i = 0; i < oldEntityEntrys.size(); i++) {
                        oldTradeIds.put(oldEntityEntrys.get(i).getString("billid"), oldEntityEntrys.get(i).getString("billentity"));
                    }
                    DynamicObjectCollection curEntityEntrys = dataEntity.getDynamicObjectCollection("entrys");
                    for (int i = 0; i < curEntityEntrys.size(); i++) {
                        String billid = curEntityEntrys.get(i).getString("billid");
                        // Example: old entries A and B, new entries B and C. C is not in the map
                        // and gets linked, B is removed from the map, and after the loop only A
                        // remains and is unlinked.
                        if (!oldTradeIds.containsKey(billid)) {
                            String billentity = curEntityEntrys.get(i).getString("billentity");
                            DynamicObject tradeBill = TmcDataServiceHelper.loadSingle(billid, billentity, "portfolio");
                            tradeBill.set("portfolio", dataEntity.getPkValue());
                            List<DynamicObject> entitys = updateList.get(billentity);
                            if (EmptyUtil.isEmpty(entitys)) {
                                entitys = new ArrayList<>(dataEntities.length);
                                updateList.put(billentity, entitys);
                            }
                            entitys.add(tradeBill);
                        } else {
                            // Removing matched ids leaves in the map only the bills dropped from
                            // the record.
                            oldTradeIds.remove(billid);
                        }
                    }
                    //删除头寸池的交易，这里置空处理
                    Iterator<Map.Entry<String, String>> droppedTrades = oldTradeIds.entrySet().iterator();
                    while (droppedTrades.hasNext()) {
                        Map.Entry<String, String> droppedTrade = droppedTrades.next();
                        String billentity = droppedTrade.getValue();
                        // Dropped bills are loaded with only the portfolio field, and setting it
                        // to 0 unlinks them the same way the delete operation does.
                        DynamicObject tradeBill = TmcDataServiceHelper.loadSingle(droppedTrade.getKey(), billentity, "portfolio");
                        tradeBill.set("portfolio", 0);
                        List<DynamicObject> entitys = updateList.get(billentity);
                        if (EmptyUtil.isEmpty(entitys)) {
                            entitys = new ArrayList<>(dataEntities.length);
                            updateList.put(billentity, entitys);
                        }
                        entitys.add(tradeBill);
                    }
                }
            }
        }
        // The link and unlink changes of all records are saved together, once per entity, after
        // the loop.
        for (List<DynamicObject> entitys : updateList.values()) {
            SaveServiceHelper.save(entitys.toArray(new DynamicObject[0]));
        }
    }
}
