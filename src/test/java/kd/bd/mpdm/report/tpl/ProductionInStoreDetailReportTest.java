/*
 * Drives the mpdm_productioninstore report through text commands given to run, then checks the
 * printed lines, the form values read from host and the result rows. Every test starts by opening
 * the form, and query() adds a November 2026 date range, so the row checks rest on example data
 * from that month. The expectations also fix that data: orgs 100, 101 and 103, orders MO-001 to
 * MO-003, projects 701 and 702, and WBS 801 to 803.
 */
package kd.bd.mpdm.report.tpl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bd.mpdm.report.ReportTestSupport;
import kd.bos.dataentity.entity.DynamicObject;

class ProductionInStoreDetailReportTest extends ReportTestSupport {

    /**
     * Opens the form afresh and sets the November range before the given settings, so a setting
     * may override either date, as the filter test does with endtime 2026-11-10; the query runs
     * last.
     */
    private void query(String... settings) throws Throwable {
        run("open mpdm_productioninstore", "set begintime 2026-11-01", "set endtime 2026-11-30");
        run(settings);
        run("query");
    }

    /**
     * Splits what run prints into lines so that a whole response, indented lines included,
     * compares as one list.
     */
    private List<String> lines(String... commands) throws Throwable {
        return run(commands).lines().collect(Collectors.toList());
    }

    /**
     * Reads one column from the current result rows in row order; values keep their stored types,
     * so quantities and customer ids compare as Long.
     */
    private List<Object> raw(String key) {
        return host.rows().stream().map(row -> row.get(key)).collect(Collectors.toList());
    }

    /**
     * Reduces a stored Date to its calendar day in the default zone, the same zone LocalDate.now()
     * uses, so the time part of the stored value does not matter.
     */
    private static LocalDate day(Object date) {
        return LocalDate.ofInstant(((Date) date).toInstant(), ZoneId.systemDefault());
    }

    @Test
    void openDefaultsOrgAndMonth() throws Throwable {
        run("open mpdm_productioninstore");
        // Opening alone fills the org with 100 and the range with the first of the current month
        // through today, with no set command.
        assertEquals(100L, ((DynamicObject) host.value("head_org")).getPkValue());
        assertEquals(LocalDate.now().withDayOfMonth(1), day(host.value("begintime")));
        assertEquals(LocalDate.now(), day(host.value("endtime")));
    }

    @Test
    void checkNeedsOrg() throws Throwable {
        // Clearing head_org and then querying gives a header message, with each missing condition
        // on an indented line beneath it.
        run("open mpdm_productioninstore", "set head_org");
        assertEquals(List.of("message: 请填写完整的查询条件。", "  “生产组织”不能为空。"), lines("query"));
    }

    @Test
    void pickOrderOfOrg() throws Throwable {
        run("open mpdm_productioninstore", "set head_org");
        // Without an org, clicking the order field gives a tip and the list is cancelled instead
        // of shown.
        assertEquals(List.of("tip: “生产组织”不能为空。", "cancelled"), lines("click head_orderfrom"));
        run("set head_org 100");
        // MO-002 is not audited, MO-003 belongs to org 101
        assertEquals(List.of("list pom_mftorder filters [billstatus = 'C', org = 100] params {}", "  MO-001"),
                lines("click head_orderfrom"));
        // Picking by number writes the order number string itself into head_orderfrom.
        run("pick MO-001");
        assertEquals("MO-001", host.value("head_orderfrom"));
    }

    @Test
    void f7OrgOffersPermittedOrgs() throws Throwable {
        // The org lookup is limited by id to 100, 101 and 103 and includes sub-orgs.
        run("open mpdm_productioninstore");
        assertEquals(List.of("list bd_org filters [id in (100, 101, 103)] params {isIncludeAllSub=true}",
                "  100 O100 East Plant", "  101 O101 West Plant", "  103 O103 Central Store"), lines("f7 head_org"));
    }

    @Test
    void f7WbsOffersWbsOfChosenProjects() throws Throwable {
        run("open mpdm_productioninstore");
        assertEquals(List.of("list bd_wbs (multi) filters [] params {}", "  801 WBS-A1 Frame", "  802 WBS-A2 Wiring",
                "  803 WBS-B1 Refit"), lines("f7 head_wbs"));
        // With no project chosen the WBS list is unfiltered; choosing project 702 narrows it to id
        // 803.
        run("set head_bdproject 702");
        assertEquals(List.of("list bd_wbs (multi) filters [id in (803)] params {}", "  803 WBS-B1 Refit"),
                lines("f7 head_wbs"));
    }

