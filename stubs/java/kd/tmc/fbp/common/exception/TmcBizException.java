// Stand-in for the treasury base layer's business exception.
package kd.tmc.fbp.common.exception;

import kd.bos.exception.KDBizException;
import kd.tmc.fbp.common.errorcode.TmcErrorCode;

public class TmcBizException extends KDBizException {
    public TmcBizException(TmcErrorCode.ErrorCode code, Object... args) {
        super(args.length == 0 ? code.getCode() : String.valueOf(args[0]));
    }
}
