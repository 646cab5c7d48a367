package kd.bd.mpdm.report.prop;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bd.mpdm.report.ReportTestSupport;

/** Reading helpers for the process-industry report tests. */
abstract class PropReportTestBase extends ReportTestSupport {

    /** The printed lines of the commands. */
    protected List<String> lines(String... commands) throws Throwable {
        return run(commands).lines().collect(Collectors.toList());
    }

    /** A column of the last query as text: numbers plain, dates yyyy-MM-dd, null "null". */
    protected List<String> col(String key) {
        return host.rows().stream().map(row -> text(row.get(key))).collect(Collectors.toList());
    }

    protected static LocalDate day(Object date) {
        return LocalDate.ofInstant(((Date) date).toInstant(), ZoneId.systemDefault());
    }

    protected static Date midnight(LocalDate day) {
        return Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    private static String text(Object value) {
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).stripTrailingZeros().toPlainString();
        }
        return value instanceof Date ? day(value).toString() : String.valueOf(value);
    }
}
