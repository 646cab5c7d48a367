package kd.bd.mpdm.common.mftreport;

import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

/**
 * Builds a report's material condition from its "from" and "to" material fields.
 */
public class ReportMaterialFilterUtils {

    /**
     * Compares numberPath with the materials' numbers: one "from" material is a lower bound,
     * several are the exact set, and a "to" material adds an upper bound. Nothing chosen gives
     * null. Both types the reports pass ("1", "2") compare the same way.
     */
    public static QFilter getDynamicObjectFromToFilter(DynamicObjectCollection froms, DynamicObject to,
            String numberPath, String type) {
        QFilter filter = null;
        if (froms != null && froms.size() == 1) {
            filter = new QFilter(numberPath, ">=", froms.get(0).getString("number"));
        } else if (froms != null && froms.size() > 1) {
            filter = new QFilter(numberPath, "in",
                    froms.stream().map(from -> from.getString("number")).collect(Collectors.toSet()));
        }
        if (to != null) {
            QFilter toFilter = new QFilter(numberPath, "<=", to.getString("number"));
            filter = filter == null ? toFilter : filter.and(toFilter);
        }
        return filter;
    }
}
