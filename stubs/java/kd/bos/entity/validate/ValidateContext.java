// Stand-in for the platform's validation context: the operation's option and the errors found.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;

public class ValidateContext {
    private final OperateOption option;
    private final Map<ExtendedDataEntity, List<String>> errors = new LinkedHashMap<>();

    public ValidateContext(OperateOption option) {
        this.option = option;
    }

    public OperateOption getOption() {
        return option;
    }

    public void addError(ExtendedDataEntity entity, String message) {
        errors.computeIfAbsent(entity, k -> new ArrayList<>()).add(message);
    }

    public Map<ExtendedDataEntity, List<String>> getErrors() {
        return errors;
    }
}
