/*
 * Stops deletion of predicted cash flow bills that an analysis object still lists in its
 * `draftdataentry` rows. Each bill is checked with its own query. The numbers of all referencing
 * analysis objects go into the error message, with no limit on how many.
 */
package kd.tmc.mrm.business.validate.predict;

import java.util.Arrays;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/**
 * 预测现金流量删除校验器
 *
 */
public class PredictDeleteValidator extends AbstractTmcBizOppValidator {

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {

        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {

            DynamicObject dataEntity = extendedDataEntity.getDataEntity();

            // The match is on the entry field `draftdatabillno` holding this bill's primary key,
            // so any analysis object with such a row is returned.
            QFilter qFilter=new QFilter("draftdataentry.draftdatabillno", "=", dataEntity.getPkValue());
            DynamicObject[] billnos = TmcDataServiceHelper.load("mrm_analysisobj", "number", qFilter.toArray());
            if(billnos!=null&&billnos.length>0){
                // Every matching number is joined with commas, so a bill used by many analysis
                // objects produces a long message.
                String billno = Arrays.stream(billnos).map(e -> e.getString("number")).collect(Collectors.joining(","));

                addErrorMessage(extendedDataEntity, ResManager.loadKDString("被分析对象引用，请从以下分析对象中移除后删除：%s。",
                        "PredictDeleteValidator_0", "tmc-mrm-business",
                        billno));
            }


        }
    }


}
