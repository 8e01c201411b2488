package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson2.JSONReader;

/** Stand-in for the platform's JSON serialization helper (fastjson underneath). Integral numbers read back as Long, as the platform's ids are. */
public class SerializationUtils {
    private SerializationUtils() {
    }

    public static String toJsonString(Object obj) {
        return JSON.toJSONString(obj);
    }

    public static <T> T fromJsonString(String json, Class<T> clazz) {
        return com.alibaba.fastjson2.JSON.parseObject(json, clazz, JSONReader.Feature.UseLongForInts);
    }
}
