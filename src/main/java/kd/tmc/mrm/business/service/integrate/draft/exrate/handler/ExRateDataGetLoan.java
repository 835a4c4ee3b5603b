/*
 * Loan extractor that keeps the inherited conversion and only narrows the draft query, by ANDing
 * the inherited custom filter onto the default filter for the loan source entity and type.
 */
package kd.tmc.mrm.business.service.integrate.draft.exrate.handler;

import kd.bos.orm.query.QFilter;
import kd.tmc.mrm.common.helper.DataGetDefFilterHelper;

/**
 * 贷款取数实现
 */
public class ExRateDataGetLoan extends ExRateDataGetBotpDefault {

    /**
     * 获取草稿单数据查询条件：默认条件与自定义条件合并
     * @return
     */
    @Override
    protected QFilter getQFilter(){
        QFilter cusQF = super.getQFilter();
        QFilter defQF = DataGetDefFilterHelper.getDefQFilter(getSourceEntity(), getSourceType());
        defQF.and(cusQF);
        return defQF;
    }
}
