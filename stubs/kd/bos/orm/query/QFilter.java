// Stand-in for the host platform's query filter, evaluated against rows in memory.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.algo.Expr;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;

public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        ands.add(filter);
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] { this };
    }

    /** Whether a row passes this filter and every filter added to it. */
    public boolean test(DynamicObject row) {
        return matches(DataStore.read(row, property)) && ands.stream().allMatch(filter -> filter.test(row));
    }

    private boolean matches(Object actual) {
        if (actual == null) {
            return false;
        }
        switch (cp.toLowerCase()) {
            case "=":
                return Expr.same(actual, value);
            case "!=":
            case "<>":
                return value != null && !Expr.same(actual, value);
            case "in":
                return values().stream().anyMatch(v -> Expr.same(actual, v));
            default:
                if (value == null) {
                    return false;
                }
                int order = Expr.compare(actual, value);
                switch (cp) {
                    case ">":
                        return order > 0;
                    case ">=":
                        return order >= 0;
                    case "<":
                        return order < 0;
                    case "<=":
                        return order <= 0;
                    default:
                        // Any other operator, such as like, throws here, whereas the platform's
                        // QFilter accepts like and other operators beyond the ones handled in this
                        // switch.
                        throw new IllegalArgumentException("unknown operator " + cp);
                }
        }
    }

    private Collection<?> values() {
        return value instanceof Object[] ? Arrays.asList((Object[]) value) : (Collection<?>) value;
    }

    @Override
    public String toString() {
        String text = property + " " + cp + " " + ("in".equalsIgnoreCase(cp)
                ? values().stream().map(QFilter::literal).collect(Collectors.joining(", ", "(", ")"))
                : literal(value));
        return ands.stream().map(QFilter::toString).reduce(text, (a, b) -> a + " and " + b);
    }

    private static String literal(Object value) {
        if (value instanceof Date) {
            return "'" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(value) + "'";
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        return value instanceof String || value instanceof Character ? "'" + value + "'" : String.valueOf(value);
    }
}
