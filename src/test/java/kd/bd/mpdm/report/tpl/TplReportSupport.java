/*
 * Holds the lookup outputs that the tpl report tests expect from the example data, plus helpers
 * that read the form through host: field ids, date defaults, column captions and typed cell
 * checks. rowsAfter and row build on run, column and cell from ReportTestSupport, so they read
 * whatever the last query produced.
 */
package kd.bd.mpdm.report.tpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bd.mpdm.report.ReportTestSupport;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/** What the tests of the tpl reports share: lookups the example data offers and ways to read the form. */
abstract class TplReportSupport extends ReportTestSupport {

    /**
     * A lookup refused for a missing org prints this tip and then cancelled.
     */
    static final String TIP = "tip: 请先录入“生产组织”。\ncancelled\n";
    /**
     * The org lookup lists 100, 101 and 103 and includes sub-orgs.
     */
    static final String ORGS = "list bd_org filters [id in (100, 101, 103)] params {isIncludeAllSub=true}\n"
            + "  100 O100 East Plant\n  101 O101 West Plant\n  103 O103 Central Store\n";
    static final String DEPTS = "list bd_dept filters [id in (601, 602)] params {isIncludeAllSub=true}\n"
            + "  601 D01 Assembly\n  602 D02 Machining\n";
    /**
     * The first two WBS lines, shared by WBS_ALL.
     */
    static final String WBS_A = "  801 WBS-A1 Frame\n  802 WBS-A2 Wiring\n";
    /**
     * With no project chosen the WBS lookup has no filter; with project 702 it is limited to 803.
     */
    static final String WBS_ALL = "list bd_wbs (multi) filters [] params {}\n" + WBS_A + "  803 WBS-B1 Refit\n";
    static final String WBS_702 = "list bd_wbs (multi) filters [id in (803)] params {}\n  803 WBS-B1 Refit\n";
    /**
     * Business types are filtered by domain: 3 in production mode, 5 in outsourced mode.
     */
    static final String BIZ_3 = "list bd_biztype (multi) filters [domain = '3'] params {}\n"
            + "  201 BT01 Standard production\n  202 BT02 Rework\n";
    static final String BIZ_5 = "list bd_biztype (multi) filters [domain = '5'] params {}\n  203 BT03 Outsourcing\n";
    static final String TYPES_5 = "list bd_transactiontype (multi) filters [transactiontype.domain = '5'] params {}\n"
            + "  304 TT04 Outsource order\n";

    /**
     * Checks that each part appears somewhere in the output; the message supplier builds the full
     * output only when a check fails.
     */
    static void has(String out, String... parts) {
        for (String part : parts) {
            assertTrue(out.contains(part), () -> "missing '" + part + "' in:\n" + out);
        }
    }

    /** The ids of the base data a field holds. */
    List<Object> ids(String key) {
        // A multi-value field holds a DynamicObjectCollection whose rows carry the base data under
        // fbasedataid; a single field holds the object itself, and an empty field gives an empty
        // list.
        Object value = host.value(key);
        if (value instanceof DynamicObjectCollection rows) {
            return rows.stream().map(r -> r.getDynamicObject("fbasedataid").getPkValue()).collect(Collectors.toList());
        }
        return value == null ? List.of() : List.of(((DynamicObject) value).getPkValue());
    }

    /** Both date ranges default to the first of this month through today. */
    void assertCurrentMonthDefaults() {
        // today is read once and used for all four expected values, in the order begin, end,
        // finish begin, finish end.
        LocalDate today = LocalDate.now();
        assertEquals(List.of(today.withDayOfMonth(1), today, today.withDayOfMonth(1), today),
                Stream.of("begintime", "endtime", "finishbegin", "finishend")
                        .map(k -> ((Date) host.value(k)).toInstant().atZone(ZoneId.systemDefault()).toLocalDate())
                        .collect(Collectors.toList()));
    }

    String caption(String key) {
        // Takes the first column whose field key matches; orElseThrow fails the test when the key
        // is not among the columns.
        return host.columns().stream().filter(c -> key.equals(c.getFieldKey())).findFirst().orElseThrow().getCaption()
                .getLocaleValue();
    }

    List<Object> rowsAfter(String key, String... commands) throws Throwable {
        // Applies the commands on top of the current form state, queries, and returns that key's
        // column from the new result.
        run(commands);
        run("query");
        return column(key);
    }

    /** Checks "key=value" pairs of a shown row: numbers by value (to two places at least), dates by day, empty = null. */
    void row(int row, String pairs) {
        // Pairs are split on single spaces, so an expected value cannot contain a space.
        for (String pair : pairs.split(" ")) {
            String key = pair.substring(0, pair.indexOf('='));
            // The text after the first '=' is the expected value, so e_wbs= expects null.
            String want = pair.substring(pair.indexOf('=') + 1);
            Object got = cell(row, key);
            String what = key + " of row " + row + " is " + got;
            if (want.isEmpty()) {
                assertNull(got, what);
            } else if (got instanceof Number) {
                // The actual number is rounded half up to the scale of the expected value, with at
                // least two places: want 80 and got 79.996 gives 80.00, which equals 80; want
                // 0.125 keeps three places.
                BigDecimal expected = new BigDecimal(want);
                assertEquals(0, expected.compareTo(new BigDecimal(got.toString())
                        .setScale(Math.max(2, expected.scale()), RoundingMode.HALF_UP)), what);
            } else if (got instanceof Date) {
                // Dates are compared as yyyy-MM-dd in the default zone, so the time part is
                // ignored.
                assertEquals(want, new SimpleDateFormat("yyyy-MM-dd").format(got), what);
            } else {
                // Anything else compares by String.valueOf, so a Boolean true matches the text
                // true.
                assertEquals(want, String.valueOf(got), what);
            }
        }
    }
}
