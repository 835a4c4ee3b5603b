// Stand-in for the platform's conversion engine: builds new target objects from stored source
// bills by a rule file's filter and field and entry mappings.
package kd.bos.service.botp.convert;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.ConvertRuleCache;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.exception.KDException;
import kd.bos.host.DataStore;
import kd.bos.host.Metadata;
import kd.bos.host.QueryEngine;
import kd.bos.host.Records;
import kd.bos.orm.query.QFilter;

public class ConvertEngine {

    /** One unsaved target object per selected bill that exists and meets the rule's filter. */
    public ConvertOperationResult push(PushArgs args) {
        ConvertRuleElement rule = ConvertRuleCache.loadRule(args.getRuleId());
        if (rule == null) {
            throw new KDException("no conversion rule " + args.getRuleId());
        }
        String source = args.getSourceEntityNumber();
        MainEntityType sourceType = Metadata.entity(source);
        MainEntityType targetType = Metadata.entity(args.getTargetEntityNumber());
        FilterBuilder builder = new FilterBuilder(sourceType, rule.getFilterPolicy().getCondition().getFilterCondition(), true);
        builder.buildFilter(true);
        QFilter filter = builder.getQFilter();
        String billNoField = sourceType.getProperties().get("billno") != null ? "billno"
                : sourceType.getProperties().get("number") != null ? "number" : null;

        ConvertOperationResult result = new ConvertOperationResult();
        for (ListSelectedRow row : args.getSelectedRows()) {
            Object pk = row.getPrimaryKeyValue();
            Map<String, Object> record = DataStore.get().record(source, pk);
            if (record == null) {
                result.addBillReport(new SourceBillReport(pk, null, "源单不存在或已被删除。"));
                continue;
            }
            QueryEngine.Context bill = QueryEngine.context(source, record);
            String billNo = billNoField == null ? null : (String) bill.value(billNoField);
            if (filter != null && !filter.test(bill)) {
                result.addBillReport(new SourceBillReport(pk, billNo, "源单不满足转换规则的数据范围。"));
                continue;
            }
            DynamicObject target = Records.newObject(targetType);
            map(target, rule.getFieldMappings(), bill);
            for (Map.Entry<String, ConvertRuleElement.EntryMapping> entry : rule.getEntryMappings().entrySet()) {
                ConvertRuleElement.EntryMapping mapping = entry.getValue();
                List<QueryEngine.Context> sourceRows = mapping.getSourceEntry() == null ? Collections.singletonList(bill)
                        : QueryEngine.entryRows(bill, mapping.getSourceEntry());
                for (QueryEngine.Context sourceRow : sourceRows) {
                    map(target.getDynamicObjectCollection(entry.getKey()).addNew(), mapping.getFields(), sourceRow);
                }
            }
            result.addTarget(target);
            result.addBillReport(new SourceBillReport(pk, billNo, null));
        }
        return result;
    }

    /** Sets each mapped field: a source path's value (all values into a multi-reference), or a constant. */
    private static void map(DynamicObject target, Map<String, Object> fields, QueryEngine.Context source) {
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            Object expr = field.getValue();
            List<Object> values;
            if (expr instanceof String && !((String) expr).startsWith("'")) {
                values = source.values((String) expr);
            } else {
                values = Collections.singletonList(expr instanceof String ? ((String) expr).replaceAll("^'|'$", "") : expr);
            }
            DynamicProperty property = target.getDataEntityType().getProperties().get(field.getKey());
            if (property != null && property.getKind() == DynamicProperty.Kind.MULREF) {
                values.stream().filter(v -> v != null)
                        .forEach(v -> target.getDynamicObjectCollection(field.getKey()).addNew().set("fbasedataid", v));
            } else {
                target.set(field.getKey(), values.isEmpty() ? null : values.get(0));
            }
        }
    }
}
