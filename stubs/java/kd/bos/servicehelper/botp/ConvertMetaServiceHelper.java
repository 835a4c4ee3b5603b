// Stand-in for the platform's conversion-metadata service: the rule files of ConvertRuleCache.
package kd.bos.servicehelper.botp;

import kd.bos.entity.botp.ConvertRuleCache;
import kd.bos.entity.botp.ConvertRuleElement;

public final class ConvertMetaServiceHelper {
    private ConvertMetaServiceHelper() {
    }

    public static ConvertRuleElement loadRule(String ruleId) {
        return ConvertRuleCache.loadRule(ruleId);
    }
}
