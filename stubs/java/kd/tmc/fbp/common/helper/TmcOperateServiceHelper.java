// Stand-in for the treasury base layer's operation service: the host operation pipeline.
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.OperateOption;
import kd.bos.host.OperationPipeline;

public final class TmcOperateServiceHelper {
    private TmcOperateServiceHelper() {
    }

    /** Runs the entity's operation on stored ids; a failure is returned in the result, not thrown. */
    public static Object execOperateWithoutThrow(String operation, String entity, Object[] ids, OperateOption option) {
        try {
            return OperationPipeline.execute(entity, operation, ids, option);
        } catch (RuntimeException e) {
            OperationPipeline.Result result = new OperationPipeline.Result();
            result.getMessages().add(String.valueOf(e.getMessage()));
            return result;
        }
    }
}
