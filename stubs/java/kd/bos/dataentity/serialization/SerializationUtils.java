// Stand-in for the platform's JSON serialisation.
package kd.bos.dataentity.serialization;

import java.io.IOException;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.exception.KDException;

public final class SerializationUtils {
    private static final ObjectMapper JSON = new ObjectMapper()
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

    private SerializationUtils() {
    }

    public static <T> T fromJsonString(String json, Class<T> type) {
        try {
            return json == null || json.trim().isEmpty() ? null : JSON.readValue(json, type);
        } catch (IOException e) {
            throw new KDException("bad json: " + json, e);
        }
    }
}
