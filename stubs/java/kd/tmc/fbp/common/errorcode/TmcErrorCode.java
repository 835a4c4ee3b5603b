// Stand-in for the treasury base layer's error codes.
package kd.tmc.fbp.common.errorcode;

public final class TmcErrorCode {
    public static final ErrorCode COMMON = new ErrorCode("tmc.common");

    private TmcErrorCode() {
    }

    public static class ErrorCode {
        private final String code;

        public ErrorCode(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }
}
