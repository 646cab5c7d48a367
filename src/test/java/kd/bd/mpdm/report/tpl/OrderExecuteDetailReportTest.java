/*
 * Drives the order execution detail report, production and outsourced, through text commands and
 * checks validation, order pickers, lookups, linked fields, result rows and the open-order link.
 * Each row is one order line with completion, inbound quantities, days late, inbound status and
 * the sale order behind its plan order. FILLED spans the month and selects every status, including
 * inwarehousestatus, which is a required filter here. The om variant changes the captions and the
 * order entity and shows the supplier and purchase columns; row, caption and color checks follow a
 * query.
 */
package kd.bd.mpdm.report.tpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class OrderExecuteDetailReportTest extends TplReportSupport {

    private static final String OPEN = "open mpdm_orderexecutedetail";
    /**
     * The om argument points the order lookup and the order link at om_mftorder.
     */
    private static final String OM = "open mpdm_orderexecutedetail app=om order=om_mftorder";
    /**
     * The finish span equals the start span, so the date check passes, and every status,
     * inwarehousestatus included, selects A, B and C.
     */
    private static final String[] FILLED = { "set begintime 2026-11-01", "set endtime 2026-11-30",
            "set finishbegin 2026-11-01", "set finishend 2026-11-30", "set billstatus A,B,C", "set bizstatus A,B,C",
            "set planstatus A,B,C", "set taskstatus A,B,C", "set pickstatus A,B,C", "set inwarehousestatus A,B,C" };

    @Test
    void openProductionCaptionsAndDefaults() throws Throwable {
        has(run(OPEN), "form mpdm_orderexecutedetail: 生产工单执行明细表\n", "caption order: 生产工单编号\n",
                "caption orderto: 生产工单编号至\n", "visible supplier: false\n");
        assertEquals(List.of(100L), ids("org"));
        assertCurrentMonthDefaults();
    }

    @Test
    void openOutsourcedCaptionsKeepSupplier() throws Throwable {
        String out = run(OM);
        has(out, "form mpdm_orderexecutedetail: 委外工单执行明细表\n", "caption order: 委外工单编号\n",
                "caption orderto: 委外工单编号至\n");
        assertFalse(out.contains("visible"), out);
    }

    @Test
    void checkListsEveryMissingCondition() throws Throwable {
        String out = run(OPEN, "set org", "set begintime", "query");
        // Messages run on one line, and the inbound status message is the one without quotes.
        has(out, "message: 请填写完整的查询条件。\n  “生产组织”不能为空。“计划开工日期”不能为空。“单据状态”不能为空。“业务状态”不能为空。"
                + "“计划状态”不能为空。“任务状态”不能为空。入库状态不能为空。“领料状态”不能为空。\n");
        assertFalse(out.contains("columns:"));
    }

    @Test
    void checkFinishBeforeStart() throws Throwable {
        run(OPEN);
        run(FILLED);
        assertTrue(run("set finishbegin 2026-10-31", "set finishend 2026-11-29", "query")
                .endsWith("message: 请填写完整的查询条件。\n  最早计划完工日期应晚于等于最早计划开工日期。"
                        + "最晚计划完工日期应晚于等于最晚计划开工日期。\n"));
        run("set finishbegin 2026-11-01", "set finishend 2026-11-30", "query");
        // With equal bounds the query returns the three order lines.
        assertEquals(3, host.rows().size());
    }

    @Test
    void pickOrderListsAuditedOrdersOfOrg() throws Throwable {
        run(OPEN);
        // Both ends of the order range list only audited orders of org 100.
        assertEquals("list pom_mftorder filters [billstatus = 'C', org = 100] params {}\n  MO-001\n", run("click orderto"));
        run("pick MO-001", "click order", "pick");
        // Picking into orderto first and then an empty pick into order leaves order as an empty
        // string.
        assertEquals(List.of("", "MO-001"), List.of(host.value("order"), host.value("orderto")));
        run("set org");
        assertEquals(TIP, run("click order"));
    }

    @Test
    void lookupsFollowPermissionsOrgDomainAndProjects() throws Throwable {
        run(OPEN);
        assertEquals(ORGS, run("f7 org"));
        assertEquals(DEPTS, run("f7 producedept"));
        assertEquals(BIZ_3, run("f7 biztype"));
        run("set biztype 201");
        // Business type 201 narrows the transaction types to TT01 and TT03.
        assertEquals("list bd_transactiontype (multi) filters [transactiontype.domain = '3', transactiontype.id in (201)] "
                + "params {}\n  301 TT01 Normal production\n  303 TT03 Trial production\n", run("f7 transactproduct"));
        assertEquals(WBS_ALL, run("f7 wbs"));
        run("set bdproject 702");
        assertEquals(WBS_702, run("f7 wbs"));
        run("set org");
        assertEquals(TIP, run("f7 producedept"));
        assertEquals(TIP, run("f7 wbs"));
    }

    @Test
    void outsourcedPicksOmOrdersAndDomain5() throws Throwable {
        run(OM, "set org 101");
        assertEquals("list om_mftorder filters [billstatus = 'C', org = 101] params {}\n  OMO-002\n", run("click order"));
        run("pick OMO-002");
        assertEquals("OMO-002", host.value("order"));
        assertEquals(BIZ_5, run("f7 biztype"));
        assertEquals(TYPES_5, run("f7 transactproduct"));
    }

    @Test
    void linkKeepsFieldsInStep() throws Throwable {
        run(OPEN);
        // One material is copied into materialto and enables it; two clear and disable it.
        has(run("set material 501"), "enable materialto: true\n");
        assertEquals(List.of(501L), ids("materialto"));
        has(run("set material 501,502"), "enable materialto: false\n");
        assertEquals(List.of(), ids("materialto"));
        // TT01 and TT03 share business type BT01; clearing the types keeps the business types
        run("set transactproduct 301,303");
        assertEquals(List.of(201L), ids("biztype"));
        run("set transactproduct");
        assertEquals(List.of(201L), ids("biztype"));
        // WBS 803 fills in its project 702.
        run("set wbs 803");
        assertEquals(List.of(702L), ids("bdproject"));
        // the same project again is no change: the WBS stays
        run("set bdproject 702");
        assertEquals(List.of(803L), ids("wbs"));
        run("set bdproject 701");
        assertEquals(List.of(), ids("wbs"));
    }

    @Test
    void rowsShowDaysLateWarehouseStatusSaleOrderAndInbound() throws Throwable {
        run(OPEN);
        run(FILLED);
        run("query");
        // The production form keeps production captions and hides the supplier and purchase
        // columns.
        assertEquals(List.of("生产工单编号", "生产工单行号"), List.of(caption("e_order"), caption("e_orderrow")));
        assertFalse(shownColumns().contains("e_supplier") || shownColumns().contains("e_purauditqty"));
        // MO-001/1 started 11-05 (plan 11-03), finished 11-12 (plan 11-10); its plan order PLO-001 serves SO-001 line 1
        row(1, "e_order=MO-001 e_orderrow=1 e_unreportqty=40 e_finishrate=60 e_totalqty=60 e_conversionrate=60 "
                + "e_starterrortime=2 e_finisherrortime=2 inwarehousestatus=B e_planorder=PLO-001 e_sourcebilltype=sm_salorder "
                + "e_sourcebillnumber=SO-001 e_sourceentryseq=1 e_customer=1401 e_deliverydate=2026-11-20 e_saleremark=rush "
                + "e_auxquainwaqty=50 e_auxunquainwaqty=5 e_auxscrinwaqty=5 e_auxtotalqty=60 e_untotalqty=40 e_auxuntotalqty=40");
        // Row 1's figures fit start lateness 11-05 − 11-03 = 2 days, finish lateness 2 days and
        // finish rate 60 / (60 + 40) = 60; row 2 started a day early, shown as −1, and finished on
        // time.
        row(2, "e_orderrow=2 e_finishrate=100 e_conversionrate=100 e_starterrortime=-1 e_finisherrortime=0 "
                + "inwarehousestatus=C e_sourcebillnumber=SO-002 e_customer=1402 e_deliverydate=2026-11-22 e_auxquainwaqty=50 "
                + "e_auxunquainwaqty= e_auxtotalqty=50 e_untotalqty=0 e_auxuntotalqty=0");
        // MO-002 has no sale-order source, so those fields and its inbound quantities are empty,
        // and with nothing reported its finish rate is 0.
        row(3, "e_order=MO-002 e_finishrate=0 inwarehousestatus=A e_sourcebillnumber= e_customer= e_auxquainwaqty=");
        // Row 1, late and unfinished, is colored #FD6C6A on its rates and lateness; row 2,
        // complete and not late, has no color.
        for (String key : List.of("e_finishrate", "e_conversionrate", "e_starterrortime", "e_finisherrortime")) {
            assertEquals("#FD6C6A", host.color(1, key));
            assertNull(host.color(2, key));
        }
    }

    @Test
    void rowsOutsourcedShowSupplierPurchaseAndOmInbound() throws Throwable {
        run(OM);
        run(FILLED);
        run("set billstatus C", "query");
        // The outsourced form puts supplier and then org first and shows the audited purchase
        // quantity.
        assertEquals(List.of("e_supplier", "e_org"), shownColumns().subList(0, 2));
        assertTrue(shownColumns().contains("e_purauditqty"));
        // Outsourced captions here fall back to the column keys, the reverse of the difference
        // report.
        assertEquals(List.of("e_order", "e_orderrow"), List.of(caption("e_order"), caption("e_orderrow")));
        row(1, "e_supplier=1001 e_purauditqty=60 e_order=OMO-001 e_starterrortime=1 e_finisherrortime=1 inwarehousestatus=B "
                + "e_sourcebillnumber=SO-001 e_sourceentryseq=2 e_customer=1401 e_deliverydate=2026-11-25 e_auxquainwaqty=30");
        // Row 2 is fully inbound: 38 + 1 + 1 = 40 with nothing left, so its status is C.
        row(2, "e_supplier=1002 e_purauditqty=35 e_finisherrortime=-1 inwarehousestatus=C e_auxquainwaqty=38 "
                + "e_auxunquainwaqty=1 e_auxscrinwaqty=1 e_auxtotalqty=40 e_auxuntotalqty=0");
    }

    @Test
    void inWarehouseStatusFilterKeepsChosenStatuses() throws Throwable {
        run(OPEN);
        run(FILLED);
        // Statuses A and B keep the B line and the A line of MO-002; C alone keeps the fully
        // inbound MO-001 line.
        assertEquals(List.of("B", "A"), rowsAfter("inwarehousestatus", "set inwarehousestatus A,B"));
        assertEquals(List.of("MO-001"), rowsAfter("e_order", "set inwarehousestatus C"));
    }

    @Test
    void filtersNarrowByMaterialOrderProjectAndWbs() throws Throwable {
        run(OPEN);
        run(FILLED);
        // Each call builds on the fields set by the earlier ones, so each step first clears what
        // the step before it set.
        assertEquals(List.of(501L, 502L, 503L), rowsAfter("e_material"));
        assertEquals(List.of(502L, 503L), rowsAfter("e_material", "set material 502", "set materialto"));
        assertEquals(List.of(501L, 503L), rowsAfter("e_material", "set material 501,503"));
        assertEquals(List.of(501L, 502L), rowsAfter("e_material", "set material", "set materialto 502"));
        assertEquals(List.of("MO-002"), rowsAfter("e_order", "set materialto", "set order MO-002"));
        // orderto MO-001 alone keeps MO-001's two lines.
        assertEquals(List.of("MO-001", "MO-001"), rowsAfter("e_order", "set order", "set orderto MO-001"));
        assertEquals(List.of("MO-002"), rowsAfter("e_order", "set orderto", "set bdproject 702"));
        // choosing WBS also replaces the projects: WBS-A2 has no lines though its project has
        assertEquals(List.of(), rowsAfter("e_order", "set wbs 802"));
        assertEquals(List.of("MO-002"), rowsAfter("e_order", "set wbs 802,803"));
    }

    @Test
    void openOrderOpensOrderInNewTab() throws Throwable {
        run(OPEN);
        run(FILLED);
        run("query");
        // Row 3 is MO-002, order 22, opened as a new main tab.
        assertEquals("show pom_mftorder pkId=22 MainNewTabPage\n", run("link e_order 3"));
        run(OM);
        run(FILLED);
        run("query");
        assertEquals("show om_mftorder pkId=31 MainNewTabPage\n", run("link e_order 2"));
        delete("om_mftorder", "OMO-001");
        // After the order is deleted, the same click prints a tip asking for a new query.
        assertEquals("tip: 工单数据已被删除，请重新查询。\n", run("link e_order 2"));
    }
}
