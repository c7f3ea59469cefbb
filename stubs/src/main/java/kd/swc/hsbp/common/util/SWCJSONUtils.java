// Stand-in for the maker's JSON utility: writes and reads JSON with fastjson.
package kd.swc.hsbp.common.util;

import java.io.IOException;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;

public class SWCJSONUtils {

    public static String toString(Object value) throws IOException {
        return JSON.toJSONString(value);
    }

    /** JSON of an array to a list of the element type. */
    public static Object cast(String json, Class<?> collectionType, Class<?> elementType) throws IOException {
        try {
            return JSON.parseArray(json, elementType);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
