// Stand-in for the host platform's DataSet builder: collects rows in memory.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

/**
 * Checks each appended row's length against the RowMeta's fields and stores a copy of the array;
 * build hands the rows gathered so far to a DataSet.
 */
public class DataSetBuilder {
    private final RowMeta meta;
    private final List<Object[]> rows = new ArrayList<>();

    DataSetBuilder(RowMeta meta) {
        this.meta = meta;
    }

    public DataSetBuilder append(Object[] values) {
        if (values.length != meta.fields.length) {
            throw new IllegalArgumentException("Expected " + meta.fields.length + " values, got " + values.length);
        }
        rows.add(values.clone());
        return this;
    }

    public DataSet build() {
        return new DataSet(meta, rows);
    }
}