    @Test
    void linkProjectsAndWbsReplaceEachOther() throws Throwable {
        run("open mpdm_productioninstore", "set head_bdproject 702");
        // Each answer lists the fields the change touched: WBS 801 replaces the chosen project 702
        // with its own project PRJ-A, and choosing project 702 again clears the WBS.
        assertEquals(List.of("  head_bdproject = [PRJ-A]", "  head_wbs = [WBS-A1]"), lines("set head_wbs 801"));
        assertEquals(List.of("  head_bdproject = [PRJ-B]", "  head_wbs = "), lines("set head_bdproject 702"));
        // A single product enables head_productto and copies the product into it, while two
        // materials disable head_materialto.
        assertEquals(List.of("enable head_productto: true", "  head_productfrom = [P-200]", "  head_productto = P-200"),
                lines("set head_productfrom 502"));
        assertEquals(List.of("enable head_materialto: false", "  head_materialfrom = [P-100, P-200]"),
                lines("set head_materialfrom 501,502"));
    }

    @Test
    void rowsCarryRequirementBatchAndCustomer() throws Throwable {
        query();
        // Receipt RK-101 gives three rows (40, 5 and 5), and each row keeps its own quantity.
        assertEquals(List.of("RK-101", "RK-101", "RK-101", "RK-102", "RK-103"), raw("inbill"));
        assertEquals(List.of(40L, 5L, 5L, 10L, 50L), raw("qty"));
        // MO-001 line 1 comes from plan order PLO-001, whose demand is SO-001 line 1; line 2 from SO-002
        assertEquals(List.of("SO-001", "SO-001", "SO-001", "SO-001", "SO-002"), raw("requirebillno"));
        // requirebillseq is compared as the string "1", while customer ids are Long, so the two
        // columns differ in type.
        assertEquals(Collections.nCopies(5, "1"), raw("requirebillseq"));
        // The first four rows share batch B-2101 and customer 1401 with SO-001; the SO-002 row has
        // B-2102 and 1402.
        assertEquals(List.of("B-2101", "B-2101", "B-2101", "B-2101", "B-2102"), raw("batchno"));
        assertEquals(List.of(1401L, 1401L, 1401L, 1401L, 1402L), raw("customer"));
    }

    @Test
    void sortInfoOrdersRows() throws Throwable {
        query();
        // A query followed by a column name sorts by that column ascending: 40, 5, 5, 10, 50
        // becomes 5, 5, 10, 40, 50.
        run("query qty");
        assertEquals(List.of(5L, 5L, 10L, 40L, 50L), raw("qty"));
    }

    @Test
    void filtersStoreOrgDaysOrderMaterialProjectAndWbs() throws Throwable {
        // the whole end day is kept
        query("set head_storeorg 103", "set endtime 2026-11-10");
        // Store org 103 and an end day of November 10 leave only the three RK-101 rows.
        assertEquals(List.of("RK-101", "RK-101", "RK-101"), raw("inbill"));
        // A set with no value clears a field; order MO-001 as the lower bound and material 502
        // leave only RK-103.
        run("set head_storeorg", "set endtime 2026-11-30", "set head_orderfrom MO-001", "set head_materialfrom 502",
                "query");
        assertEquals(List.of("RK-103"), raw("inbill"));
        // An upper order bound of MO-000 lies below every order in the data, so no row is left.
        run("set head_orderfrom", "set head_materialfrom", "set head_orderto MO-000", "query");
        assertEquals(List.of(), raw("inbill"));
        // Project 702 alone matches none of the rows.
        run("set head_orderto", "set head_bdproject 702", "query");
        assertEquals(List.of(), raw("inbill"));
        // Setting WBS 801 also replaces the projects with its own project, as
        // linkProjectsAndWbsReplaceEachOther shows, so all five rows return.
        run("set head_wbs 801", "query");
        assertEquals(5, host.rows().size());
        // Tracking number 1202 matches none of the rows.
        run("set head_tracknumber 1202", "query");
        assertEquals(List.of(), raw("inbill"));
    }
}
