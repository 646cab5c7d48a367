/*
 * Drives the mpdm_reqoutgroup summary report in two modes, production (a plain open) and
 * outsourced (opened with app=om and order=om_mftorder). It checks captions, the completeness
 * check, lookups, linked fields, grouped rows and opening an order. Tests read the printed output
 * through has and assertEquals, and read the form through the helpers of TplReportSupport. FILLED
 * supplies the dates and statuses; with the org defaulted to 100, each test only has to set
 * grouptype before querying.
 */
package kd.bd.mpdm.report.tpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class ReqOutGroupReportTest extends TplReportSupport {

    private static final String OPEN = "open mpdm_reqoutgroup";
    /**
     * Opens the same form for app om with om_mftorder as the order entity; this switches captions
     * to outsourced wording and makes the order lookups list om_mftorder.
     */
    private static final String OM = "open mpdm_reqoutgroup app=om order=om_mftorder";
    /**
     * Sets both date ranges to November 2026 and all three statuses to A, B and C; the finish
     * dates equal the start dates, which passes the rule checked in checkFinishBeforeStart.
     */
    private static final String[] FILLED = { "set begintime 2026-11-01", "set endtime 2026-11-30",
            "set finishbegin 2026-11-01", "set finishend 2026-11-30", "set bizstatus A,B,C", "set planstatus A,B,C",
            "set taskstatus A,B,C" };

    @Test
    void openProductionCaptionsComboAndDefaults() throws Throwable {
        // Production mode relabels the order fields and lists the group types without C, with E, G
        // and H hidden; it also hides supplier and purchase.
        has(run(OPEN), "form mpdm_reqoutgroup: 生产领料汇总表\n", "caption order: 生产工单编号\n",
                "caption orderto: 生产工单编号至\n", "items grouptype: [A 业务类型, B 生产事务类型, D 生产部门, E 产品编码 (hidden), "
                        + "F 生产工单行, G 计划开工日期 (hidden), H 计划完工日期 (hidden)]\n",
                "visible supplier, purchase: false\n");
        assertEquals(List.of(100L), ids("org"));
        assertCurrentMonthDefaults();
    }

    @Test
    void openOutsourcedCaptionsKeepFormItemsAndFields() throws Throwable {
        String out = run(OM);
        has(out, "form mpdm_reqoutgroup: 委外领料汇总表\n", "caption order: 委外工单编号\n", "caption orderto: 委外工单编号至\n");
        // Outsourced mode prints no items line and no visible line, so the group list and those
        // two fields stay as the form defines them.
        assertFalse(out.contains("items grouptype") || out.contains("visible"), out);
    }

    @Test
    void checkListsEveryMissingCondition() throws Throwable {
        // Clearing org and begintime and querying at once lists every empty condition, including
        // the statuses and group type, which open leaves empty; no columns line appears, so no
        // result is built.
        String out = run(OPEN, "set org", "set begintime", "query");
        has(out, "message: 请填写完整的查询条件。\n  “生产组织”不能为空。\n  “计划开工日期”不能为空。\n  “业务状态”不能为空。\n"
                + "  “计划状态”不能为空。\n  “任务状态”不能为空。\n  “汇总维度”不能为空。\n");
        assertFalse(out.contains("columns:"));
    }

    @Test
    void checkFinishBeforeStart() throws Throwable {
        run(OPEN);
        run(FILLED);
        // Finish bounds one day before the start bounds break both rules, November 1 against
        // October 31 and November 30 against November 29; endsWith checks only the tail of the
        // output.
        assertTrue(run("set grouptype A", "set finishbegin 2026-10-31", "set finishend 2026-11-29", "query")
                .endsWith("message: 请填写完整的查询条件。\n  最早计划完工日期不能早于最早计划开工日期。\n"
                        + "  最晚计划完工日期不能早于最晚计划开工日期。\n"));
        // With the finish dates equal to the start dates, the query passes and group A yields two
        // rows.
        run("set finishbegin 2026-11-01", "set finishend 2026-11-30", "query");
        assertEquals(2, host.rows().size());
    }

    @Test
    void pickOrderListsAuditedOrdersOfOrg() throws Throwable {
        run(OPEN);
        // Only audited orders (billstatus 'C') of org 100 are listed, which leaves MO-001 alone.
        assertEquals("list pom_mftorder filters [billstatus = 'C', org = 100] params {}\n  MO-001\n", run("click order"));
        // A pick with no number leaves orderto as an empty string, not null.
        run("pick MO-001", "click orderto", "pick");
        assertEquals(List.of("MO-001", ""), List.of(host.value("order"), host.value("orderto")));
        // Without an org, clicking orderto gives TIP and the list is cancelled.
        run("set org");
        assertEquals(TIP, run("click orderto"));
    }

    @Test
    void lookupsFollowPermissionsOrgDomainAndProjects() throws Throwable {
        run(OPEN);
        assertEquals(ORGS, run("f7 org"));
        assertEquals(DEPTS, run("f7 producedept"));
        assertEquals(BIZ_3, run("f7 biztype"));
        // Choosing business type 202 adds its id to the transaction type filter within domain 3,
        // leaving only TT02.
        run("set biztype 202");
        assertEquals("list bd_transactiontype (multi) filters [transactiontype.domain = '3', transactiontype.id in (202)] "
                + "params {}\n  302 TT02 Rework order\n", run("f7 transactproduct"));
        assertEquals(WBS_ALL, run("f7 wbs"));
        run("set bdproject 702");
        assertEquals(WBS_702, run("f7 wbs"));
        // With the org cleared, the department and WBS lookups are refused with TIP rather than
        // listed.
        run("set org");
        assertEquals(TIP, run("f7 producedept"));
        assertEquals(TIP, run("f7 wbs"));
    }

    @Test
    void outsourcedPicksOmOrdersAndDomain5() throws Throwable {
        run(OM);
        // Outsourced mode lists om_mftorder with the same audited-and-org filter, and its business
        // and transaction types come from domain 5.
        assertEquals("list om_mftorder filters [billstatus = 'C', org = 100] params {}\n  OMO-001\n", run("click orderto"));
        run("pick OMO-001");
        assertEquals("OMO-001", host.value("orderto"));
        assertEquals(BIZ_5, run("f7 biztype"));
        assertEquals(TYPES_5, run("f7 transactproduct"));
    }

    @Test
    void linkKeepsFieldsInStep() throws Throwable {
        run(OPEN);
        // One material enables materialto and copies 502 into it; two materials disable materialto
        // and empty it.
        has(run("set material 502"), "enable materialto: true\n");
        assertEquals(List.of(502L), ids("materialto"));
        has(run("set material 501,503"), "enable materialto: false\n");
        assertEquals(List.of(), ids("materialto"));
        // TT01 and TT03 share business type BT01; clearing the types keeps the business types
        run("set transactproduct 301,303");
        assertEquals(List.of(201L), ids("biztype"));
        run("set transactproduct");
        assertEquals(List.of(201L), ids("biztype"));
        // WBS 801 and 802 together set project 701.
        run("set wbs 801,802");
        assertEquals(List.of(701L), ids("bdproject"));
        // Choosing project 702 clears the WBS. Clearing the WBS after choosing 803 clears the
        // projects as well, unlike clearing the transaction types above.
        run("set bdproject 702");
        assertEquals(List.of(), ids("wbs"));
        run("set wbs 803", "set wbs");
        assertEquals(List.of(), ids("bdproject"));
    }

    @Test
    void rowsGroupByChosenDimensions() throws Throwable {
        run(OPEN);
        run(FILLED);
        run("set grouptype A", "query");
        // grouped by business type and always by material (group E), but only the chosen columns show
        assertEquals(List.of("e_biztype", "e_qty", "e_baseqty", "e_quainwaqty", "e_unquainwaqty", "e_scrinwaqty",
                "e_planqty", "e_pickingpairs", "e_ratio"), shownColumns());
        row(1, "e_biztype=201 e_material=501 e_qty=100 e_baseqty=100 e_quainwaqty=50 e_unquainwaqty=5 e_scrinwaqty=5 "
                + "e_planqty=100 e_pickingpairs=80 e_ratio=80");
        row(2, "e_biztype=201 e_material=502 e_qty=50 e_pickingpairs=50 e_ratio=100");
        // Row 1 has 80 of 100 pairs picked and a ratio of 80, marked with colour #FD6C6A; row 2
        // has 50 of 50 and a ratio of 100, with no colour.
        assertEquals("#FD6C6A", host.color(1, "e_ratio"));
        assertNull(host.color(2, "e_ratio"));
        // Group F shows e_transactproduct, e_org, e_producedept, e_material, e_auxproperty,
        // e_unit, e_order and e_orderrow after e_biztype; in production mode the caption of
        // e_order is its key.
        run("set grouptype F", "query");
        assertEquals(List.of("e_biztype", "e_transactproduct", "e_org", "e_producedept", "e_material", "e_auxproperty",
                "e_unit", "e_order", "e_orderrow", "e_baseunit"), shownColumns().subList(0, 10));
        assertEquals("e_order", caption("e_order"));
        row(1, "e_order=MO-001 e_orderrow=1 e_producedept=601 e_auxproperty=901 e_ratio=80");
    }

    @Test
    void ratioBoundsAreInclusive() throws Throwable {
        run(OPEN);
        run(FILLED);
        run("set grouptype A");
        // ratio is a lower bound and ratioto an upper one, both inclusive: 90 as the lower bound
        // keeps the 100 row of 502, 90 as the upper bound keeps the 80 row of 501, and 80 to 80
        // keeps 501.
        assertEquals(List.of(502L), rowsAfter("e_material", "set ratio 90"));
        assertEquals(List.of(501L), rowsAfter("e_material", "set ratio", "set ratioto 90"));
        assertEquals(List.of(501L), rowsAfter("e_material", "set ratio 80", "set ratioto 80"));
    }

    @Test
    void rowsOutsourcedFollowPurchaseAuditDifference() throws Throwable {
        run(OM);
        run(FILLED);
        // unticked: only lines whose audited quantity equals the base quantity (OMO-001/1, 60 of 60)
        run("set grouptype C", "query");
        assertEquals(List.of("e_supplier", "e_bdproject", "e_wbs", "e_tracknumber", "e_batchno", "e_qty", "e_baseqty",
                "e_quainwaqty", "e_unquainwaqty", "e_scrinwaqty", "e_planqty", "e_pickingpairs", "e_purauditqty", "e_ratio"),
                shownColumns());
        assertEquals(1, host.rows().size());
        row(1, "e_supplier=1001 e_material=501 e_baseqty=60 e_purauditqty=60 e_pickingpairs=45 e_ratio=75");
        assertEquals("#FD6C6A", host.color(1, "e_ratio"));
        // ticked: only lines that differ (OMO-001/2, 35 of 40)
        run("set purchase true", "set grouptype B,F", "query");
        // Ticking purchase and grouping by B and F gives the one differing line, with a ratio of
        // 100 and outsourced captions on the order columns.
        assertEquals(1, host.rows().size());
        row(1, "e_biztype=203 e_transactproduct=304 e_order=OMO-001 e_orderrow=2 e_baseqty=40 e_purauditqty=35 e_ratio=100");
        assertEquals(List.of("委外工单", "委外工单行号"), List.of(caption("e_order"), caption("e_orderrow")));
    }

    @Test
    void filtersNarrowByMaterialOrderProjectAndWbs() throws Throwable {
        run(OPEN);
        run(FILLED);
        run("set grouptype F");
        // Group F with no filter yields materials 501 and 502; each later call adds its commands
        // to what the earlier calls set.
        assertEquals(List.of(501L, 502L), rowsAfter("e_material"));
        assertEquals(List.of(502L), rowsAfter("e_material", "set material 502", "set materialto"));
        // Material 501 with 503 keeps only 501; a materialto of 501 alone also keeps 501.
        assertEquals(List.of(501L), rowsAfter("e_material", "set material 501,503"));
        assertEquals(List.of(501L), rowsAfter("e_material", "set material", "set materialto 501"));
        // MO-002 as the lower order bound leaves nothing, while MO-001 as the upper bound keeps
        // both materials.
        assertEquals(List.of(), rowsAfter("e_material", "set materialto", "set order MO-002"));
        assertEquals(List.of(501L, 502L), rowsAfter("e_material", "set order", "set orderto MO-001"));
        // Project 702 alone leaves nothing.
        assertEquals(List.of(), rowsAfter("e_material", "set orderto", "set bdproject 702"));
        // choosing WBS also replaces the projects: WBS-A2 has no lines though its project has
        assertEquals(List.of(), rowsAfter("e_material", "set wbs 802"));
        // WBS 802 with 803 still gives nothing, while 801 with 803 returns both materials.
        assertEquals(List.of(), rowsAfter("e_material", "set wbs 802,803"));
        assertEquals(List.of(501L, 502L), rowsAfter("e_material", "set wbs 801,803"));
    }

    @Test
    void openOrderOpensOrderInNewTab() throws Throwable {
        run(OPEN);
        run(FILLED);
        run("set grouptype F", "query");
        // Linking e_order of row 2 opens production order 21 in a new main tab; in outsourced
        // mode, row 1 opens om_mftorder 31.
        assertEquals("show pom_mftorder pkId=21 MainNewTabPage\n", run("link e_order 2"));
        run(OM);
        run(FILLED);
        run("set grouptype F", "query");
        assertEquals("show om_mftorder pkId=31 MainNewTabPage\n", run("link e_order 1"));
        // Once OMO-001 is deleted, the same link shows a tip asking for a new query instead of
        // opening the order.
        delete("om_mftorder", "OMO-001");
        assertEquals("tip: 工单数据已被删除，请重新查询。\n", run("link e_order 1"));
    }
}
