// Stand-in for the host platform's join step: hash join of two in-memory DataSets.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JoinDataSet {
    private final DataSet left;
    private final DataSet right;
    private final JoinType type;
    private final List<int[]> on = new ArrayList<>();
    // Output columns as {side, column}; side 0 is left, 1 is right.
    private List<int[]> out;

    JoinDataSet(DataSet left, DataSet right, JoinType type) {
        this.left = left;
        this.right = right;
        this.type = type;
    }

    // Adds a key pair; pairs are ANDed and a null key never matches.
    public JoinDataSet on(String leftField, String rightField) {
        on.add(new int[] {left.meta.col(leftField), right.meta.col(rightField)});
        return this;
    }

    public JoinDataSet select(String[] leftNames, String[] rightNames) {
        out = new ArrayList<>();
        for (String n : leftNames) {
            out.add(new int[] {0, left.meta.col(n)});
        }
        for (String n : rightNames) {
            out.add(new int[] {1, right.meta.col(n)});
        }
        return this;
    }

    // Takes each name from the left side when it has it, else from the right.
    public JoinDataSet select(String[] names) {
        out = new ArrayList<>();
        for (String n : names) {
            int c = left.meta.indexOf(n);
            out.add(c >= 0 ? new int[] {0, c} : new int[] {1, right.meta.col(n)});
        }
        return this;
    }

    public DataSet finish() {
        if (out == null) {
            select(left.meta.getFieldNames(), right.meta.getFieldNames());
        }
        int[] lk = on.stream().mapToInt(p -> p[0]).toArray();
        int[] rk = on.stream().mapToInt(p -> p[1]).toArray();
        Map<List<Object>, List<Object[]>> index = new HashMap<>();
        for (Object[] r : right.rows) {
            if (!hasNull(r, rk)) {
                index.computeIfAbsent(DataSet.key(r, rk), x -> new ArrayList<>()).add(r);
            }
        }
        List<Object[]> rows = new ArrayList<>();
        for (Object[] l : left.rows) {
            List<Object[]> matches = hasNull(l, lk) ? List.of() : index.getOrDefault(DataSet.key(l, lk), List.of());
            if (matches.isEmpty() && type == JoinType.LEFT) {
                rows.add(row(l, null));
            }
            for (Object[] r : matches) {
                rows.add(row(l, r));
            }
        }
        Field[] fields = out.stream().map(p -> (p[0] == 0 ? left : right).meta.fields[p[1]]).toArray(Field[]::new);
        return new DataSet(new RowMeta(fields), rows);
    }

    private Object[] row(Object[] l, Object[] r) {
        Object[] o = new Object[out.size()];
        for (int i = 0; i < o.length; i++) {
            int[] p = out.get(i);
            o[i] = p[0] == 0 ? l[p[1]] : r == null ? null : r[p[1]];
        }
        return o;
    }

    private static boolean hasNull(Object[] row, int[] cols) {
        for (int c : cols) {
            if (row[c] == null) {
                return true;
            }
        }
        return false;
    }
}
