/*
 * Builds the source query filter by taking the default filter DataGetDefFilterHelper gives for the
 * source entity and source type, then AND-ing the parent's conversion-rule filter onto it.
 */
package kd.tmc.mrm.business.service.integrate.draft.exrate.handler;

import kd.bos.orm.query.QFilter;
import kd.tmc.mrm.common.helper.DataGetDefFilterHelper;

/**
 * 存款计息底稿提取类
 */
public class ExRateDataGetDeposit extends ExRateDataGetBotpDefault {

    @Override
    protected QFilter getQFilter() {
        QFilter cusQF = super.getQFilter();
        QFilter defQF = DataGetDefFilterHelper.getDefQFilter(getSourceEntity(), getSourceType());
        defQF.and(cusQF);
        return defQF;
    }
}
