/*
 * Drives the manufacturing order requirement detail report and its ac variant through text
 * commands, checking validation, lookups, linked fields and query rows. The plain form shows each
 * stock line of an order line with its requirement source, inbound quantities and rates. The ac
 * form adds posted issue totals, a second issue rate and a union row for issues that have no stock
 * line. FILLED spans the month and selects every status, and dispalycolcheck decides whether
 * zero-demand and posted-only rows are kept; row and color checks follow a query.
 */
package kd.bd.mpdm.report.tpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class MftOrderRequireDetailReportTest extends TplReportSupport {

    private static final String OPEN = "open mpdm_mftorderrequire";
    /**
     * The ac form uses the same head_ fields and checks as the plain form and adds the posted
     * columns that end in 1.
     */
    private static final String OPEN_AC = "open mpdm_mftorderrequire_ac";
    /**
     * The status fields carry the head_ prefix here; the finish span equals the start span, so the
     * date check passes.
     */
    private static final String[] FILLED = { "set begintime 2026-11-01", "set endtime 2026-11-30",
            "set finishbegin 2026-11-01", "set finishend 2026-11-30", "set head_bizstatus A,B,C",
            "set head_planstatus A,B,C", "set head_taskstatus A,B,C", "set head_pickstatus A,B,C",
            "set head_billstatus A,B,C" };

    @Test
    void openDefaultsOrgAndCurrentMonth() throws Throwable {
        assertTrue(run(OPEN).startsWith("form mpdm_mftorderrequire: 制造订单需求明细表\n"));
        assertEquals(List.of(100L), ids("head_org"));
        assertCurrentMonthDefaults();
        // The zero-rows switch starts false, so lines such as the zero-demand C-030 stay hidden
        // until it is set.
        assertEquals(Boolean.FALSE, host.value("dispalycolcheck"));
    }

    @Test
    void checkListsEveryMissingCondition() throws Throwable {
        // Here the messages run together on one line, and there is no group dimension to report.
        String out = run(OPEN, "set head_org", "set begintime", "query");
        has(out, "message: 请填写完整的查询条件。\n  “生产组织”不能为空。“计划开工日期”不能为空。“单据状态”不能为空。“业务状态”不能为空。"
                + "“计划状态”不能为空。“任务状态”不能为空。“领料状态”不能为空。\n");
        assertFalse(out.contains("columns:"));
    }

    @Test
    void checkFinishBeforeStart() throws Throwable {
        run(OPEN);
        run(FILLED);
        // Both finish bounds are one day before the start bounds, so both messages end the output.
        assertTrue(run("set finishbegin 2026-10-31", "set finishend 2026-11-29", "query")
                .endsWith("message: 请填写完整的查询条件。\n  最早计划完工日期应晚于等于最早计划开工日期。"
                        + "最晚计划完工日期应晚于等于最晚计划开工日期。\n"));
        run("set finishbegin 2026-11-01", "set finishend 2026-11-30", "query");
        // With equal bounds the query returns the four lines that have demand.
        assertEquals(4, host.rows().size());
    }

    @Test
    void pickOrderListsOrdersOfOrg() throws Throwable {
        run(OPEN);
        // This lookup has no audit filter, so MO-002, whose bill status is B, is offered along
        // with MO-001.
        assertEquals("list pom_mftorder filters [org = 100] params {}\n  MO-001\n  MO-002\n", run("click head_orderfrom"));
        run("pick MO-002", "click head_orderto", "pick");
        // The empty pick leaves head_orderto as an empty string.
        assertEquals(List.of("MO-002", ""), List.of(host.value("head_orderfrom"), host.value("head_orderto")));
        run("set head_org");
        assertEquals(TIP, run("click head_orderto"));
    }

    @Test
    void lookupsFollowPermissionsOrgAndProjects() throws Throwable {
        run(OPEN);
        assertEquals(ORGS, run("f7 head_org"));
        assertEquals(DEPTS, run("f7 head_producedept"));
        assertEquals(WBS_ALL, run("f7 head_wbs"));
        run("set head_bdproject 701");
        // Project 701 narrows the WBS lookup to 801 and 802.
        assertEquals("list bd_wbs (multi) filters [id in (801, 802)] params {}\n" + WBS_A, run("f7 head_wbs"));
        run("set head_org");
        assertEquals(TIP, run("f7 head_producedept"));
    }

    @Test
    void linkKeepsFieldsInStep() throws Throwable {
        run(OPEN);
        // One material is copied into head_materialto and enables it; two clear and disable it.
        has(run("set head_materialfrom 512"), "enable head_materialto: true\n");
        assertEquals(List.of(512L), ids("head_materialto"));
        has(run("set head_materialfrom 511,512"), "enable head_materialto: false\n");
        assertEquals(List.of(), ids("head_materialto"));
        run("set head_productfrom 501");
        assertEquals(List.of(501L), ids("head_productto"));
        // WBS 803 fills in its project 702, and switching to project 701 clears the WBS.
        run("set head_wbs 803");
        assertEquals(List.of(702L), ids("head_bdproject"));
        run("set head_bdproject 701");
        assertEquals(List.of(), ids("head_wbs"));
    }

    @Test
    void rowsCarryRequirementSourceInboundAndRates() throws Throwable {
        run(OPEN);
        run(FILLED);
        run("query");
        assertEquals(List.of("C-010", "C-020", "C-010", "C-020"), column("stock_materialnum"));
        // MO-001/1 comes from plan order PLO-001, whose demand is SO-001 line 1; inbound A 40+10, B 5, D 5
        row(1, "mftorder=MO-001 requirebillno=SO-001 requirebillseq=1 ass_quainwaqty=50 ass_unquainwaqty=5 "
                + "ass_scrinwaqty=5 ass_inwarebaseqty=60 ass_uninwarebaseqty=40 inwarebaseqty=60 uninwarebaseqty=40 "
                + "completerate=60 issuerate=80 stock_issuedstockqty=160");
        // Row 1 fits completerate = inbound / (inbound + not inbound) × 100, 60 / (60 + 40) = 60;
        // row 3 has 50 in and 0 left, giving 100, and an inbound kind with no quantity stays
        // empty, not 0.
        row(3, "mftorderseq=2 requirebillno=SO-002 requirebillseq=1 ass_quainwaqty=50 ass_unquainwaqty= "
                + "ass_inwarebaseqty=50 ass_uninwarebaseqty=0 completerate=100 issuerate=40");
        // MO-002 has no requirement source, so requirebillno is empty, and with nothing inbound or
        // issued both rates are 0.
        row(4, "mftorder=MO-002 billstatus=B requirebillno= completerate=0 issuerate=0");
        // Only row 2 is highlighted #FF0000 on its standard, demand and issued quantities; row 1
        // and the rejected column stay uncolored.
        for (String key : List.of("stock_standqty", "stock_demandqty", "stock_actissueqty")) {
            assertEquals("#FF0000", host.color(2, key));
            assertNull(host.color(1, key));
        }
        assertNull(host.color(2, "stock_rejectedqty"));
    }

    @Test
    void billStatusFilterAndZeroRowsSwitch() throws Throwable {
        run(OPEN);
        run(FILLED);
        // Bill status C alone drops MO-002's line, and turning the switch on then adds the C-030
        // line, which has no demand.
        assertEquals(List.of("C-010", "C-020", "C-010"), rowsAfter("stock_materialnum", "set head_billstatus C"));
        assertEquals(List.of("C-010", "C-020", "C-030", "C-010"), rowsAfter("stock_materialnum", "set dispalycolcheck true"));
        // no demand: the rate has no ELSE and stays empty
        row(3, "stock_demandqty=0 stock_issuedstockqty=0 issuerate=");
    }

    @Test
    void filtersNarrowByMaterialOrderProjectAndWbs() throws Throwable {
        run(OPEN);
        run(FILLED);
        // Each call builds on the fields set by the earlier ones; the switch stays on, so the
        // zero-demand 513 line is counted.
        assertEquals(List.of(511L, 512L, 513L, 511L, 512L), rowsAfter("stock_material", "set dispalycolcheck true"));
        assertEquals(List.of(512L, 513L, 512L), rowsAfter("stock_material", "set head_materialfrom 512", "set head_materialto"));
        assertEquals(List.of(511L, 513L, 511L), rowsAfter("stock_material", "set head_materialfrom 511,513"));
        assertEquals(List.of(511L, 512L, 511L, 512L),
                rowsAfter("stock_material", "set head_materialfrom", "set head_materialto 512"));
        assertEquals(List.of("MO-002"), rowsAfter("mftorder", "set head_materialto", "set head_orderfrom MO-002"));
        // orderto MO-001 keeps MO-001's four lines.
        assertEquals(4, rowsAfter("mftorder", "set head_orderfrom", "set head_orderto MO-001").size());
        assertEquals(List.of("MO-002"), rowsAfter("mftorder", "set head_orderto", "set head_bdproject 702"));
        // choosing WBS also replaces the projects: WBS-A2 has no lines though its project has
        assertEquals(List.of(), rowsAfter("mftorder", "set head_wbs 802"));
        assertEquals(List.of("MO-002"), rowsAfter("mftorder", "set head_wbs 802,803"));
    }

    @Test
    void acRowsAddPostedTotalsAndUnionRow() throws Throwable {
        run(OPEN_AC);
        run(FILLED);
        // With only audited orders and the switch on, the ac form returns five rows and no MO-002
        // line.
        run("set head_billstatus C", "set dispalycolcheck true", "query");
        assertEquals(5, host.rows().size());
        assertFalse(column("mftorder").contains("MO-002"));
        // C-010 of MO-001/1: issued 100+50, returned 10, fed 20; one line for all three bill forms
        row(1, "stock_materialmaster=511 stock_actissueqty1=150 stock_rejectedqty1=10 "
                + "stock_feedingqty1=20 issuerate=80 issuerate1=80 stock_issuedstockqty1=160 requirebillno=SO-001");
        // C-020 has only a draft issue bill, so nothing posted
        row(2, "stock_materialmaster=512 stock_actissueqty1=0 issuerate=100 issuerate1=0 stock_issuedstockqty1=0");
        // Row 3 has no demand, so issuerate stays empty while the posted rate reads 100.
        row(3, "stock_materialmaster=513 stock_demandqty=0 issuerate= issuerate1=100");
        row(4, "mftentryid=2102 mftorderseq=2 stock_actissueqty1=20 issuerate=40 issuerate1=40");
        // C-040 was issued to MO-001/1 without a stock line: the union row takes the order's header
        row(5, "stock_material= stock_demandqty= stock_materialmaster=514 mftentryid=2101 mftorder=MO-001 "
                + "stock_actissueqty1=30 issuerate= issuerate1=100 stock_issuedstockqty1=30");
    }

    @Test
    void acZeroRowsSwitchDropsEmptyAndPostedOnlyRows() throws Throwable {
        run(OPEN_AC);
        run(FILLED);
        // With the switch off, the zero-demand 513 line and the posted-only 514 line are dropped;
        // bill status is not limited to C, so MO-002's 512 line stays.
        assertEquals(List.of(511L, 512L, 511L, 512L), rowsAfter("stock_materialmaster"));
        assertEquals(List.of("MO-001", "MO-001", "MO-001", "MO-002"), column("mftorder"));
    }

    @Test
    void acMaterialFilterComparesIds() throws Throwable {
        run(OPEN_AC);
        run(FILLED);
        // The material filter here matches stock_materialmaster ids; with the switch off, 513
        // drops out where the plain form kept it.
        assertEquals(List.of(512L, 512L),
                rowsAfter("stock_materialmaster", "set head_materialfrom 512", "set head_materialto"));
        assertEquals(List.of(511L, 511L), rowsAfter("stock_materialmaster", "set head_materialfrom 511,513"));
        assertEquals(List.of(511L, 512L, 511L, 512L),
                rowsAfter("stock_materialmaster", "set head_materialfrom", "set head_materialto 512"));
    }
}
