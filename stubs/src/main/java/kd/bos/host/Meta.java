// Stand-in host: reads the plain metadata of an entity or form from metadata/<number>.json on the class path.
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

public final class Meta {

    private static final Map<String, JSONObject> CACHE = new ConcurrentHashMap<>();

    private Meta() {
    }

    public static JSONObject read(String number) {
        return CACHE.computeIfAbsent(number, key -> {
            try (InputStream in = Meta.class.getResourceAsStream("/metadata/" + key + ".json")) {
                if (in == null) {
                    throw new IllegalArgumentException("no metadata for " + key);
                }
                return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
            } catch (IOException e) {
                throw new IllegalStateException("cannot read metadata of " + key, e);
            }
        });
    }
}
