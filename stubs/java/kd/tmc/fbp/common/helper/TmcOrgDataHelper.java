// Stand-in for the treasury base layer's org permission helper: every user may use every stored organisation.
package kd.tmc.fbp.common.helper;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.servicehelper.QueryServiceHelper;

public final class TmcOrgDataHelper {
    private TmcOrgDataHelper() {
    }

    /** Org ids the user may use for the entity's permission item: here all stored bos_org ids. */
    public static List<Long> getAuthorizedBankOrgId(long userId, String appId, String entity, String permItem) {
        return QueryServiceHelper.query("bos_org", "id", null).stream()
                .map(org -> org.getLong("id")).collect(Collectors.toList());
    }
}
