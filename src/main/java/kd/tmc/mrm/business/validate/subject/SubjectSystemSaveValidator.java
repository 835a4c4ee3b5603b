/*
 * Save-time check for a subject system and its tree entries. For each entity it first rejects the
 * save when the system is referenced by a gap analysis, exchange-rate gap analysis or
 * exchange-rate sensitivity record, and then skips every other check for that entity. Otherwise it
 * walks subjecttreeentry once. That pass flags duplicate subjects, requires a mapping and a
 * cash-flow direction on leaf rows, raises one message when non-leaf rows carry either, and
 * indexes leaf mappings by bill type and direction. checkDupOnCashFlowDirect then reports forex
 * bill types that two or more leaf rows map with the same direction.
 */
package kd.tmc.mrm.business.validate.subject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.basedataref.BaseDataRefenceKey;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataRefrenceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 科目体系保存校验插件
 */
public class SubjectSystemSaveValidator extends AbstractTmcBizOppValidator {

    /**
     *  参与重复映射校验的外汇类登记单据
     */
    private static List<String> FOREX_BILLS = new ArrayList<>(4);
    static {
        // Only these four bill-type numbers take part in the duplicate-mapping check; repeated
        // mappings of any other bill type pass.
        FOREX_BILLS.add("tm_forex");
        FOREX_BILLS.add("tm_forex_forward");
        FOREX_BILLS.add("tm_forex_options");
        FOREX_BILLS.add("tm_forex_swaps");
    }

