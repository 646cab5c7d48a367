/*
 * Drives the mpdm_proporderexecute report through console commands on the example data. It checks
 * the defaults, the query check, the org, department, type and order pickers, the computed rows
 * with their colours, and order links. The conditions include a start range, a finish range and
 * six status sets, all required, so the FILTER commands fill every one before a query. Expected
 * values are read back from the host's fields, rows, colours and printed lines.
 */
package kd.bd.mpdm.report.prop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;

class PropOrderExecuteReportTest extends PropReportTestBase {

    /**
     * Fills every condition the check requires, gives each status all three values and sets both
     * ranges to November 2026, so results do not depend on today.
     */
    private static final String[] FILTER = { "open mpdm_proporderexecute", "set begintime 2026-11-01",
            "set endtime 2026-11-30", "set finishbegin 2026-11-01", "set finishend 2026-11-30",
            "set billstatus A,B,C", "set bizstatus A,B,C", "set planstatus A,B,C", "set taskstatus A,B,C",
            "set pickstatus A,B,C", "set inwarehousestatus A,B,C" };

    @Test
    void openDefaultsOrgAndMonth() throws Throwable {
        run("open mpdm_proporderexecute");
        assertEquals(100L, ((DynamicObject) host.value("org")).getPkValue());
        assertEquals(LocalDate.now().withDayOfMonth(1), day(host.value("begintime")));
        assertEquals(LocalDate.now(), day(host.value("endtime")));
        // The finish range starts where the start range starts, and both ranges end today.
        assertEquals(host.value("begintime"), host.value("finishbegin"));
        assertEquals(LocalDate.now(), day(host.value("finishend")));
    }

    /**
     * Only org and begintime are cleared, yet every status is reported as well, because statuses
     * start empty. The messages come joined on a single line.
     */
    @Test
    void checkListsEveryMissingCondition() throws Throwable {
        run("open mpdm_proporderexecute", "set org", "set begintime");
        assertEquals(List.of("message: 请填写完整的查询条件。", "  “生产组织”不能为空。“计划开工日期”不能为空。“单据状态”不能为空。"
                + "“业务状态”不能为空。“计划状态”不能为空。“任务状态”不能为空。入库状态不能为空。“领料状态”不能为空。"), lines("query"));
    }

    /**
     * Finish begin 10-31 is a day before begintime 11-01, and finish end 11-29 is a day before
     * endtime 11-30, so both ordering rules fail at once.
     */
    @Test
    void checkFinishNotBeforeStart() throws Throwable {
        run(FILTER);
        run("set finishbegin 2026-10-31", "set finishend 2026-11-29");
        assertEquals(List.of("message: 请填写完整的查询条件。", "  最早计划完工日期须晚于等于最早计划开工日期。最晚计划完工日期须晚于等于最晚计划开工日期。"),
                lines("query"));
    }

    /**
     * The order picker needs an org and then lists only that org's orders in billstatus C.
     */
    @Test
    void pickOrderOfOrg() throws Throwable {
        run("open mpdm_proporderexecute", "set org");
        assertEquals(List.of("tip: 请先录入“生产组织”。", "cancelled"), lines("click order"));
        run("set org 100");
        assertEquals(List.of("list prop_mftorder filters [billstatus = 'C', org = 100] params {}", "  PO-001"),
                lines("click orderto"));
        run("pick PO-001");
        assertEquals("PO-001", host.value("orderto"));
    }

    @Test
    void f7OrgOffersPermittedOrgs() throws Throwable {
        run("open mpdm_proporderexecute");
        assertEquals(List.of("list bd_org filters [id in (100, 101, 103)] params {isIncludeAllSub=true}",
                "  100 O100 East Plant", "  101 O101 West Plant", "  103 O103 Central Store"), lines("f7 org"));
    }

    /**
     * The department list holds only 601 and 602, the departments offered for default org 100.
     */
    @Test
    void f7DeptOffersProductionDeptsOfOrg() throws Throwable {
        run("open mpdm_proporderexecute");
        assertEquals(List.of("list bd_dept filters [id in (601, 602)] params {isIncludeAllSub=true}",
                "  601 D01 Assembly", "  602 D02 Machining"), lines("f7 producedept"));
    }

