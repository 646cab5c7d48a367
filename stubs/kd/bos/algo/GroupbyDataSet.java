// Stand-in for the host platform's grouping step: sums per distinct key tuple.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GroupbyDataSet {
    private final DataSet src;
    private final int[] keys;
    private final List<Integer> sums = new ArrayList<>();
    private final List<Field> fields = new ArrayList<>();

    GroupbyDataSet(DataSet src, String[] keys) {
        this.src = src;
        this.keys = new int[keys.length];
        for (int i = 0; i < keys.length; i++) {
            this.keys[i] = src.meta.col(keys[i]);
            fields.add(src.meta.fields[this.keys[i]]);
        }
    }

    public GroupbyDataSet sum(String field) {
        return sum(field, src.meta.fields[src.meta.col(field)].getName());
    }

    // Adds a sum column to the group definition.
    public GroupbyDataSet sum(String field, String alias) {
        int c = src.meta.col(field);
        sums.add(c);
        fields.add(new Field(alias, src.meta.fields[c].getDataType()));
        return this;
    }

    // One row per key tuple in first-seen order: keys, then sums (null when no value was summed).
    public DataSet finish() {
        Map<List<Object>, Object[]> groups = new LinkedHashMap<>();
        int k = keys.length;
        for (Object[] r : src.rows) {
            Object[] g = groups.computeIfAbsent(DataSet.key(r, keys), x -> {
                Object[] o = new Object[fields.size()];
                for (int i = 0; i < k; i++) {
                    o[i] = r[keys[i]];
                }
                return o;
            });
            for (int i = 0; i < sums.size(); i++) {
                Object v = r[sums.get(i)];
                if (v != null) {
                    g[k + i] = Expr.arith('+', g[k + i] == null ? 0L : g[k + i], v);
                }
            }
        }
        return new DataSet(new RowMeta(fields.toArray(new Field[0])), new ArrayList<>(groups.values()));
    }
}
