/*
 * Drives the mpdm_propinstoredetail report through console commands on the example data and checks
 * its opening defaults, the required org, the order and material pickers, the result rows,
 * sorting, filters and order links. Tests that query fix the range to November 2026, so results do
 * not hang on today's date. Later steps in one test reuse the open report and its last result, so
 * each step clears the condition it set before setting the next.
 */
package kd.bd.mpdm.report.prop;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;

class PropInStoreDetailReportTest extends PropReportTestBase {

    /**
     * Opening the report resets every condition to its defaults, so the November range must be set
     * after it; extra settings come last and can therefore override the fixed dates.
     */
    private void query(String... settings) throws Throwable {
        run("open mpdm_propinstoredetail", "set begintime 2026-11-01", "set endtime 2026-11-30");
        run(settings);
        run("query");
    }

    @Test
    void openDefaultsOrgAndMonth() throws Throwable {
        run("open mpdm_propinstoredetail");
        assertEquals(100L, ((DynamicObject) host.value("head_org")).getPkValue());
        assertEquals(LocalDate.now().withDayOfMonth(1), day(host.value("begintime")));
        // The end defaults to today, not the month's last day, and only the day part of each date
        // is compared.
        assertEquals(LocalDate.now(), day(host.value("endtime")));
    }

    @Test
    void checkNeedsOrg() throws Throwable {
        run("open mpdm_propinstoredetail", "set head_org");
        assertEquals(List.of("message: 请填写完整的查询条件。", "  请填写“生产组织”。"), lines("query"));
    }

    /**
     * Without an org the order picker is refused with a tip. With org 100 it lists only that org's
     * orders in billstatus C, and picking into the "to" field leaves "from" empty.
     */
    @Test
    void pickOrderOfOrg() throws Throwable {
        run("open mpdm_propinstoredetail", "set head_org");
        assertEquals(List.of("tip: 请先录入“生产组织”。", "cancelled"), lines("click head_orderfrom"));
        run("set head_org 100");
        // PO-002 is not audited, PO-003 belongs to org 101
        assertEquals(List.of("list prop_mftorder filters [billstatus = 'C', org = 100] params {}", "  PO-001"),
                lines("click head_orderto"));
        run("pick PO-001", "click head_orderto", "pick");
        assertEquals("PO-001", host.value("head_orderto"));
        assertEquals("", host.value("head_orderfrom"));
    }

    /**
     * The org list is limited to the ids the permission check grants, here 100, 101 and 103, with
     * sub-orgs included.
     */
    @Test
    void f7OrgOffersPermittedOrgs() throws Throwable {
        run("open mpdm_propinstoredetail");
        assertEquals(List.of("list bd_org filters [id in (100, 101, 103)] params {isIncludeAllSub=true}",
                "  100 O100 East Plant", "  101 O101 West Plant", "  103 O103 Central Store"), lines("f7 head_org"));
    }

    /**
     * One "from" material is copied into "to", which stays editable. Two lock "to" and clear it,
     * since several materials are an exact set. Clearing "from" unlocks "to" again.
     */
    @Test
    void linkOneMaterialFillsToSeveralLockIt() throws Throwable {
        run("open mpdm_propinstoredetail");
        assertEquals(List.of("enable head_materialto: true", "  head_materialfrom = [P-200]", "  head_materialto = P-200"),
                lines("set head_materialfrom 502"));
        assertEquals(List.of("enable head_materialto: false", "  head_materialfrom = [P-100, P-200]",
                "  head_materialto = "), lines("set head_materialfrom 501,502"));
        assertEquals(List.of("enable head_materialto: true", "  head_materialfrom = "), lines("set head_materialfrom"));
    }

    /**
     * column returns values as they are, so the sequence columns must already be text, and the
     * auxiliary property is null on rows that have none.
     */
    @Test
    void rowsAreCompletedProcessReceipts() throws Throwable {
        query();
        assertEquals(List.of("RK-201", "RK-201", "RK-201", "RK-202"), column("inbill"));
        assertEquals(List.of("1", "2", "3", "1"), column("inbillseq"));
        assertEquals(List.of("1", "1", "1", "1"), column("mftotderseq"));
        assertEquals(List.of("P-100", "P-100", "P-100", "P-200"), column("materialnum"));
        assertEquals(List.of("25", "3", "2", "10"), col("qty"));
        assertEquals(Arrays.asList(null, null, null, "Blue"), column("auxproperty"));
        // the order entries are looked up in pom_mftorder, where process orders are not: left-join nulls
    }

    /**
     * Without a sort the quantities come out 25, 3, 2, 10; "qty desc" reorders them to 25, 10, 3,
     * 2.
     */
    @Test
    void sortInfoReplacesDefaultOrder() throws Throwable {
        run("open mpdm_propinstoredetail", "set begintime 2026-11-01", "set endtime 2026-11-30", "query qty desc");
        assertEquals(List.of("25", "10", "3", "2"), col("qty"));
    }

    /**
     * Each query tests one filter alone. PO-002 as the only "from" order is a lower bound, and
     * PO-001 as "to" is an upper bound.
     */
    @Test
    void filtersStoreOrgOrderRangeProductLineAndDays() throws Throwable {
        query("set head_productline 1102");
        assertEquals(List.of("RK-202"), column("inbill"));
        run("set head_productline", "set head_storeorg 103", "query");
        assertEquals(List.of("RK-201", "RK-201", "RK-201"), column("inbill"));
        run("set head_storeorg", "set head_orderfrom PO-002", "query");
        assertEquals(List.of("RK-202"), column("inbill"));
        run("set head_orderfrom", "set head_orderto PO-001", "query");
        assertEquals(List.of("PO-001", "PO-001", "PO-001"), column("mftorder"));
        // both bounds keep their whole day
        run("set head_orderto", "set begintime 2026-11-09", "set endtime 2026-11-09", "query");
        assertEquals(List.of("RK-201", "RK-201", "RK-201"), column("inbill"));
    }

    /**
     * Material 501 is P-100 and 503 yields no rows. So 501 alone as a lower bound also keeps
     * P-200, the set 501,503 keeps only P-100, and 501 as "to" keeps only P-100.
     */
    @Test
    void filtersMaterialFromToBounds() throws Throwable {
        // one "from" material is a lower bound once "to" is cleared
        query("set head_materialfrom 501", "set head_materialto");
        assertEquals(List.of("P-100", "P-100", "P-100", "P-200"), column("materialnum"));
        // several are the exact set
        run("set head_materialfrom 501,503", "query");
        assertEquals(List.of("P-100", "P-100", "P-100"), column("materialnum"));
        run("set head_materialfrom", "set head_materialto 501", "query");
        assertEquals(List.of("P-100", "P-100", "P-100"), column("materialnum"));
    }

    /**
     * Rows 1 and 4 link to orders with ids 41 and 42, and the receipt column has no link. delete
     * reloads the data without a new query, so row 1 still holds id 41 and its link reports the
     * order as gone.
     */
    @Test
    void linkOpensOrderInNewTab() throws Throwable {
        query();
        assertEquals(List.of("show prop_mftorder pkId=41 MainNewTabPage"), lines("link mftorder 1"));
        assertEquals(List.of("show prop_mftorder pkId=42 MainNewTabPage"), lines("link mftorder 4"));
        assertEquals(List.of(), lines("link inbill 1"));
        delete("prop_mftorder", "PO-001");
        assertEquals(List.of("tip: 工单数据已被删除，请重新查询。"), lines("link mftorder 1"));
    }
}
