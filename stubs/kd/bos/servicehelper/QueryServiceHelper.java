// Stand-in for the host platform's query service: reads the data file's tables.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Expr;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    /**
     * algoKey and orderBys are ignored, so rows come back in stored order rather than sorted as
     * the platform sorts them, and every field is typed AnyType.
     */
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBys) {
        List<Expr.Item> items = items(selectFields);
        List<Object[]> rows = new ArrayList<>();
        for (DynamicObject row : find(entityName, selectFields, filters)) {
            rows.add(items.stream().map(item -> item.expr.eval(path -> DataStore.read(row, path))).toArray());
        }
        Field[] fields = items.stream().map(item -> new Field(item.name, DataType.AnyType)).toArray(Field[]::new);
        return new DataSet(new RowMeta(fields), rows);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        List<Expr.Item> items = items(selectFields);
        DynamicObjectCollection result = new DynamicObjectCollection();
        for (DynamicObject row : find(entityName, selectFields, filters)) {
            DynamicObject object = result.addNew();
            items.forEach(item -> object.set(item.name, item.expr.eval(path -> DataStore.read(row, path))));
        }
        return result;
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection result = query(entityName, selectFields, filters);
        return result.isEmpty() ? null : result.get(0);
    }

    /** The bills of an entity that pass every filter given, as a list shows them. */
    public static List<DynamicObject> find(String entityName, QFilter[] filters) {
        return find(entityName, "", filters);
    }

    /** The rows that pass every filter given; a null filter is skipped. */
    private static List<DynamicObject> find(String entityName, String selectFields, QFilter[] filters) {
        List<QFilter> given = Arrays.stream(filters).filter(Objects::nonNull).collect(Collectors.toList());
        return DataStore.rows(entityName, selectFields + " " + given).stream()
                .filter(row -> given.stream().allMatch(f -> f.test(row))).collect(Collectors.toList());
    }

    private static List<Expr.Item> items(String selectFields) {
        return Expr.split(selectFields).stream().map(Expr::item).collect(Collectors.toList());
    }
}
