// Stand-in for the host platform's DataSet engine: rows held in memory.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.IntStream;

// Immutable: iterating does not consume, and every transform returns a new DataSet.
public class DataSet implements Iterable<Row> {
    private static final Pattern DIRECTION = Pattern.compile("(?is)(.*?)\\s+(asc|desc)");

    final RowMeta meta;
    final List<Object[]> rows;

    public DataSet(RowMeta meta, List<Object[]> rows) {
        for (Object[] r : rows) {
            if (r.length != meta.fields.length) {
                throw new IllegalArgumentException("Row has " + r.length + " values, expected " + meta.fields.length);
            }
        }
        this.meta = meta;
        this.rows = new ArrayList<>(rows);
    }

    public RowMeta getRowMeta() {
        return meta;
    }

    public DataSet copy() {
        return new DataSet(meta, rows);
    }

    /**
     * On the host platform a DataSet can be read only once, and code that reads it twice needs
     * copy(). Here each iteration walks the held rows again, so tests pass whether or not copy()
     * was called first.
     */
    @Override
    public Iterator<Row> iterator() {
        return rows.stream().map(r -> new Row(meta, r)).iterator();
    }

    public DataSet select(String items) {
        return select(Expr.split(items).toArray(new String[0]));
    }

    public DataSet select(String[] items) {
        Field[] fields = new Field[items.length];
        Expr[] exprs = new Expr[items.length];
        for (int i = 0; i < items.length; i++) {
            Expr.Item item = Expr.item(items[i]);
            String bare = item.expr.bareName();
            DataType type = bare == null ? DataType.AnyType : meta.fields[meta.col(bare)].getDataType();
            fields[i] = new Field(item.name, type);
            exprs[i] = item.expr;
        }
        List<Object[]> out = new ArrayList<>(rows.size());
        for (Object[] r : rows) {
            Object[] o = new Object[exprs.length];
            for (int i = 0; i < o.length; i++) {
                o[i] = exprs[i].eval(names(r));
            }
            out.add(o);
        }
        return new DataSet(new RowMeta(fields), out);
    }

    public DataSet where(String expr) {
        return filter(expr, null);
    }

    public DataSet filter(String expr) {
        return filter(expr, null);
    }

    // Keeps rows where expr is TRUE; a name that is a key of params stands for its value.
    public DataSet filter(String expr, Map<String, Object> params) {
        Expr e = Expr.parse(expr);
        Map<String, Object> ps = new HashMap<>();
        if (params != null) {
            params.forEach((k, v) -> ps.put(k.toLowerCase(Locale.ROOT), v));
        }
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rows) {
            Function<String, Object> names = names(r);
            Object keep = e.eval(name -> {
                String k = name.toLowerCase(Locale.ROOT);
                return ps.containsKey(k) ? ps.get(k) : names.apply(name);
            });
            if (Boolean.TRUE.equals(keep)) {
                out.add(r);
            }
        }
        return new DataSet(meta, out);
    }

    public DataSet addField(String expr, String name) {
        Expr e = Expr.parse(expr);
        int n = meta.fields.length;
        Field[] fields = Arrays.copyOf(meta.fields, n + 1);
        fields[n] = new Field(name, DataType.AnyType);
        List<Object[]> out = new ArrayList<>(rows.size());
        for (Object[] r : rows) {
            Object[] o = Arrays.copyOf(r, n + 1);
            o[n] = e.eval(names(r));
            out.add(o);
        }
        return new DataSet(new RowMeta(fields), out);
    }

    // Replaces a column's values, each computed from the row before the update.
    public DataSet updateField(String name, String expr) {
        int c = meta.col(name);
        Expr e = Expr.parse(expr);
        List<Object[]> out = new ArrayList<>(rows.size());
        for (Object[] r : rows) {
            Object[] o = r.clone();
            o[c] = e.eval(names(r));
            out.add(o);
        }
        return new DataSet(meta, out);
    }

    // Items are "expr [asc|desc]"; nulls sort first when ascending; the sort is stable.
    public DataSet orderBy(String[] items) {
        List<Expr> exprs = new ArrayList<>();
        List<Boolean> desc = new ArrayList<>();
        for (String item : items) {
            for (String s : Expr.split(item)) {
                Matcher m = DIRECTION.matcher(s);
                boolean dir = m.matches();
                exprs.add(Expr.parse(dir ? m.group(1) : s));
                desc.add(dir && m.group(2).equalsIgnoreCase("desc"));
            }
        }
        record Keyed(Object[] row, Object[] keys) {
        }
        List<Keyed> keyed = new ArrayList<>(rows.size());
        for (Object[] r : rows) {
            keyed.add(new Keyed(r, exprs.stream().map(e -> e.eval(names(r))).toArray()));
        }
        keyed.sort((a, b) -> {
            for (int i = 0; i < exprs.size(); i++) {
                Object x = a.keys[i];
                Object y = b.keys[i];
                int c = x == null ? (y == null ? 0 : -1) : y == null ? 1 : Expr.compare(x, y);
                if (c != 0) {
                    return desc.get(i) ? -c : c;
                }
            }
            return 0;
        });
        return new DataSet(meta, keyed.stream().map(Keyed::row).toList());
    }

    // Rows of both sets matched by position; the names are those of this set.
    public DataSet union(DataSet other) {
        if (other.meta.fields.length != meta.fields.length) {
            throw new IllegalArgumentException("union needs the same number of columns");
        }
        List<Object[]> out = new ArrayList<>(rows);
        out.addAll(other.rows);
        return new DataSet(meta, out);
    }

    public DataSet distinct() {
        int[] all = IntStream.range(0, meta.fields.length).toArray();
        Map<List<Object>, Object[]> seen = new LinkedHashMap<>();
        for (Object[] r : rows) {
            seen.putIfAbsent(key(r, all), r);
        }
        return new DataSet(meta, new ArrayList<>(seen.values()));
    }

    public GroupbyDataSet groupBy(String[] keys) {
        return new GroupbyDataSet(this, keys);
    }

    public JoinDataSet leftJoin(DataSet right) {
        return join(right, JoinType.LEFT);
    }

    public JoinDataSet join(DataSet right, JoinType type) {
        return new JoinDataSet(this, right, type);
    }

    private Function<String, Object> names(Object[] row) {
        return name -> row[meta.col(name)];
    }

    // Hashable key of the given columns, equal exactly when the values are Expr.same.
    static List<Object> key(Object[] row, int[] cols) {
        List<Object> k = new ArrayList<>(cols.length);
        for (int c : cols) {
            k.add(Expr.norm(row[c]));
        }
        return k;
    }
}
