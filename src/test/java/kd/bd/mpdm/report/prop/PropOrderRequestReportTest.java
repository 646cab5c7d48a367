/*
 * Drives the mpdm_proporderrequest report through console commands on the example data. It checks
 * the defaults, the query check, the order and department pickers, the linked from/to fields, row
 * values, hidden columns, colours, the zero-row switch and filters. Queries go through query,
 * which fixes two date ranges and all five required status sets before any extra settings. Rows
 * carry a stockbill and a stockrow, and a component's issue and return lines stay separate rows,
 * with sendingqty 4 and -4.
 */
package kd.bd.mpdm.report.prop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.ReportColumn;

class PropOrderRequestReportTest extends PropReportTestBase {

    /**
     * Bill status is required in this report as well, so all three of its values are set alongside
     * the other statuses.
     */
    private void query(String... settings) throws Throwable {
        run("open mpdm_proporderrequest", "set pbtbegin 2026-11-01", "set pbtend 2026-11-30",
                "set petbegin 2026-11-01", "set petend 2026-11-30", "set head_billstatus A,B,C",
                "set head_bizstatus A,B,C", "set head_planstatus A,B,C", "set head_taskstatus A,B,C",
                "set head_pickstatus A,B,C");
        run(settings);
        run("query");
    }

    @Test
    void openDefaultsOrgMonthAndHidesZeroRows() throws Throwable {
        run("open mpdm_proporderrequest");
        assertEquals(100L, ((DynamicObject) host.value("head_org")).getPkValue());
        LocalDate first = LocalDate.now().withDayOfMonth(1);
        assertEquals(midnight(first), host.value("pbtbegin"));
        assertEquals(midnight(first), host.value("petbegin"));
        assertEquals(midnight(first.plusMonths(1).minusDays(1)), host.value("pbtend"));
        assertEquals(midnight(first.plusMonths(1).minusDays(1)), host.value("petend"));
        // head_dispalycol defaults to false, which leaves all-zero component lines out of the
        // result.
        assertEquals(false, host.value("head_dispalycol"));
    }

    /**
     * Eight messages print, one per line. Six come from the empty org and statuses, and two from
     * the pet range lying a day before the pbt range.
     */
    @Test
    void checkListsEveryMissingCondition() throws Throwable {
        run("open mpdm_proporderrequest", "set head_org", "set pbtbegin 2026-11-01", "set pbtend 2026-11-30",
                "set petbegin 2026-10-31", "set petend 2026-11-29");
        assertEquals(List.of("message: 请填写完整的查询条件。", "  “生产组织”不能为空。", "  “单据状态”不能为空。", "  “业务状态”不能为空。",
                "  “计划状态”不能为空。", "  “任务状态”不能为空。", "  “领料状态”不能为空。", "  最早计划完工日期须晚于等于最早计划开工日期。",
                "  最晚计划完工日期须晚于等于最晚计划开工日期。"), lines("query"));
    }

    /**
     * Here the org tip comes from the "to" field. After two picks, "from" holds both numbers
     * joined by ";" and "to" is locked.
     */
    @Test
    void pickOrdersJoinedBySemicolon() throws Throwable {
        run("open mpdm_proporderrequest", "set head_org");
        assertEquals(List.of("tip: 请先录入“生产组织”。", "cancelled"), lines("click head_orderto"));
        run("set head_org 100");
        assertEquals(List.of("list prop_mftorder (multi) filters [org.id = 100, org.fisproduce = true] params {}",
                "  PO-001", "  PO-002"), lines("click head_orderfrom"));
        assertEquals("enable head_orderto: false", lines("pick PO-001 PO-002").get(0));
        assertEquals(Set.of("PO-001", "PO-002"), Set.of(((String) host.value("head_orderfrom")).split(";")));
        assertEquals("list prop_mftorder filters [org.id = 100, org.fisproduce = true] params {}",
                lines("click head_orderto").get(0));
        run("pick PO-001");
        assertEquals("PO-001", host.value("head_orderto"));
    }

    @Test
    void f7OrgOffersPermittedProducingOrgs() throws Throwable {
        run("open mpdm_proporderrequest");
        assertEquals(List.of("list bd_org filters [fisproduce = '1' and id in (100, 101, 103)] params {isIncludeAllSub=true}",
                "  100 O100 East Plant", "  101 O101 West Plant"), lines("f7 head_org"));
    }

    /**
     * Org 101 has one production department, 604. Org 102 has none, so its list is not filtered
     * and prints five lines.
     */
    @Test
    void f7DeptOffersProductionDeptsOfOrg() throws Throwable {
        run("open mpdm_proporderrequest", "set head_org");
        assertEquals(List.of("tip: 请先录入“生产组织”。", "cancelled"), lines("f7 head_producedept"));
        run("set head_org 101");
        assertEquals(List.of("list bd_dept filters [id in (604)] params {isIncludeAllSub=true}", "  604 D04 West Shop"),
                lines("f7 head_producedept"));
        // North Plant has no production department: the list stays unfiltered
        run("set head_org 102");
        assertEquals(5, lines("f7 head_producedept").size());
    }

    /**
     * One material or product fills "to". Several lock it, as do several order numbers joined by
     * ";", and a single order unlocks it.
     */
    @Test
    void linkFromFieldsFillOrLockTo() throws Throwable {
        run("open mpdm_proporderrequest");
        assertEquals(List.of("enable head_materialto: true", "  head_materialfrom = [C-030]", "  head_materialto = C-030"),
                lines("set head_materialfrom 513"));
        assertEquals(List.of("enable head_materialto: false", "  head_materialfrom = [C-010, C-020]",
                "  head_materialto = "), lines("set head_materialfrom 511,512"));
        assertEquals("  head_productto = P-100", lines("set head_productfrom 501").get(2));
        assertEquals("enable head_productto: false", lines("set head_productfrom 501,502").get(0));
        assertEquals("enable head_orderto: false", lines("set head_orderfrom PO-001;PO-002").get(0));
        assertEquals("enable head_orderto: true", lines("set head_orderfrom PO-002").get(0));
    }

