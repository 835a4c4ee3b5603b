// Stand-in for the host program that loads this module: reads the store file, runs one command
// (op, task, or an analysis model's form part), prints what happened and writes the store back.
package kd.bos.host;

import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.core.type.TypeReference;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class HostRunner {
    private HostRunner() {
    }

    public static void main(String[] args) {
        System.exit(run(System.out, args));
    }

    /** Runs one command on a store file; 0 when it ran, 1 when it failed, 2 for bad arguments. */
    public static int run(PrintStream out, String... args) {
        if (args.length < 2) {
            out.println("usage: STORE op ENTITY OPERATION IDS|@FILE [name=value ...] | STORE task CLASS [JSON]");
            return 2;
        }
        File file = new File(args[0]);
        int code = 0;
        try {
            DataStore store = DataStore.open(file);
            Map<String, Map<Object, Map<String, Object>>> before = store.snapshot();
            List<String> rest = Arrays.asList(args).subList(2, args.length);
            try {
                switch (args[1]) {
                    case "op":
                        op(out, rest);
                        break;
                    case "task":
                        task(rest);
                        break;
                    case "gap-analysis":
                        GapAnalysisForm.run(out, rest);
                        break;
                    case "exrate-gap-analysis":
                        ExRateGapAnalysisForm.run(out, rest);
                        break;
                    case "sensitivity-analysis":
                        SensitivityAnalysisForm.run(out, rest);
                        break;
                    case "exrate-sensitivity-report":
                        ExRateSensitivityReportForm.run(out, rest);
                        break;
                    default:
                        out.println("unknown command " + args[1]);
                        return 2;
                }
            } catch (KDException e) {
                out.println("error: " + e.getMessage());
                code = 1;
            }
            printChanges(out, before, store.snapshot());
            store.write(file);
        } catch (Exception e) {
            out.println("error: " + e);
            return 1;
        }
        return code;
    }

    @SuppressWarnings("unchecked")
    private static void op(PrintStream out, List<String> args) throws Exception {
        String entity = args.get(0);
        String operation = args.get(1);
        OperateOption option = OperateOption.create();
        for (String variable : args.subList(3, args.size())) {
            int eq = variable.indexOf('=');
            option.setVariableValue(variable.substring(0, eq), variable.substring(eq + 1));
        }
        OperationPipeline.Result result;
        if (args.get(2).startsWith("@")) {
            List<Map<String, Object>> records = DataStore.JSON.readValue(new File(args.get(2).substring(1)), List.class);
            List<DynamicObject> objects = new ArrayList<>();
            for (Map<String, Object> record : records) {
                DynamicObject object = record.get("id") == null ? null
                        : BusinessDataServiceHelper.loadSingle(record.get("id"), entity);
                if (object == null) {
                    object = BusinessDataServiceHelper.newDynamicObject(entity);
                }
                Records.applyJson(object, record);
                objects.add(object);
            }
            result = OperationPipeline.execute(entity, operation, objects.toArray(new DynamicObject[0]), option);
        } else {
            result = OperationPipeline.execute(entity, operation, args.get(2).split(","), option);
        }
        result.getMessages().forEach(out::println);
    }

    private static void task(List<String> args) throws Exception {
        Map<String, Object> params = args.size() < 2 ? null
                : longs(DataStore.JSON.readValue(args.get(1), new TypeReference<LinkedHashMap<String, Object>>() { }));
        AbstractTask task = (AbstractTask) Class.forName("kd.tmc.mrm.business.task." + args.get(0))
                .getDeclaredConstructor().newInstance();
        task.setTaskId(String.valueOf(DataStore.get().newId()));
        task.execute(RequestContext.get(), params);
    }

    /** Whole numbers as Long, arrays as lists, as a schedule hands task parameters over. */
    @SuppressWarnings("unchecked")
    private static <T> T longs(T value) {
        if (value instanceof Integer) {
            return (T) Long.valueOf((Integer) value);
        }
        if (value instanceof Map) {
            ((Map<String, Object>) value).replaceAll((k, v) -> longs(v));
        } else if (value instanceof List) {
            ((List<Object>) value).replaceAll(HostRunner::longs);
        }
        return value;
    }

    private static void printChanges(PrintStream out, Map<String, Map<Object, Map<String, Object>>> before,
                                     Map<String, Map<Object, Map<String, Object>>> after) {
        for (Map.Entry<String, Map<Object, Map<String, Object>>> table : after.entrySet()) {
            Map<Object, Map<String, Object>> old = before.getOrDefault(table.getKey(), new LinkedHashMap<>());
            List<Object> added = new ArrayList<>();
            List<Object> changed = new ArrayList<>();
            table.getValue().forEach((id, record) -> {
                if (!old.containsKey(id)) {
                    added.add(id);
                } else if (old.get(id) != record) {
                    changed.add(id);
                }
            });
            List<Object> deleted = new ArrayList<>(old.keySet());
            deleted.removeAll(table.getValue().keySet());
            print(out, "added", table.getKey(), added);
            print(out, "changed", table.getKey(), changed);
            print(out, "deleted", table.getKey(), deleted);
        }
    }

    private static void print(PrintStream out, String what, String entity, List<Object> ids) {
        if (!ids.isEmpty()) {
            out.println(what + " " + entity + ": " + ids);
        }
    }
}
