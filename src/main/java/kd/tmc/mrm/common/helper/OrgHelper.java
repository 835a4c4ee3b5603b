package kd.tmc.mrm.common.helper;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * <h3>组织权限辅助类</h3>
 */
public class OrgHelper {

    /* 权限项: 查看 */
    private static final String PERM_ITEM_VIEW = "47150e89000000ac";

    /**
     * The organisations the current user may see in the app's entity, narrowed to the chosen ones
     * (orgs, rows of a multi-select taken from the view orgView of type viewType) when some are
     * chosen. Null means unrestricted: nothing is chosen and the user may see every organisation.
     */
    public static List<Long> getPermOrgIds(DynamicObject orgView, DynamicObjectCollection orgs, String viewType, String appId, String entityNumber) {
        List<Long> permOrgIds = TmcOrgDataHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(), appId, entityNumber, PERM_ITEM_VIEW);
        if (EmptyUtil.isEmpty(orgs)) {
            // 拥有全部组织权限时不限制组织
            Set<Long> allOrgIds = QueryServiceHelper.query("bos_org", "id", null).stream()
                    .map(row -> row.getLong("id")).collect(Collectors.toSet());
            return new HashSet<>(permOrgIds).containsAll(allOrgIds) ? null : permOrgIds;
        }
        Set<Long> selectedOrgIds = orgs.stream().map(row -> row.getLong("fbasedataid")).collect(Collectors.toSet());
        return permOrgIds.stream().filter(selectedOrgIds::contains).collect(Collectors.toList());
    }
}
