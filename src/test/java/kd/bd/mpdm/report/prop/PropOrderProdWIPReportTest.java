/*
 * Drives the mpdm_proporderprodwip report through console commands on the example data. It checks
 * the defaults, the query check, the multi-order picker, the linked from/to fields, the grouped
 * rows and each filter. Queries go through query, which fixes three date ranges and the four
 * required status sets before any extra settings. A row whose wipqty nets to zero is dropped from
 * the result.
 */
package kd.bd.mpdm.report.prop;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;

class PropOrderProdWIPReportTest extends PropReportTestBase {

    /**
     * Sets the bct, pbt and pet ranges to November 2026 and fills every required status, then
     * applies the extra settings.
     */
    private void query(String... settings) throws Throwable {
        run("open mpdm_proporderprodwip", "set bctbegin 2026-11-01", "set bctend 2026-11-30",
                "set pbtbegin 2026-11-01", "set pbtend 2026-11-30", "set petbegin 2026-11-01", "set petend 2026-11-30",
                "set head_bizstatus A,B,C", "set head_planstatus A,B,C", "set head_taskstatus A,B,C",
                "set head_pickstatus A,B,C");
        run(settings);
        run("query");
    }

    /**
     * Each begin is midnight of the month's first day and each end is midnight of its last day,
     * not its last moment; in November that is 11-01 00:00 and 11-30 00:00.
     */
    @Test
    void openDefaultsOrgAndMonth() throws Throwable {
        run("open mpdm_proporderprodwip");
        assertEquals(100L, ((DynamicObject) host.value("head_org")).getPkValue());
        LocalDate first = LocalDate.now().withDayOfMonth(1);
        for (String key : List.of("bctbegin", "pbtbegin", "petbegin")) {
            assertEquals(midnight(first), host.value(key), key);
        }
        for (String key : List.of("bctend", "pbtend", "petend")) {
            assertEquals(midnight(first.plusMonths(1).minusDays(1)), host.value(key), key);
        }
    }

    /**
     * The statuses start empty, and the pet range 10-31 to 11-29 lies a day before the pbt range,
     * so all seven messages print, one per line.
     */
    @Test
    void checkListsEveryMissingCondition() throws Throwable {
        run("open mpdm_proporderprodwip", "set head_org", "set pbtbegin 2026-11-01", "set pbtend 2026-11-30",
                "set petbegin 2026-10-31", "set petend 2026-11-29");
        assertEquals(List.of("message: 请填写完整的查询条件。", "  “生产组织”不能为空。", "  “业务状态”不能为空。", "  “计划状态”不能为空。",
                "  “任务状态”不能为空。", "  “领料状态”不能为空。", "  最早计划完工日期须晚于等于最早计划开工日期。",
                "  最晚计划完工日期须晚于等于最晚计划开工日期。"), lines("query"));
    }

    /**
     * Several orders can be picked into "from". They are stored as one string joined by ";" in no
     * fixed order, so they are compared as a set. "to" is then locked, yet clicking it still
     * offers single choice.
     */
    @Test
    void pickOrdersJoinedBySemicolon() throws Throwable {
        run("open mpdm_proporderprodwip", "set head_org");
        assertEquals(List.of("tip: 请先录入“生产组织”。", "cancelled"), lines("click head_orderfrom"));
        run("set head_org 100");
        assertEquals(List.of("list prop_mftorder (multi) filters [org.id = 100, org.fisproduce = true] params {}",
                "  PO-001", "  PO-002"), lines("click head_orderfrom"));
        assertEquals("enable head_orderto: false", lines("pick PO-001 PO-002").get(0));
        assertEquals(Set.of("PO-001", "PO-002"), Set.of(((String) host.value("head_orderfrom")).split(";")));
        assertEquals("list prop_mftorder filters [org.id = 100, org.fisproduce = true] params {}",
                lines("click head_orderto").get(0));
        run("pick PO-002");
        assertEquals("PO-002", host.value("head_orderto"));
    }

