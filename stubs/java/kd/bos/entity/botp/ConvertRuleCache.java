// Stand-in for the platform's conversion-rule cache: reads botp/<ruleId>.json from the class path.
package kd.bos.entity.botp;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.exception.KDException;

public final class ConvertRuleCache {
    private static final ObjectMapper JSON = new ObjectMapper().enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS);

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
            JsonNode rule = JSON.readTree(in);
            JsonNode filter = rule.get("filter");
            ConvertRuleElement element = new ConvertRuleElement(rule.path("id").asText(ruleId), rule.path("enabled").asBoolean(),
                    filter == null ? null : SerializationUtils.fromJsonString(filter.toString(), FilterCondition.class));
            element.setMappings(rule.path("sourceEntity").asText(null), rule.path("targetEntity").asText(null),
                    JSON.convertValue(rule.get("fields"), new TypeReference<Map<String, Object>>() { }),
                    JSON.convertValue(rule.get("entries"), new TypeReference<Map<String, ConvertRuleElement.EntryMapping>>() { }));
            return element;
        } catch (IOException e) {
            throw new KDException("bad conversion rule " + ruleId, e);
        }
    }
}
