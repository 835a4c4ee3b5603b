// Stand-in for the platform's conversion rule: id, enabled flag and source filter of a rule file.
package kd.bos.entity.botp;

import kd.bos.entity.filter.FilterCondition;

public class ConvertRuleElement {
    private final String id;
    private final boolean enabled;
    private final FilterPolicy filterPolicy;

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