    /**
     * Business types need an org and come from domain 9. Transaction types are further limited to
     * the creating org and to the offered business types.
     */
    @Test
    void f7TypesNeedOrgAndFollowProcessDomain() throws Throwable {
        run("open mpdm_proporderexecute", "set org");
        assertEquals(List.of("tip: 请先录入“生产组织”。", "cancelled"), lines("f7 biztype"));
        run("set org 100");
        assertEquals(List.of("list bd_biztype (multi) filters [domain = '9'] params {}", "  204 BT04 Process production"),
                lines("f7 biztype"));
        // TT06 is of org 101
        assertEquals(List.of("list bd_transactiontype (multi) filters [transactiontype.domain = '9', createorg = 100, "
                + "transactiontype.id in (204)] params {}", "  305 TT05 Process order"), lines("f7 transactproduct"));
        // chosen business types replace the domain's types
        assertEquals("list bd_transactiontype (multi) filters [transactiontype.domain = '9', createorg = 100, "
                + "transactiontype.id in (201)] params {}", lines("set biztype 201", "f7 transactproduct").get(1));
    }

    /**
     * Picking transaction type 305 fills in its business type BT04, and clearing the transaction
     * type leaves the business types as they are.
     */
    @Test
    void linkTypesFillBizTypesMaterialFillsTo() throws Throwable {
        run("open mpdm_proporderexecute");
        assertEquals(List.of("  biztype = [BT04]", "  transactproduct = [TT05]"), lines("set transactproduct 305"));
        assertEquals(List.of("  transactproduct = "), lines("set transactproduct"));
        assertEquals(List.of("enable materialto: true", "  material = [P-100]", "  materialto = P-100"),
                lines("set material 501"));
        assertEquals(List.of("enable materialto: false", "  material = [P-100, P-200]", "  materialto = "),
                lines("set material 501,502"));
    }

    /**
     * PO-001 has nothing unreported, finish and conversion rates of 100 and no start delay, but a
     * finish delay of 1. PO-002 falls short on all four.
     */
    @Test
    void rowsComputeRatesDelaysAndSaleOrder() throws Throwable {
        run(FILTER);
        run("query");
        assertEquals(List.of("PO-001", "PO-002"), column("e_order"));
        assertEquals(List.of("0", "15"), col("e_unreportqty"));
        assertEquals(List.of("100", "25"), col("e_finishrate"));
        assertEquals(List.of("100", "50"), col("e_conversionrate"));
        assertEquals(List.of("0", "1"), col("e_starterrortime"));
        assertEquals(List.of("1", "1"), col("e_finisherrortime"));
        assertEquals(List.of("C", "B"), column("inwarehousestatus"));
        assertEquals(List.of("0", "10"), col("e_untotalqty"));
        // PO-001 comes from plan order PLO-002, whose demand is SO-003 line 1
        assertEquals(List.of("SO-003", "SO-003"), column("e_sourcebillnumber"));
        assertEquals(List.of("1", "2"), column("e_sourceentryseq"));
        assertEquals(List.of("PLO-002", ""), column("e_planorder"));
        assertEquals(List.of("1403", "1403"), col("e_customer"));
        assertEquals(List.of("2026-11-18", "2026-11-28"), col("e_deliverydate"));
        // inbound sums are read from im_mdc_omcmplinbill for any order type but pom_mftorder
        assertEquals(List.of("生产工单编号", "生产工单行号"), host.columns().stream()
                .filter(c -> List.of("e_order", "e_orderrow").contains(c.getFieldKey())).map(c -> c.getCaption().getLocaleValue()).toList());
        // In these rows, rates of 100 and delays of 0 stay uncoloured, while a rate below 100 or a
        // delay of 1 is shown in #FD6C6A.
        assertNull(host.color(1, "e_finishrate"));
        assertNull(host.color(1, "e_starterrortime"));
        assertEquals("#FD6C6A", host.color(1, "e_finisherrortime"));
        for (String key : List.of("e_finishrate", "e_conversionrate", "e_starterrortime", "e_finisherrortime")) {
            assertEquals("#FD6C6A", host.color(2, key), key);
        }
    }

    /**
     * Row 2 is PO-002 with id 42, and the material column has no link. Once PO-002 is deleted, its
     * link reports the order as gone.
     */
    @Test
    void linkOpensOrderInNewTab() throws Throwable {
        run(FILTER);
        run("query");
        assertEquals(List.of("show prop_mftorder pkId=42 MainNewTabPage"), lines("link e_order 2"));
        assertEquals(List.of(), lines("link e_material 2"));
        delete("prop_mftorder", "PO-002");
        assertEquals(List.of("tip: 工单数据已被删除，请重新查询。"), lines("link e_order 2"));
    }
}
