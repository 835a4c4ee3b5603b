// Stand-in for the platform's numbering service: unique numbers per entity.
package kd.bos.servicehelper.coderule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;

public final class CodeRuleServiceHelper {
    private CodeRuleServiceHelper() {
    }

    /**
     * Both the object and orgId arguments are ignored, so the number is just the upper-cased
     * entity name, a hyphen and the store's next id, not the number from the entity's coding rule
     * that the platform service returns.
     */
    public static String getNumber(String entity, DynamicObject object, String orgId) {
        return entity.toUpperCase() + "-" + DataStore.get().newId();
    }

    public static String[] getBatchNumber(String entity, DynamicObject object, String orgId, int count) {
        String[] numbers = new String[count];
        for (int i = 0; i < count; i++) {
            numbers[i] = getNumber(entity, object, orgId);
        }
        return numbers;
    }
}
