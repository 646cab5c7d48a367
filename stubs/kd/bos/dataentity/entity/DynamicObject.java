// Stand-in for the host platform's data entity: a map of property values read by path.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public class DynamicObject extends DataEntityBase {

    private final Map<String, Object> values;

    public DynamicObject() {
        this(new LinkedHashMap<>());
    }

    public DynamicObject(Map<String, Object> values) {
        this.values = values;
    }

    /**
     * A key of that exact name wins; else the longest prefix that is a key is walked into. The id
     * of a plain value is that value, as a reference holds its id.
     */
    public Object get(String path) {
        if (values.containsKey(path)) {
            return values.get(path);
        }
        for (int i = path.lastIndexOf('.'); i > 0; i = path.lastIndexOf('.', i - 1)) {
            String head = path.substring(0, i);
            if (values.containsKey(head)) {
                Object value = values.get(head);
                String rest = path.substring(i + 1);
                if (value instanceof DynamicObject) {
                    return ((DynamicObject) value).get(rest);
                }
                return "id".equals(rest) ? value : null;
            }
        }
        return null;
    }

    public String getString(String path) {
        Object value = get(path);
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        return value == null ? null : value.toString();
    }

    public long getLong(String path) {
        Object value = get(path);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return value == null ? 0L : Long.parseLong(value.toString());
    }

    public DynamicObject getDynamicObject(String path) {
        return (DynamicObject) get(path);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String path) {
        return (DynamicObjectCollection) get(path);
    }

    public void set(String key, Object value) {
        values.put(key, value);
    }

    @Override
    public Object getPkValue() {
        return values.get("id");
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        return getPkValue() != null && other instanceof DynamicObject
                && getPkValue().equals(((DynamicObject) other).getPkValue());
    }

    @Override
    public int hashCode() {
        return getPkValue() == null ? System.identityHashCode(this) : Objects.hashCode(getPkValue());
    }
}
