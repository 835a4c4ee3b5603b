// Stand-in for the treasury base layer's shared constants.
package kd.tmc.fbp.common.constant;

import java.math.BigDecimal;

public final class Constants {
    public static final BigDecimal ONE_HUNDRED = new BigDecimal(100);

    private Constants() {
    }
}
