/*
 * Resolves counterparty objects for exchange-rate drafts from id lists. Each public method loads
 * the rows whose id is in the given list and writes into the caller's map in place. Suppliers and
 * customers go through a shared lookup that stores their bizpartner reference, and users are
 * stored as the loaded row itself. Entries for other ids stay, and a returned id overwrites its
 * old entry.
 */
package kd.tmc.mrm.common.helper;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * @Description 汇率底稿转换后的交易对手：供应商、客户转为商务伙伴，用户取其本身
 */
public class ExRateDraftBotpHelper {

    /**
     * 供应商id -> 商务伙伴. Suppliers not found or without a business partner are left out.
     */
    public static void getSupplierBizPartnerId(Map<Long, DynamicObject> supplierBizPartnerMap, List<Long> supplierIds) {
        putBizPartner(supplierBizPartnerMap, "bd_supplier", supplierIds);
    }

    /**
     * 客户id -> 商务伙伴, as for suppliers.
     */
    public static void getCustomerBizPartnerId(Map<Long, DynamicObject> customerBizPartnerMap, List<Long> customerIds) {
        putBizPartner(customerBizPartnerMap, "bd_customer", customerIds);
    }

    /**
     * 用户id -> 用户 (its name becomes the counterparty text).
     */
    public static void getBosUser(Map<Long, DynamicObject> userMap, List<Long> userIds) {
        // The stored object is the query row holding only id and name; ids without a row get no
        // entry.
        for (DynamicObject user : BusinessDataServiceHelper.load("bos_user", "id,name",
                new QFilter("id", "in", userIds).toArray())) {
            userMap.put(user.getLong("id"), user);
        }
    }

    /**
     * Keys are the supplier or customer ids, not the partner ids, so one partner can appear under
     * several keys.
     */
    private static void putBizPartner(Map<Long, DynamicObject> out, String entity, List<Long> ids) {
        for (DynamicObject partner : BusinessDataServiceHelper.load(entity, "id,bizpartner",
                new QFilter("id", "in", ids).toArray())) {
            DynamicObject bizPartner = partner.getDynamicObject("bizpartner");
            if (bizPartner != null) {
                out.put(partner.getLong("id"), bizPartner);
            }
        }
    }
}
