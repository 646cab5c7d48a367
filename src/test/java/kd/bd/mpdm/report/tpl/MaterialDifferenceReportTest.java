/*
 * Drives the material difference report through text commands and checks its printed output, field
 * values and result rows. Each test opens the form either plainly or with the om app, order and
 * stock arguments, which switch it to the outsourced variant with its own captions and order
 * entity. FILLED then fills the month dates and every status multi-select, so a test only has to
 * choose the group dimension before querying. Row, column and color checks read the rows of the
 * last query, so they must come after a query command.
 */
package kd.bd.mpdm.report.tpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class MaterialDifferenceReportTest extends TplReportSupport {

    private static final String OPEN = "open mpdm_materialdiff";
    /**
     * The extra arguments select the outsourced variant, whose order lookup and order link use
     * om_mftorder instead of pom_mftorder.
     */
    private static final String OM = "open mpdm_materialdiff app=om order=om_mftorder stock=om_mftstock";
    /**
     * Spans the start and finish dates over the same month, so the finish-before-start check
     * passes, and selects A, B and C for each of the five statuses; grouptype is left out and each
     * test sets it.
     */
    private static final String[] FILLED = { "set begintime 2026-11-01", "set endtime 2026-11-30",
            "set finishbegin 2026-11-01", "set finishend 2026-11-30", "set bizstatus A,B,C", "set planstatus A,B,C",
            "set taskstatus A,B,C", "set billstatus A,B,C", "set pickstatus A,B,C" };

    @Test
    void openProductionCaptionsComboAndDefaults() throws Throwable {
        // Opening the production form shows the production captions, hides three group items and
        // the supplier and purchase fields, and defaults org to 100 and the dates to the current
        // month.
        has(run(OPEN), "form mpdm_materialdiff: 生产领料差异表\n", "caption order: 生产工单编号\n",
                "caption orderto: 生产工单编号至\n", "items grouptype: [A 业务类型, B 生产事务类型, D 生产部门, E 产品编码, "
                        + "F 组件编码 (hidden), G 计划开工日期 (hidden), H 计划完工日期 (hidden), I 生产工单行]\n",
                "visible supplier, purchase: false\n");
        assertEquals(List.of(100L), ids("org"));
        assertCurrentMonthDefaults();
    }

    @Test
    void openOutsourcedCaptionsKeepFormItemsAndFields() throws Throwable {
        String out = run(OM);
        has(out, "form mpdm_materialdiff: 委外领料差异表\n", "caption order: 委外工单编号\n", "caption orderto: 委外工单编号至\n");
        // The outsourced variant prints no item list and no visibility change, so the group items
        // and supplier fields stay as the form defines them.
        assertFalse(out.contains("items grouptype") || out.contains("visible"), out);
    }

    @Test
    void checkListsEveryMissingCondition() throws Throwable {
        // Clearing org and the start date and querying without FILLED leaves every required
        // condition empty; grouptype has no default on open, so 汇总维度 is reported too, each message
        // on its own line, and no columns are printed.
        String out = run(OPEN, "set org", "set begintime", "query");
        has(out, "message: 请填写完整的查询条件。\n  “生产组织”不能为空。\n  “计划开工日期”不能为空。\n  “单据状态”不能为空。\n  “业务状态”不能为空。\n"
                + "  “计划状态”不能为空。\n  “任务状态”不能为空。\n  “领料状态”不能为空。\n  “汇总维度”不能为空。\n");
        assertFalse(out.contains("columns:"));
    }

    @Test
    void checkFinishBeforeStart() throws Throwable {
        run(OPEN);
        run(FILLED);
        // Finish bounds of 10-31 and 11-29 fall one day before the start bounds of 11-01 and
        // 11-30, so both comparison messages end the output.
        assertTrue(run("set grouptype A", "set finishbegin 2026-10-31", "set finishend 2026-11-29", "query")
                .endsWith("message: 请填写完整的查询条件。\n  最早计划完工日期不能早于最早计划开工日期。\n"
                        + "  最晚计划完工日期不能早于最晚计划开工日期。\n"));
        // equal bounds pass
        run("set finishbegin 2026-11-01", "set finishend 2026-11-30", "query");
        // Once the finish bounds equal the start bounds the query runs and returns four rows
        // grouped by business type.
        assertEquals(4, host.rows().size());
    }

    @Test
    void pickOrderListsAuditedOrdersOfOrg() throws Throwable {
        run(OPEN);
        // Only audited orders of org 100 are offered, so MO-001 is listed and MO-002 is not.
        assertEquals("list pom_mftorder filters [billstatus = 'C', org = 100] params {}\n  MO-001\n", run("click order"));
        // A pick with no number leaves orderto as an empty string, not null.
        run("pick MO-001", "click orderto", "pick");
        assertEquals(List.of("MO-001", ""), List.of(host.value("order"), host.value("orderto")));
        run("set org");
        // Without an org the order lookup prints TIP instead of a list.
        assertEquals(TIP, run("click orderto"));
    }

    @Test
    void lookupsFollowPermissionsOrgDomainAndProjects() throws Throwable {
        run(OPEN);
        assertEquals(ORGS, run("f7 org"));
        assertEquals(DEPTS, run("f7 producedept"));
        assertEquals(BIZ_3, run("f7 biztype"));
        run("set biztype 202");
        // With business type 202 chosen, the transaction-type lookup keeps domain 3 and narrows to
        // that type's id, listing only TT02.
        assertEquals("list bd_transactiontype (multi) filters [transactiontype.domain = '3', transactiontype.id in (202)] "
                + "params {}\n  302 TT02 Rework order\n", run("f7 transactproduct"));
        assertEquals(WBS_ALL, run("f7 wbs"));
        run("set bdproject 701");
        // Project 701 narrows the WBS lookup to its two WBS, 801 and 802.
        assertEquals("list bd_wbs (multi) filters [id in (801, 802)] params {}\n" + WBS_A, run("f7 wbs"));
        run("set org");
        // Clearing the org makes the department and WBS lookups print TIP.
        assertEquals(TIP, run("f7 producedept"));
        assertEquals(TIP, run("f7 wbs"));
    }

    @Test
    void outsourcedPicksOmOrdersAndDomain5() throws Throwable {
        run(OM);
        assertEquals("list om_mftorder filters [billstatus = 'C', org = 100] params {}\n  OMO-001\n", run("click order"));
        run("pick OMO-001");
        assertEquals("OMO-001", host.value("order"));
        assertEquals(BIZ_5, run("f7 biztype"));
        assertEquals(TYPES_5, run("f7 transactproduct"));
    }

    @Test
    void linkKeepsFieldsInStep() throws Throwable {
        run(OPEN);
        // One material is copied into materialto and enables it; two materials clear materialto
        // and disable it.
        has(run("set material 512"), "enable materialto: true\n");
        assertEquals(List.of(512L), ids("materialto"));
        has(run("set material 511,512"), "enable materialto: false\n");
        assertEquals(List.of(), ids("materialto"));
        // Products follow the same rule: one product is copied into productto, two clear it.
        run("set product 501");
        assertEquals(List.of(501L), ids("productto"));
        has(run("set product 501,502"), "enable productto: false\n");
        assertEquals(List.of(), ids("productto"));
        // TT01 and TT03 share business type BT01; clearing the types keeps the business types
        run("set transactproduct 301,303");
        assertEquals(List.of(201L), ids("biztype"));
        run("set transactproduct");
        assertEquals(List.of(201L), ids("biztype"));
        // Choosing WBS 801 and 802 fills in their project 701, and choosing another project then
        // empties the WBS.
        run("set wbs 801,802");
        assertEquals(List.of(701L), ids("bdproject"));
        run("set bdproject 702");
        assertEquals(List.of(), ids("wbs"));
        // Setting WBS 803 and then clearing it also clears the project that was filled in from it.
        run("set wbs 803", "set wbs");
        assertEquals(List.of(), ids("bdproject"));
    }

    @Test
    void rowsGroupByChosenDimensions() throws Throwable {
        run(OPEN);
        run(FILLED);
        run("set grouptype A", "query");
        assertEquals(List.of("e_biztype", "e_material", "e_materialbaseunit", "e_bdproject", "e_wbs", "e_tracknumber",
                "e_standqty", "e_demandqty", "e_actissueqty", "e_rejectedqty", "e_feedingqty", "e_difference",
                "e_differenceratio"), shownColumns());
        assertEquals(List.of(201L, 201L, 201L, 202L), column("e_biztype"));
        // BT01/C-010 sums MO-001 lines 1 and 2: 200+50 demanded, 150+20 issued, 50+30 short = 32 %
        row(1, "e_material=511 e_standqty=250 e_demandqty=250 e_actissueqty=170 e_rejectedqty=10 e_feedingqty=20 "
                + "e_difference=80 e_differenceratio=32");
        // A material with zero demand gets ratio 0, not an empty value; row 4's difference equals
        // its demand of 80, so its ratio is 80 / 80 = 100.
        row(3, "e_material=513 e_demandqty=0 e_difference=0 e_differenceratio=0");
        row(4, "e_material=512 e_bdproject=702 e_demandqty=80 e_difference=80 e_differenceratio=100");
        // Row 1, with a positive difference, is highlighted #FD6C6A on the difference and ratio;
        // rows 2 and 3 have no color there.
        assertEquals(List.of("#FD6C6A", "#FD6C6A"), List.of(host.color(1, "e_difference"), host.color(1, "e_differenceratio")));
        assertNull(host.color(2, "e_difference"));
        assertNull(host.color(3, "e_differenceratio"));
        run("set grouptype I", "set billstatus C", "query");
        assertEquals(List.of("MO-001", "MO-001", "MO-001", "MO-001"), column("e_order"));
        // A difference of 30 at ratio 60 fits a demand of 50: 30 / 50 = 60 %.
        row(4, "e_orderrow=2 e_producedept=602 e_product=502 e_batchno=B-2102 e_material=511 e_difference=30 "
                + "e_differenceratio=60");
        assertTrue(shownColumns().containsAll(List.of("e_transactproduct", "e_org", "e_order", "e_orderrow", "e_batchno")));
        // Under production the order column keeps its key as caption; only the outsourced grouping
        // below relabels it.
        assertEquals("e_order", caption("e_order"));
    }

    @Test
    void rowsOutsourcedBySupplierRelabelOrderColumns() throws Throwable {
        run(OM);
        run(FILLED);
        // Group C groups by supplier, which becomes the first shown column.
        run("set billstatus C", "set grouptype C", "query");
        assertEquals(List.of(1001L, 1001L, 1002L), column("e_supplier"));
        assertEquals("e_supplier", shownColumns().get(0));
        // The ratio is difference over demand times 100, shown to two decimals: 20 / 120 gives
        // 16.67 and, on row 3, 25 / 80 gives 31.25.
        row(1, "e_material=511 e_demandqty=120 e_actissueqty=100 e_difference=20 e_differenceratio=16.67");
        row(3, "e_material=512 e_demandqty=80 e_actissueqty=60 e_rejectedqty=5 e_difference=25 e_differenceratio=31.25");
        run("set grouptype B,I", "query");
        assertEquals(List.of("委外工单", "委外工单行号"), List.of(caption("e_order"), caption("e_orderrow")));
        row(1, "e_biztype=203 e_transactproduct=304 e_order=OMO-001 e_orderrow=1 e_material=511");
    }

    @Test
    void filtersNarrowByMaterialOrderProjectAndWbs() throws Throwable {
        run(OPEN);
        run(FILLED);
        run("set grouptype I");
        // Each rowsAfter call builds on the fields set by the earlier ones, so each step first
        // clears what the step before it set.
        assertEquals(List.of(511L, 512L, 513L, 511L, 512L), rowsAfter("e_material"));
        // A single material with no end acts as a lower bound, keeping 512 and 513; a list of two
        // keeps exactly those materials.
        assertEquals(List.of(512L, 513L, 512L), rowsAfter("e_material", "set material 512", "set materialto"));
        assertEquals(List.of(511L, 513L, 511L), rowsAfter("e_material", "set material 511,513"));
        // An end alone keeps materials up to 512.
        assertEquals(List.of(511L, 512L, 511L, 512L), rowsAfter("e_material", "set material", "set materialto 512"));
        assertEquals(List.of("MO-002"), rowsAfter("e_order", "set materialto", "set order MO-002"));
        // orderto MO-001 alone keeps MO-001's four lines.
        assertEquals(List.of(1L, 1L, 1L, 2L), rowsAfter("e_orderrow", "set order", "set orderto MO-001"));
        assertEquals(List.of("MO-002"), rowsAfter("e_order", "set orderto", "set bdproject 702"));
        // choosing WBS also replaces the projects: WBS-A2 has no lines though its project has
        assertEquals(List.of(), rowsAfter("e_order", "set wbs 802"));
        assertEquals(List.of("MO-002"), rowsAfter("e_order", "set wbs 802,803"));
    }

    @Test
    void openOrderOpensOrderInNewTab() throws Throwable {
        run(OPEN);
        run(FILLED);
        run("set grouptype I", "query");
        // Clicking the order on row 5 opens order 22 as a new main tab.
        assertEquals("show pom_mftorder pkId=22 MainNewTabPage\n", run("link e_order 5"));
        run(OM);
        run(FILLED);
        run("set grouptype I", "query");
        // The outsourced variant opens om_mftorder instead.
        assertEquals("show om_mftorder pkId=31 MainNewTabPage\n", run("link e_order 3"));
        delete("om_mftorder", "OMO-001");
        // Once the order is deleted, the same click prints a tip asking for a new query instead of
        // opening a form.
        assertEquals("tip: 工单数据已被删除，请重新查询。\n", run("link e_order 3"));
    }
}
