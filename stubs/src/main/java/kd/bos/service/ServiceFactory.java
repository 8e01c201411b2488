package kd.bos.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.nocode.NoCodeRuntimeService;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the platform's service locator. It hands out the stand-in no-code runtime:
 * isNoCodeBill reads the form's no-code flag from the entity metadata; getQFilter reads a
 * condition text written as a JSON array of {"field", "compare", "value"} conditions, all of
 * which must hold (null for a blank text). A list value stays a list; the value "@currentuser"
 * is the current user's id.
 */
public class ServiceFactory {
    private ServiceFactory() {
    }

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> serviceClass) {
        if (serviceClass == NoCodeRuntimeService.class) {
            return (T) new NoCodeRuntime();
        }
        throw new IllegalArgumentException("no stand-in for service " + serviceClass.getName());
    }

    private static class NoCodeRuntime implements NoCodeRuntimeService {
        @Override
        public boolean isNoCodeBill(String formId) {
            return EntityMetadataCache.exists(formId) && EntityMetadataCache.getDataEntityType(formId).isNoCode();
        }

        @Override
        public QFilter getQFilter(String entityNumber, String rule) {
            if (rule == null || rule.trim().isEmpty()) {
                return null;
            }
            JSONArray conditions = JSON.parseArray(rule);
            QFilter filter = null;
            for (int i = 0; i < conditions.size(); i++) {
                JSONObject c = conditions.getJSONObject(i);
                Object value = c.get("value");
                if ("@currentuser".equals(value)) {
                    value = RequestContext.get().getCurrUserId();
                }
                QFilter f = new QFilter(c.getString("field"), c.getString("compare"), value);
                filter = filter == null ? f : filter.and(f);
            }
            return filter;
        }
    }
}