    @Override
    public List<String> getSelector() {
        // Entry sub-fields are listed one by one so that each row's subject, order number,
        // mapping, leaf flag and direction can be read.
        List<String> selector = super.getSelector();
        selector.add("enable");
        selector.add("subjecttreeentry");
        selector.add("subjecttreeentry.subject");
        selector.add("subjecttreeentry.ordernum");
        selector.add("subjecttreeentry.seq");
        selector.add("subjecttreeentry.mapping_tag");
        selector.add("subjecttreeentry.isleaf");
        selector.add("subjecttreeentry.level");
        selector.add("subjecttreeentry.direct");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            //是否被引用
            if (!validateReference(extendedDataEntity)) {
                continue;
            }
            DynamicObjectCollection subjectEntryColl = dataEntity.getDynamicObjectCollection("subjecttreeentry");
            //科目重复和单据类型相同的到期现金流不能有相同的科目映射
            Map<String, Set<DynamicObject>> billType2EntryMapForDup = new HashMap<>(10);
            // 科目体系配置不能为空
            if (!subjectEntryColl.isEmpty()) {
                List<Long> list = new ArrayList<>(subjectEntryColl.size());
                boolean isTip = false;
                for (DynamicObject subjectEntryDO : subjectEntryColl) {
                    DynamicObject subject = subjectEntryDO.getDynamicObject("subject");
                    if (subject != null) {
                        // Subject primary keys are expected to be Long; any other type throws
                        // ClassCastException here.
                        Long id = (Long) subject.getPkValue();
                        // The first occurrence of an id is recorded silently; every later
                        // occurrence adds an error naming that row's ordernum.
                        if (!list.contains(id)) {
                            list.add(id);
                        } else {
                            addErrorMessage(extendedDataEntity, ResManager.loadKDString("%s的科目重复，请修改。", "SubjectSystemSaveValidator_0", "tmc-mrm-business", subjectEntryDO.getString("ordernum")));
                        }
                    }
                    // 最子级节点必填到期现金流方向、映射信息
                    boolean isLeaf = subjectEntryDO.getBoolean("isleaf");
                    if (isLeaf) {
                        String mappingTag = subjectEntryDO.getString("mapping_tag");
                        // Only a non-empty mapping is parsed and indexed; an empty one is reported
                        // instead.
                        if (EmptyUtil.isEmpty(mappingTag)) {
                            addErrorMessage(extendedDataEntity, ResManager.loadKDString("%s的映射未维护，请维护。", "SubjectSystemSaveValidator_1", "tmc-mrm-business", subjectEntryDO.getString("ordernum")));
                        } else {
                            toBillType2EntryMap(billType2EntryMapForDup, subjectEntryDO, mappingTag);
                        }
                        // The direction is checked after indexing, so a leaf with a mapping but no
                        // direction is still indexed.
                        String direct = subjectEntryDO.getString("direct");
                        if (EmptyUtil.isEmpty(direct)) {
                            addErrorMessage(extendedDataEntity, ResManager.loadKDString("%s的到期现金流方向未维护，请维护。", "SubjectSystemSaveValidator_4", "tmc-mrm-business", subjectEntryDO.getString("ordernum")));
                        }
                    }
                    // (非/根)最子级节点隐藏到期现金流方向、映射信息, 设置了映射也需要提示
                    else {
                        String mappingTag = subjectEntryDO.getString("mapping_tag");
                        String direct = subjectEntryDO.getString("direct");
                        if (EmptyUtil.isNotEmpty(mappingTag) || EmptyUtil.isNotEmpty(direct)) {
                            // Only sets the flag, so many offending non-leaf rows still yield a
                            // single message after the loop.
                            isTip = true;
                        }
                    }
                }
                if (isTip) {
                    addErrorMessage(extendedDataEntity, ResManager.loadKDString("仅最子级节点可设置到期现金流方向和映射，请修改。", "SubjectSystemSaveValidator_6", "tmc-mrm-business"));
                }
            } else {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("科目体系配置不能为空。", "SubjectSystemSaveValidator_3", "tmc-mrm-business"));
            }
            // Runs even after other errors in this entity, using whatever leaf mappings were
            // indexed.
            checkDupOnCashFlowDirect(extendedDataEntity, billType2EntryMapForDup);
        }
    }

    /**
     * 校验是否被引用，被引用时返回false
     */
    private boolean validateReference(ExtendedDataEntity extendedDataEntity) {
        DynamicObject dataEntity = extendedDataEntity.getDataEntity();
        Object id = dataEntity.getPkValue();
        // An unsaved record has an empty primary key and skips the reference lookup.
        if (EmptyUtil.isNoEmpty(id)) {
            List<BaseDataRefenceKey> list = BaseDataRefrenceHelper.getAllRefs(dataEntity.getDataEntityType().getName(), id);
            if (!list.isEmpty()) {
                // Only the three analysis entity keys below count; references from other entity
                // types do not block the save.
                Set<String> refEntitySet = list.stream().map(o -> o.getRefEntityKey()).collect(Collectors.toSet());
                Set<String> bills = new HashSet<>(3);
                if (refEntitySet.contains("mrm_gap_analysis")) {
                    bills.add(MetadataServiceHelper.getDataEntityType("mrm_gap_analysis").getDisplayName().getLocaleValue());
                }
                if (refEntitySet.contains("mrm_exrate_gap_analysis")) {
                    bills.add(MetadataServiceHelper.getDataEntityType("mrm_exrate_gap_analysis").getDisplayName().getLocaleValue());
                }
                if (refEntitySet.contains("mrm_exrate_sensitivity")) {
                    bills.add(MetadataServiceHelper.getDataEntityType("mrm_exrate_sensitivity").getDisplayName().getLocaleValue());
                }
                if (!bills.isEmpty()) {
                    // Names are quoted and joined with "、"; as a set, each name appears once and
                    // the order is not fixed.
                    bills = bills.stream().map(o -> "“" + o + "”").collect(Collectors.toSet());
                    addErrorMessage(extendedDataEntity, ResManager.loadKDString("该风险分析科目体系已被%s引用，不允许修改。", "SubjectSystemSaveValidator_11", "tmc-mrm-business", String.join("、", bills)));
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * A key whose set holds more than one row is a duplicate, and its bill type is the part before
     * "#". For example, rows R1 and R2 both mapping tm_forex with direction X share the key
     * "tm_forex#X", whose set {R1, R2} has size 2, so tm_forex is reported.
     */
    private void checkDupOnCashFlowDirect(ExtendedDataEntity extendedDataEntity, Map<String, Set<DynamicObject>> billType2EntryMapForDup) {
        List<String> dupBillTypes = new ArrayList<>();
        for (Map.Entry<String, Set<DynamicObject>> entry : billType2EntryMapForDup.entrySet()) {
            String billTypeStr = entry.getKey();
            Set<DynamicObject> mappedEntries = entry.getValue();
            if (mappedEntries.size() > 1) {
                String btype = billTypeStr.split("#")[0];
                if (FOREX_BILLS.contains(btype)) {
                    dupBillTypes.add(btype);
                }
            }
        }
        if (dupBillTypes.size() > 0) {
            // Display names come from bos_formmeta by number, and one message lists them joined by
            // commas ahead of the fixed text.
            DynamicObject[] billNames = TmcDataServiceHelper.load("bos_formmeta", "name",
                    new QFilter[]{new QFilter("number", "in", dupBillTypes)});
            List<String> nameList = new ArrayList<>(billNames.length);
            for (DynamicObject nameDO : billNames) {
                nameList.add(nameDO.getLocaleString("name").getLocaleValue());
            }
            addErrorMessage(extendedDataEntity, (String.format("%s%s", String.join(",", nameList), ResManager.loadKDString("相同的到期现金流方向不能有相同的科目映射，请重新选择", "SubjectSystemSaveValidator_7", "tmc-mrm-business"))));
        }
    }

    private void toBillType2EntryMap(Map<String, Set<DynamicObject>> billType2EntryMapForDup, DynamicObject subjectEntryDO, String mappingTag) {
        // mapping_tag holds a serialized FilterCondition; the base data id values of each filter
        // row are cast to String and taken as bill-type numbers.
        FilterCondition filterCondition = SerializationUtils.fromJsonString(mappingTag, FilterCondition.class);
        List<SimpleFilterRow> filterRow = filterCondition.getFilterRow();
        List<String> billTypes = new ArrayList<>(10);
        for (SimpleFilterRow simpleFilterRow : filterRow) {
            List<FilterValue> value = simpleFilterRow.getBaseDataIds();
            List<String> rowBillTypes = value.stream().map(filterValue -> (String)filterValue.getValue()).collect(Collectors.toList());
            billTypes.addAll(rowBillTypes);
        }
        // A row mapping two bill types lands under two keys. Re-adding the same row to one set
        // leaves its size unchanged, so one row alone never counts as a duplicate.
        for (String billType : billTypes) {
            billType = String.join("#", billType, subjectEntryDO.getString("direct"));
            Set<DynamicObject> entrySet = billType2EntryMapForDup.get(billType);
            if (entrySet == null) {
                entrySet = new HashSet<>(5);
                billType2EntryMapForDup.put(billType, entrySet);
            }
            entrySet.add(subjectEntryDO);
        }
    }
}
