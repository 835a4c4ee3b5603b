// Stand-in platform internals: runs an entity's operation as its metadata binds it: validators
// (records with errors drop out), services (beforeProcess, then process), then the operation
// type's own action (save stores, delete removes, enable/disable set enable and store).
package kd.bos.host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.validate.ValidateContext;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

public final class OperationPipeline {
    private OperationPipeline() {
    }

    /** What an operation did: the validators' messages and the records that went through. */
    public static class Result {
        private final List<String> messages = new ArrayList<>();
        private final List<Object> successPkIds = new ArrayList<>();

        public List<String> getMessages() {
            return messages;
        }

        public List<Object> getSuccessPkIds() {
            return successPkIds;
        }

        public boolean isSuccess() {
            return messages.isEmpty();
        }
    }

    /** Runs the operation on stored records; a missing id is reported as a message. */
    public static Result execute(String entity, String operation, Object[] ids, OperateOption option) {
        List<DynamicObject> objects = new ArrayList<>();
        List<String> missing = new ArrayList<>();
        for (Object id : ids) {
            DynamicObject object = DataStore.get().loadReference(entity, id);
            if (object == null) {
                missing.add(entity + " " + id + ": no such record");
            } else {
                objects.add(object);
            }
        }
        Result result = execute(entity, operation, objects.toArray(new DynamicObject[0]), option);
        result.getMessages().addAll(0, missing);
        return result;
    }

    @SuppressWarnings("unchecked")
    public static Result execute(String entity, String operation, DynamicObject[] objects, OperateOption option) {
        MainEntityType type = Metadata.entity(entity);
        Map<String, Object> binding = type.getOperations().get(operation.toLowerCase(Locale.ROOT));
        if (binding == null) {
            throw new KDException(entity + " has no operation " + operation);
        }
        OperateOption opOption = option == null ? OperateOption.create() : option;
        Result result = new Result();
        List<ExtendedDataEntity> valid = new ArrayList<>();
        for (DynamicObject object : objects) {
            valid.add(new ExtendedDataEntity(object));
        }
        ValidateContext context = new ValidateContext(opOption);
        for (String name : list(binding.get("validators"))) {
            AbstractTmcBizOppValidator validator = (AbstractTmcBizOppValidator) create(name);
            validator.setValidateContext(context);
            validator.getSelector();
            validator.validate(valid.toArray(new ExtendedDataEntity[0]));
            valid.removeIf(context.getErrors()::containsKey);
        }
        context.getErrors().forEach((data, messages) -> messages.forEach(m -> result.getMessages().add(describe(data.getDataEntity()) + ": " + m)));
        if (valid.isEmpty()) {
            return result;
        }
        DynamicObject[] dataEntities = new DynamicObject[valid.size()];
        for (int i = 0; i < dataEntities.length; i++) {
            dataEntities[i] = valid.get(i).getDataEntity();
        }
        List<AbstractTmcBizOppService> services = new ArrayList<>();
        for (String name : list(binding.get("services"))) {
            AbstractTmcBizOppService service = (AbstractTmcBizOppService) create(name);
            service.setOperationVariable(new LinkedHashMap<>(opOption.getVariables()));
            service.getSelector();
            services.add(service);
        }
        for (AbstractTmcBizOppService service : services) {
            service.beforeProcess(valid);
        }
        String kind = binding.get("type") == null ? operation.toLowerCase(Locale.ROOT) : (String) binding.get("type");
        try (TXHandle tx = TX.required()) {
            try {
                if ("save".equals(kind)) {
                    // as the platform's save does, new bills get their ids before the transaction's plug-ins
                    Arrays.stream(dataEntities).forEach(Records::assignId);
                }
                for (AbstractTmcBizOppService service : services) {
                    service.process(dataEntities);
                }
                act(kind, type, dataEntities);
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
        for (DynamicObject object : dataEntities) {
            result.getSuccessPkIds().add(object.getPkValue());
        }
        return result;
    }

    private static void act(String kind, MainEntityType type, DynamicObject[] objects) {
        switch (kind) {
            case "save":
                SaveServiceHelper.save(objects);
                break;
            case "delete":
                Object[] pks = new Object[objects.length];
                for (int i = 0; i < pks.length; i++) {
                    pks[i] = objects[i].getPkValue();
                }
                DeleteServiceHelper.delete(type, pks);
                break;
            case "enable":
            case "disable":
                for (DynamicObject object : objects) {
                    object.set("enable", "enable".equals(kind));
                }
                SaveServiceHelper.save(objects);
                break;
            case "donothing":
                break;
            default:
                throw new KDException("unknown operation type " + kind);
        }
    }

    /** A record as messages name it: entity, id and its number when it has one. */
    public static String describe(DynamicObject object) {
        String text = object.getDataEntityType().getName() + " " + object.getPkValue();
        for (String field : Arrays.asList("billno", "number")) {
            if (object.containsProperty(field) && object.getString(field) != null) {
                return text + " (" + object.getString(field) + ")";
            }
        }
        return text;
    }

    @SuppressWarnings("unchecked")
    private static List<String> list(Object value) {
        return value == null ? Collections.emptyList() : (List<String>) value;
    }

    private static Object create(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new KDException("cannot create plug-in " + className, e);
        }
    }
}
