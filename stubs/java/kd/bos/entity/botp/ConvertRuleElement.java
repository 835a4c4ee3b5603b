// Stand-in for the platform's conversion rule: id, enabled flag, entities, source filter and the
// field and entry mappings of a rule file.
package kd.bos.entity.botp;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.entity.filter.FilterCondition;

public class ConvertRuleElement {
    private final String id;
    private final boolean enabled;
    private final FilterPolicy filterPolicy;
    private String sourceEntity;
    private String targetEntity;
    private Map<String, Object> fieldMappings = Collections.emptyMap();
    private Map<String, EntryMapping> entryMappings = Collections.emptyMap();

    public ConvertRuleElement(String id, boolean enabled, FilterCondition filter) {
        this.id = id;
        this.enabled = enabled;
        this.filterPolicy = new FilterPolicy(new Condition(filter == null ? new FilterCondition() : filter));
    }

    public String getId() {
        return id;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public FilterPolicy getFilterPolicy() {
        return filterPolicy;
    }

    public String getSourceEntity() {
        return sourceEntity;
    }

    public String getTargetEntity() {
        return targetEntity;
    }

    /** Target header field -> source field path, or a constant ('text', number, boolean). */
    public Map<String, Object> getFieldMappings() {
        return fieldMappings;
    }

    /** Target entry -> how its rows are made. */
    public Map<String, EntryMapping> getEntryMappings() {
        return entryMappings;
    }

    void setMappings(String sourceEntity, String targetEntity, Map<String, Object> fields,
                     Map<String, EntryMapping> entries) {
        this.sourceEntity = sourceEntity;
        this.targetEntity = targetEntity;
        this.fieldMappings = fields == null ? Collections.emptyMap() : new LinkedHashMap<>(fields);
        this.entryMappings = entries == null ? Collections.emptyMap() : new LinkedHashMap<>(entries);
    }

    /** One target row per row of the source entry, or a single row from the header without one. */
    public static class EntryMapping {
        private String sourceEntry;
        private Map<String, Object> fields = Collections.emptyMap();

        public String getSourceEntry() {
            return sourceEntry;
        }

        public void setSourceEntry(String sourceEntry) {
            this.sourceEntry = sourceEntry;
        }

        public Map<String, Object> getFields() {
            return fields;
        }

        public void setFields(Map<String, Object> fields) {
            this.fields = fields;
        }
    }

    /** The rule's source-bill filter policy. */
    public static class FilterPolicy {
        private final Condition condition;

        FilterPolicy(Condition condition) {
            this.condition = condition;
        }

        public Condition getCondition() {
            return condition;
        }
    }

    /** The condition a source bill must meet; no rows when the rule has no filter. */
    public static class Condition {
        private final FilterCondition filterCondition;

        Condition(FilterCondition filterCondition) {
            this.filterCondition = filterCondition;
        }

        public FilterCondition getFilterCondition() {
            return filterCondition;
        }
    }
}
