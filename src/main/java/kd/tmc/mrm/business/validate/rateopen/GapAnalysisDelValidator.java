/*
 * Refuses deletion of repricing gap analysis bills that a sensitivity analysis bill references
 * through its `gapanalysis` field. Each bill is checked with its own query. The error lists every
 * referencing sensitivity bill number, joined with commas.
 */
package kd.tmc.mrm.business.validate.rateopen;

import java.util.Arrays;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

public class GapAnalysisDelValidator extends AbstractTmcBizOppValidator{

    @Override
    public void validate(ExtendedDataEntity[] dataEntitys) throws KDBizException {

        for (ExtendedDataEntity extendedDataEntity : dataEntitys) {

            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            // The filter matches sensitivity bills whose `gapanalysis` equals this bill's primary
            // key.
            QFilter qFilter=new QFilter("gapanalysis", "=", dataEntity.getPkValue());

            DynamicObject[] billnos = TmcDataServiceHelper.load("mrm_sensitivity", "billno", qFilter.toArray());
            // Loading only `billno` is enough here, because the loaded objects are used only for
            // their numbers in the message.
            if(billnos!=null&&billnos.length>0){
                String billnoStr = Arrays.stream(billnos).map(e -> e.getString("billno")).collect(Collectors.joining(","));
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("删除失败，该重定价缺口分析单据已被敏感性分析单据引用。删除前请先解除引用关系:%s。",
                        "GapAnalysisDelValidator_0", "tmc-mrm-business", billnoStr));
            }

        }
    }
}
