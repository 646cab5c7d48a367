// Stand-in for the host platform's row layout: ordered fields, looked up ignoring case.
package kd.bos.algo;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class RowMeta {
    final Field[] fields;
    private final Map<String, Integer> index = new HashMap<>();

    public RowMeta(Field[] fields) {
        this.fields = fields.clone();
        for (int i = 0; i < fields.length; i++) {
            index.putIfAbsent(fields[i].getName().toLowerCase(Locale.ROOT), i);
        }
    }

    public String[] getFieldNames() {
        return Arrays.stream(fields).map(Field::getName).toArray(String[]::new);
    }

    public Field[] getFields() {
        return fields.clone();
    }

    // Position of the first field with this name, ignoring case; -1 when absent.
    public int indexOf(String name) {
        return index.getOrDefault(name.trim().toLowerCase(Locale.ROOT), -1);
    }

    int col(String name) {
        int i = indexOf(name);
        if (i < 0) {
            throw new IllegalArgumentException("Unknown field: " + name);
        }
        return i;
    }
}
