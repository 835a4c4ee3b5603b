// Stand-in for the treasury base layer's validator base class, run by the host pipeline.
package kd.tmc.fbp.business.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ValidateContext;
import kd.bos.exception.KDBizException;

public abstract class AbstractTmcBizOppValidator {
    protected ValidateContext validateContext;

    public List<String> getSelector() {
        List<String> selector = new ArrayList<>();
        selector.add("id");
        return selector;
    }

    public abstract void validate(ExtendedDataEntity[] dataEntities) throws KDBizException;

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        validateContext.addError(dataEntity, message);
    }

    public void setValidateContext(ValidateContext validateContext) {
        this.validateContext = validateContext;
    }
}
