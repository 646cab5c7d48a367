// Stand-in for the host platform's DataSet row: a read-only view of one value array.
package kd.bos.algo;

import java.math.BigDecimal;

public class Row {
    private final RowMeta meta;
    private final Object[] values;

    Row(RowMeta meta, Object[] values) {
        this.meta = meta;
        this.values = values;
    }

    public Object get(String name) {
        return values[meta.col(name)];
    }

    public Object get(int index) {
        return values[index];
    }

    public Long getLong(String name) {
        Object v = get(name);
        if (v == null || v instanceof Long) {
            return (Long) v;
        }
        if (v instanceof Number n) {
            return n.longValue();
        }
        if (v instanceof String s) {
            return new BigDecimal(s.trim()).longValue();
        }
        throw new IllegalArgumentException("Field " + name + " is not a number: " + v);
    }

    public String getString(String name) {
        return Expr.text(get(name));
    }
}