    /**
     * Rows follow bill and line order: PO-001 owns the first five rows and PO-002 the sixth.
     */
    @Test
    void rowsWithInboundSumsRatesHiddenColumnsAndColours() throws Throwable {
        query();
        // PO-002's all-zero C-010 line is left out
        assertEquals(List.of("PRS-001", "PRS-001", "PRS-002", "PRS-002", "PRS-003", "PRS-004"), column("stockbill"));
        assertEquals(List.of("1", "2", "1", "2", "1", "2"), column("stockrow"));
        // PO-001 comes from plan order PLO-002 (demand SO-003 line 1), PO-002 from SO-003 line 2
        assertEquals(Collections.nCopies(6, "SO-003"), column("demandbill"));
        assertEquals(List.of("1", "1", "1", "1", "1", "2"), column("demandrow"));
        assertEquals(Arrays.asList("PLO-002", "PLO-002", "PLO-002", "PLO-002", "PLO-002", null), column("planbillno"));
        // receipts of PO-001: A 25, B 3, D 2; of PO-002 only A 10, of its auxiliary quantity 20
        assertEquals(List.of("30", "30", "30", "30", "30", "10"), col("ass_inwarebaseqty"));
        assertEquals(List.of("0", "0", "0", "0", "0", "10"), col("ass_uninwarebaseqty"));
        assertEquals(List.of("0", "0", "0", "0", "0", "10"), col("uninwarebaseqty"));
        assertEquals(List.of("100", "100", "100", "100", "100", "50"), col("completerate"));
        // (actissue + feeding - rejected) * 100 / demand, none without demand
        assertEquals(88.333, ((BigDecimal) cell(1, "issuerate")).doubleValue(), 0.001);
        assertEquals(List.of("100", "null", "100", "null", "60"), col("issuerate").subList(1, 6));
        assertEquals(List.of("53", "30", "5", "4", "-4", "12"), col("sendingqty"));
        assertEquals(Set.of("hide_org", "hide_material", "hide_measureunitp", "hide_baseunitp", "hide_auxproperty",
                "hide_module", "hide_measureunit", "hide_baseunit", "hide_assistunitp", "mftentryid"),
                host.columns().stream().filter(ReportColumn::isHide).map(ReportColumn::getFieldKey).collect(Collectors.toSet()));
        // red: quantities where negative stock is allowed, rates other than 100
        assertEquals(List.of("#FF0000", "#FF0000", "#FF0000"), List.of(host.color(2, "standqty"),
                host.color(2, "demandqty"), host.color(2, "actissueqty")));
        // Row 2 allows negative stock and row 1 does not. Row 1's issue rate of 88.333 is red,
        // while row 2's 100 and row 3's null are not, and only row 6's completion rate of 50 is
        // red.
        assertNull(host.color(1, "standqty"));
        assertEquals("#FF0000", host.color(1, "issuerate"));
        assertNull(host.color(2, "issuerate"));
        assertNull(host.color(3, "issuerate"));
        assertNull(host.color(1, "completerate"));
        assertEquals("#FF0000", host.color(6, "completerate"));
    }

    /**
     * Only PO-002 has bill status A, so PRS-004 alone shows. Turning head_dispalycol on adds its
     * all-zero line as row 1, and A with C gives the six default rows plus that one, 7 in all.
     */
    @Test
    void zeroRowsSwitchAndBillStatus() throws Throwable {
        query("set head_billstatus A");
        assertEquals(List.of("PRS-004"), column("stockbill"));
        run("set head_dispalycol true", "query");
        assertEquals(List.of("1", "2"), column("stockrow"));
        assertEquals(List.of("0", "12"), col("sendingqty"));
        run("set head_billstatus A,C", "query");
        assertEquals(7, host.rows().size());
        run("set head_billstatus C", "query");
        assertEquals(List.of("PO-001"), column("billno").stream().distinct().collect(Collectors.toList()));
    }

    /**
     * Department 602 selects PO-002. The set PO-001;PO-003 with material 513 keeps PO-001's two
     * C-030 lines, with sendingqty 4 and -4.
     */
    @Test
    void filtersDeptOrderNumbersAndMaterial() throws Throwable {
        query("set head_producedept 602");
        assertEquals(List.of("PO-002"), column("billno"));
        // several order numbers are the exact set
        run("set head_producedept", "set head_orderfrom PO-001;PO-003", "set head_materialfrom 513", "query");
        assertEquals(List.of("PRS-002", "PRS-003"), column("stockbill"));
        // PO-002 alone as "from" is a lower bound, so only PO-002 rows remain.
        run("set head_orderfrom PO-002", "set head_materialfrom", "query");
        assertEquals(List.of("PO-002"), column("billno"));
        // No PO-001 row has product 502, so PO-001 as "to" together with that product gives no
        // rows.
        run("set head_orderfrom", "set head_orderto PO-001", "set head_productfrom 502", "query");
        assertEquals(List.of(), column("billno"));
    }

    /**
     * A sort key without a direction sorts ascending, which puts the negative return line first.
     */
    @Test
    void sortInfoReplacesDefaultOrder() throws Throwable {
        query();
        run("query sendingqty");
        assertEquals(List.of("-4", "4", "5", "12", "30", "53"), col("sendingqty"));
    }
}
