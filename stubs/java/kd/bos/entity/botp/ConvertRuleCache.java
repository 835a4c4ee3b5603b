// Stand-in for the platform's conversion-rule cache: reads botp/<ruleId>.json from the class path.
package kd.bos.entity.botp;

import java.io.IOException;
import java.io.InputStream;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.exception.KDException;

public final class ConvertRuleCache {
    private ConvertRuleCache() {
    }

    /** The rule with this id, or null when there is no such rule file. */
    public static ConvertRuleElement loadRule(String ruleId) {
        if (ruleId == null || ruleId.trim().isEmpty()) {
            return null;
        }
        try (InputStream in = ConvertRuleCache.class.getClassLoader().getResourceAsStream("botp/" + ruleId + ".json")) {
            if (in == null) {
                return null;
            }
            JsonNode rule = new ObjectMapper().readTree(in);
            JsonNode filter = rule.get("filter");
            return new ConvertRuleElement(rule.path("id").asText(ruleId), rule.path("enabled").asBoolean(),
                    filter == null ? null : SerializationUtils.fromJsonString(filter.toString(), FilterCondition.class));
        } catch (IOException e) {
            throw new KDException("bad conversion rule " + ruleId, e);
        }
    }
}