    /**
     * Only producing orgs among the permitted ones are offered, so 103 drops out.
     */
    @Test
    void f7OrgOffersPermittedProducingOrgs() throws Throwable {
        run("open mpdm_proporderprodwip");
        assertEquals(List.of("list bd_org filters [fisproduce = '1' and id in (100, 101, 103)] params {isIncludeAllSub=true}",
                "  100 O100 East Plant", "  101 O101 West Plant"), lines("f7 head_org"));
    }

    /**
     * The product, material and order "from" fields all lock "to" when several values are chosen.
     * One material fills "to" (513 gives C-030), and a single order unlocks it.
     */
    @Test
    void linkFromFieldsFillOrLockTo() throws Throwable {
        run("open mpdm_proporderprodwip");
        assertEquals(List.of("enable head_productto: true", "  head_productfrom = [P-200]", "  head_productto = P-200"),
                lines("set head_productfrom 502"));
        assertEquals(List.of("enable head_productto: false", "  head_productfrom = [P-100, P-200]",
                "  head_productto = "), lines("set head_productfrom 501,502"));
        assertEquals(List.of("enable head_materialto: false", "  head_materialfrom = [C-010, C-020]"),
                lines("set head_materialfrom 511,512"));
        assertEquals("  head_materialto = C-030", lines("set head_materialfrom 513").get(2));
        assertEquals("enable head_orderto: false", lines("set head_orderfrom PO-001;PO-002").get(0));
        assertEquals("enable head_orderto: true", lines("set head_orderfrom PO-001").get(0));
    }

    /**
     * PO-001 yields rows for C-010 and C-020, and PO-002 only for C-020 once its zero line is
     * gone.
     */
    @Test
    void rowsGroupStockLinesAndDropNonPositiveWip() throws Throwable {
        query();
        // PO-001/C-030 nets 4 - 4 = 0 and is dropped; PO-002/C-010 has only a zero line
        assertEquals(List.of("PO-001", "PO-001", "PO-002"), column("billno"));
        assertEquals(List.of("1", "1", "1"), column("billrow"));
        assertEquals(List.of("C-010", "C-020", "C-020"), column("moduleno"));
        assertEquals(List.of("55", "30", "12"), col("actissueqty"));
        assertEquals(List.of("15", "5", "8"), col("wipqty"));
        assertEquals(Arrays.asList(null, null, null), column("allotqty"));
        assertEquals(List.of("58", "30", "12"), col("sendingqty"));
        assertEquals(Arrays.asList(null, "Red", null), column("auxproperty"));
    }

    /**
     * Sorting on "wipqty desc" turns the default 15, 5, 8 into 15, 8, 5.
     */
    @Test
    void sortInfoReplacesDefaultOrder() throws Throwable {
        query();
        run("query wipqty desc");
        assertEquals(List.of("15", "8", "5"), col("wipqty"));
    }

    @Test
    void filtersOrderNumbersFromSetAndTo() throws Throwable {
        // one number is a lower bound
        query("set head_orderfrom PO-002");
        assertEquals(List.of("PO-002"), column("billno"));
        // several are the exact set
        run("set head_orderfrom PO-001;PO-003", "query");
        assertEquals(List.of("PO-001", "PO-001"), column("billno"));
        // PO-001 as "to" is an upper bound and gives the same two rows as the set.
        run("set head_orderfrom", "set head_orderto PO-001", "query");
        assertEquals(List.of("PO-001", "PO-001"), column("billno"));
    }

    @Test
    void filtersProductMaterialLineAndCreatedDay() throws Throwable {
        query("set head_productfrom 502");
        assertEquals(List.of("PO-002"), column("billno"));
        run("set head_productfrom", "set head_materialfrom 511,513", "query");
        assertEquals(List.of("C-010"), column("moduleno"));
        run("set head_materialfrom", "set head_productline 1102", "query");
        assertEquals(List.of("PO-002"), column("billno"));
        // created up to 11-03: the return line of C-030 (11-04) is left out, so its issue shows
        run("set head_productline", "set bctend 2026-11-03", "query");
        assertEquals(List.of("C-010", "C-020", "C-030"), column("moduleno"));
        assertEquals(List.of("15", "5", "4"), col("wipqty"));
    }
}
