/*
 * Builds the execution detail report for production or outsourcing orders as one dataset per order
 * entry. The order entity comes from the custom parameter "order", and its entries are read with
 * filters built from the report form. query() then chains the helpers: it adds day-gap and
 * inbound-status columns and drops rows whose status was not chosen. It collects entry ids and
 * source bill numbers into sets, resolves plan-order sources to their sale orders and joins in
 * sale-order customer data. Last, it joins inbound quantities per quality status and sorts.
 * getColumns() hides the supplier and purchase-audit columns when the order type is not
 * om_mftorder, matching the fields getSelectFields() adds only for that type.
 */
package kd.bd.mpdm.report.tpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.mftreport.ReportMaterialFilterUtils;
import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 订单执行情况明细表----处理类
 */
public class OrderExecuteDetailRptQuery extends AbstractReportListDataPlugin {

    /**
     * Entry point. The order of steps matters: the three sets start empty and are filled as side
     * effects by the source-number helpers, and they must be complete before the sale-order and
     * inbound queries use them as "in" lists.
     */
    @Override
    public DataSet query(ReportQueryParam queryParam, Object obj) throws Throwable {
        DataSet result;
        // 组装过滤条件
        List<QFilter> qfList = appendFilter();
        // The field list depends on the same "order" parameter, so the supplier and purchase-audit
        // columns exist only for om_mftorder.
        String selectFields = getSelectFields();
        // The custom parameter names the order entity to read and also picks the inbound bill
        // entity in getInBillData.
        String orderBillType = getQueryParam().getCustomParam().get("order").toString();

        // Each row is one order entry, because the selected fields reach into treeentryentity.
        DataSet stockList = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                orderBillType, selectFields, qfList.toArray(new QFilter[0]), null);

        //-- 入库状态，如果累计入库数量大于或等于生产数量，状态为完全入库；如果累计入库数量大于0且小于生产数量，状态为部分入库；其他的为未入库。
        StringBuilder caseWhenStr = getErrorDateData(stockList);
        // Reselects every queried column and adds the start and finish day gaps and the inbound
        // status code.
        DataSet dataSet = stockList.select(caseWhenStr.toString());

        // Filters on the computed inwarehousestatus column in memory, since that status is not a
        // stored field the query filters could use.
        dataSet = appendInWarehouseStatusFilter(dataSet);

        // Filled by getOtherBillNo and getSourceBillNo and then read by the later queries; the 16
        // is only an initial capacity.
        Set<String> planBillNoSet = new HashSet<>(16);
        Set<String> saleBillNoSet = new HashSet<>(16);
        Set<Long> orderEntrySet = new HashSet<>(16);

        // 1.获取计划订单和销售订单的单据编号
        DataSet billNoDataSet = getOtherBillNo(dataSet.copy(), planBillNoSet, saleBillNoSet, orderEntrySet);

        // 2.获取来源单据编号和行号
        DataSet resourceDataSet = getSourceBillNo(planBillNoSet, saleBillNoSet, billNoDataSet);

        // 3.获取客户数据
        DataSet saleDataSet = getSaleOrderData(saleBillNoSet, resourceDataSet);

        // 4.合并数据
        DataSet orderDataSet = dataSet.leftJoin(saleDataSet)
                .on("entryid", "e_entryid")
                .select(dataSet.getRowMeta().getFieldNames(), saleDataSet.getRowMeta().getFieldNames())
                .finish();

        // 5.入库数量
        DataSet inBillDataSet = getInBillData(orderBillType, orderEntrySet);

        // 6.合并入库数量
        result = calQty(orderDataSet, inBillDataSet);

        // 7.排序功能
        if (getQueryParam().getSortInfo() != null) {
            // The sort info string is passed as-is as one orderBy expression.
            result = result.orderBy(new String[]{getQueryParam().getSortInfo()});
        }

        // One row per order entry: the joins in between are left joins on keys that are aggregated
        // or unique per entry.
        return result;
    }

    /**
     * 合并各质量状态的入库数量，并计算未入库数量
     */
    protected DataSet calQty(DataSet saleDataSet, DataSet inBillDataSet) {
        // Splits the grouped inbound sums into one column per quality status (A, B and D), each
        // renamed so the three can sit side by side after the joins. The first two read copies so
        // that the original dataset is left for the third select.
        DataSet auxquainwaqty = inBillDataSet.copy().select("manuentryid,qualitystatus,qtyunit2nd e_auxquainwaqty").where("qualitystatus = 'A'");
        DataSet auxunquainwaqty = inBillDataSet.copy().select("manuentryid,qualitystatus,qtyunit2nd e_auxunquainwaqty").where("qualitystatus = 'B'");
        DataSet auxscrinwaqty = inBillDataSet.select("manuentryid,qualitystatus,qtyunit2nd e_auxscrinwaqty").where("qualitystatus = 'D'");

        // Each left join keeps every order row and adds one quantity column. getInBillData grouped
        // by entry and status, so at most one row matches per entry and the joins never duplicate
        // order rows.
        saleDataSet = saleDataSet.leftJoin(auxquainwaqty).on("entryid", "manuentryid")
                .select(saleDataSet.getRowMeta().getFieldNames(), new String[]{"e_auxquainwaqty"})
                .finish();
        saleDataSet = saleDataSet.leftJoin(auxunquainwaqty).on("entryid", "manuentryid")
                .select(saleDataSet.getRowMeta().getFieldNames(), new String[]{"e_auxunquainwaqty"})
                .finish();
        saleDataSet = saleDataSet.leftJoin(auxscrinwaqty).on("entryid", "manuentryid")
                .select(saleDataSet.getRowMeta().getFieldNames(), new String[]{"e_auxscrinwaqty"})
                .finish();

        // Arrays.toString wraps the field list in brackets; substring drops them so the current
        // columns can be reselected with computed columns appended.
        String fields = Arrays.toString(saleDataSet.getRowMeta().getFields());
        // Example: e_orderqty 100, e_totalqty 40 gives e_untotalqty 60. With e_auxptyqty 50 and
        // status sums 20, 5 and 5, e_auxtotalqty is 30 and e_auxuntotalqty is 20.
        saleDataSet = saleDataSet.select(fields.substring(1, fields.length() - 1)
                + ",(NullToZero(e_auxquainwaqty)+NullToZero(e_auxunquainwaqty)+NullToZero(e_auxscrinwaqty)) e_auxtotalqty"
                + ",(e_orderqty - e_totalqty) e_untotalqty"
                + ",(e_auxptyqty - NullToZero(e_auxquainwaqty)-NullToZero(e_auxunquainwaqty)-NullToZero(e_auxscrinwaqty)) e_auxuntotalqty");

        return saleDataSet;
    }

    /**
     * 根据订单分录id查询入库单，按分录和质量状态汇总入库数量
     */
    protected DataSet getInBillData(String orderBillType, Set<Long> orderEntrySet) {
        // Limits inbound rows to the order entries collected in getOtherBillNo, so that set must
        // already be filled.
        QFilter qFilter = new QFilter("billentry.manuentryid", "in", orderEntrySet);
        // Only statuses A, B and D are read, matching the three columns calQty joins; other
        // statuses never reach the report.
        qFilter.and(new QFilter("billentry.qualitystatus", "in", new String[]{"A", "B", "D"}));
        qFilter.and(new QFilter("billentry.producttype", "=", "C"));
        // pom_mftorder maps to im_mdc_mftmanuinbill; every other order type, such as om_mftorder,
        // falls to im_mdc_omcmplinbill.
        String inBillType = "pom_mftorder".equals(orderBillType)? "im_mdc_mftmanuinbill":"im_mdc_omcmplinbill";
        // 生产域
        if ("im_mdc_mftmanuinbill".equals(inBillType)) {
            // The production-domain condition is added only for the manufacturing inbound bill.
            qFilter.and(new QFilter("productiondomain", "=", "A"));
        }
        DataSet inBillDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                inBillType,
                "billentry.manuentryid manuentryid,billentry.qualitystatus qualitystatus,billentry.qtyunit2nd qtyunit2nd",
                new QFilter[]{qFilter}, null);
        // Sums qtyunit2nd per entry and quality status. Several inbound lines for the same entry
        // and status collapse into one row, which keeps the later joins one-to-one.
        GroupbyDataSet groupBy = inBillDataSet.groupBy(new String[]{"manuentryid", "qualitystatus"});
        inBillDataSet = groupBy.sum("qtyunit2nd").finish();

        return inBillDataSet;
    }

    // 根据销售订单的单据编号与来源单据中的单据名称、单据编号和来源单据的单据行号关联
    private DataSet getSaleOrderData(Set<String> saleBillNoSet, DataSet resourceDataSet) {
        // saleBillNoSet holds sale orders that are direct sources and also those reached through
        // plan orders, so getSourceBillNo must run first.
        DataSet saleDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "sm_salorder",
                getSaleOrderFields(),
                new QFilter[]{new QFilter("billno", "in", saleBillNoSet)}, null);

        // Three-part key: bill type, bill number and line number. e_sourceentryseq is a string,
        // which is why the sale array casts seq to STRING before the join.
        JoinDataSet joinDataSet = resourceDataSet.leftJoin(saleDataSet.select(getSaleArray()))
                .on("e_sourcebilltype", "billname")
                .on("e_sourcebillnumber", "billno")
                .on("e_sourceentryseq", "seq");
        // Left join: entries with no matching sale-order line keep their source columns and carry
        // empty customer data.
        resourceDataSet = joinDataSet.select(resourceDataSet.getRowMeta().getFieldNames(), saleDataSet.getRowMeta().getFieldNames()).finish();
        return resourceDataSet;
    }

    // 通过计划订单获取需求单据（销售订单）的编号和行号
    private DataSet getSourceBillNo(Set<String> planBillNoSet, Set<String> saleBillNoSet, DataSet billNoDataSet) {
        // Rewrites plan-order sources to the sale order behind them, so later joins can treat
        // every row as pointing straight at a sale order.
        StringBuilder sql = new StringBuilder();
        // 1.通过计划订单的单据编号获取值
        DataSet planDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "mrp_planorder",
                "billno,demandbill,demandseq",
                new QFilter[]{new QFilter("billno", "in", planBillNoSet)},
                null);
        // 2.赋值给对应的集合
        DataSet copy = planDataSet.copy();
        // Iterates a copy, leaving planDataSet for the join below, and adds every demand bill to
        // the sale-order set.
        for (Row row : copy) {
            saleBillNoSet.add(row.getString("demandbill"));
        }
        // Joins on the bill number only. Rows whose source is not a plan order normally find no
        // match and keep null demand columns, which the case expressions below ignore.
        DataSet finish = billNoDataSet.leftJoin(planDataSet).on("e_sourcebillnumber", "billno")
                .select(new String[]{"e_entryid", "e_sourcebilltype", "e_sourcebillnumber", "e_sourceentryseq", "demandbill", "demandseq"})
                .finish();
        sql.append("e_entryid,");
        sql.append("(case when e_sourcebilltype = 'mrp_planorder' then 'sm_salorder' else e_sourcebilltype end) e_sourcebilltype,");
        sql.append("(case when e_sourcebilltype = 'mrp_planorder' then demandbill else e_sourcebillnumber end ) e_sourcebillnumber,");
        // A demand line of 0 becomes an empty string instead of '0'.
        sql.append("(case when e_sourcebilltype = 'mrp_planorder' then (case when demandseq = 0 then '' else cast(demandseq as STRING) end) else e_sourceentryseq end ) e_sourceentryseq,");
        // For rows not sourced from a plan order, e_planorder is an empty string.
        sql.append("(case when e_sourcebilltype = 'mrp_planorder' then e_sourcebillnumber else '' end ) e_planorder");
        return finish.select(sql.toString());
    }

    // 获取生产订单/委外订单的数据
    private DataSet getOtherBillNo(DataSet dataSet, Set<String> planBillNoSet, Set<String> saleBillNoSet, Set<Long> orderEntrySet) {
        // Renames the source columns with an e_ prefix so they do not clash with the order dataset
        // when the results are joined back on entryid/e_entryid.
        DataSet billNoDataSet = dataSet.select("entryid e_entryid," +
                "sourcebilltype e_sourcebilltype," +
                "sourcebillnumber e_sourcebillnumber," +
                "sourceentryseq e_sourceentryseq");
        // Loops over a copy so the returned billNoDataSet is still available for the join in
        // getSourceBillNo.
        DataSet copy = billNoDataSet.copy();
        for (Row row : copy) {

            // Every entry id is collected, whatever its source type; getInBillData uses this set.
            orderEntrySet.add(row.getLong("e_entryid"));
            String billType = row.getString("e_sourcebilltype");
            // Only plan-order and sale-order sources are sorted into sets; other source types are
            // skipped here and keep their own values later.
            if ("mrp_planorder".equals(billType)) {
                planBillNoSet.add(row.getString("e_sourcebillnumber"));
            } else if ("sm_salorder".equals(billType)) {
                saleBillNoSet.add(row.getString("e_sourcebillnumber"));
            }
        }
        return billNoDataSet;
    }

    // 获取销售订单的查询字段
    protected static String[] arr = new String[]{
            "billname",
            "billno",
            "e_customer",
            "e_address",
            "e_receiveaddress",
            "cast(seq as STRING) seq",
            "e_deliverydate",
            "e_saleremark"};

    /**
     * Projection used before the sale-order join. It must name exactly the aliases produced by
     * getSaleOrderFields, so an override of one needs a matching override of the other. The shared
     * static array is returned as-is, not copied.
     */
    protected String[] getSaleArray() {
        return arr;
    }

    /**
     * The constant billname 'sm_salorder' lets the join in getSaleOrderData match on source bill
     * type. billentry fields make each row one sale-order line.
     */
    protected String getSaleOrderFields() {
        StringBuilder sql = new StringBuilder();
        sql.append("'sm_salorder' billname,");
        sql.append("billno billno,");
        sql.append("customer e_customer,");
        sql.append("address e_address,");
        sql.append("receiveaddress e_receiveaddress,");
        sql.append("billentry.seq seq,");
        sql.append("billentry.deliverydate e_deliverydate,");
        sql.append("billentry.remark e_saleremark");
        return sql.toString();
    }

    /**
     * Returns the builder instead of a string so query() can pass it straight to select.
     */
    private StringBuilder getErrorDateData(DataSet stockList) {
        // 字段组装
        String fields = Arrays.toString(stockList.getRowMeta().getFields());
        StringBuilder sql = new StringBuilder();
        sql.append(fields.substring(1, fields.length() - 1));
        // Both dates are cut to the day before DATEDIF, so only whole days count. A missing actual
        // start or finish time is replaced by the current time, so an unstarted entry shows its
        // delay up to now.
        sql.append(",DATEDIF(TO_DATE(TO_CHAR(e_planstarttime,'yyyy-MM-dd'),'yyyy-MM-dd')");
        sql.append(",TO_DATE(TO_CHAR(case when e_startworktime is null then cast(now() as Timestamp)");
        sql.append(" else e_startworktime end,'yyyy-MM-dd'),'yyyy-MM-dd'),D) e_starterrortime");
        sql.append(",DATEDIF(TO_DATE(TO_CHAR(e_planfinishtime,'yyyy-MM-dd'),'yyyy-MM-dd')");
        sql.append(",TO_DATE(TO_CHAR(case when e_finishtime is null then cast(now() as Timestamp)");
        sql.append(" else e_finishtime end,'yyyy-MM-dd'),'yyyy-MM-dd'),D) e_finisherrortime");
        // Example with e_orderqty 100: e_totalqty 120 or 100 gives 'C', 40 gives 'B', 0 gives 'A'.
        // These codes are what appendInWarehouseStatusFilter compares against.
        sql.append(",(case when e_totalqty >= e_orderqty then 'C' when");
        sql.append(" e_totalqty > 0 and e_totalqty < e_orderqty then 'B' else 'A' end)  inwarehousestatus");
        return sql;
    }

    /*
     * 获取订单报表的查询字段
     * */
    protected String getSelectFields() {
        StringBuilder sql = new StringBuilder();
        // Read again here and not passed in, because subclasses can call this method on its own.
        String orderBillType = getQueryParam().getCustomParam().get("order").toString();
        // The supplier and purchase-audit fields exist only for om_mftorder; getColumns removes
        // their columns for other types.
        if ("om_mftorder".equals(orderBillType)) {
            sql.append("treeentryentity.supplier e_supplier,");
        }
        sql.append("org e_org,");
        sql.append("treeentryentity.producedept e_producedept,");
        sql.append("treeentryentity.materielmasterid e_material,");
        sql.append("treeentryentity.unit e_unit,");
        sql.append("treeentryentity.baseunit e_baseunit,");
        sql.append("treeentryentity.auxptyunit e_auxptyunit,");
        sql.append("treeentryentity.auxproperty e_auxproperty,");
        sql.append("billno e_order,");
        sql.append("treeentryentity.seq e_orderrow,");
        sql.append("treeentryentity.qty e_qty,");
        // 仅委外订单查询采购审核数量
        if ("om_mftorder".equals(orderBillType)) {
            sql.append("treeentryentity.purauditqty e_purauditqty,");
        }
        sql.append("treeentryentity.reportqty e_reportqty,");
        // Example: qty 120 and reportqty 30 give e_unreportqty 90 and e_finishrate 25.
        sql.append("treeentryentity.qty - treeentryentity.reportqty e_unreportqty,");
        sql.append("treeentryentity.reportqty/treeentryentity.qty*100 e_finishrate,");
        sql.append("treeentryentity.pickstatus e_pickstatus,");
        sql.append("treeentryentity.baseqty e_orderqty,");
        sql.append("treeentryentity.auxptyqty e_auxptyqty,");
        sql.append("treeentryentity.quainwaqty e_quainwaqty,");
        sql.append("treeentryentity.unquainwaqty e_unquainwaqty,");
        sql.append("treeentryentity.scrinwaqty e_scrinwaqty,");
        // e_totalqty is the base for the inbound status and e_untotalqty, and is compared with
        // e_orderqty (baseqty).
        sql.append("treeentryentity.quainwaqty + treeentryentity.unquainwaqty + treeentryentity.scrinwaqty e_totalqty,"); //入库总数量
        // The divisor baseqty is never zero in the results, because appendBillStatusFilter
        // excludes baseqty = 0.
        sql.append("(treeentryentity.quainwaqty + treeentryentity.unquainwaqty + treeentryentity.scrinwaqty)/treeentryentity.baseqty*100 e_conversionrate,");
        sql.append("treeentryentity.planbegintime e_planstarttime,");
        sql.append("treeentryentity.startworktime e_startworktime,");
        sql.append("treeentryentity.planendtime e_planfinishtime,");
        sql.append("treeentryentity.endworktime e_finishtime,");
        sql.append("transactiontype.transactiontype e_biztype,");
        sql.append("transactiontype e_transactproduct,");
        sql.append("billstatus e_billstatus,");
        sql.append("treeentryentity.bizstatus e_bizstatus,");
        sql.append("treeentryentity.planstatus e_planstatus,");
        sql.append("treeentryentity.taskstatus e_taskstatus,");
        sql.append("creator e_creator,");
        sql.append("createtime e_createtime,");
        sql.append("modifier e_modifier,");
        sql.append("modifytime e_modifytime,");
        sql.append("auditor e_auditor,");
        sql.append("auditdate e_auditdate,");
        sql.append("remark e_orderremark,");
        sql.append("treeentryentity.sourcebilltype sourcebilltype,");
        sql.append("treeentryentity.sourcebillnumber sourcebillnumber,");
        sql.append("treeentryentity.sourceentryseq sourceentryseq,");
        // entryid is the key that joins the sale-order data and the inbound sums back to each
        // order row.
        sql.append("treeentryentity.id entryid,");
        sql.append("treeentryentity.bdproject e_bdproject,");
        sql.append("treeentryentity.wbs e_wbs,");
        sql.append("treeentryentity.tracknumber e_tracknumber,");
        sql.append("treeentryentity.batchno e_batchno");
        return sql.toString();
    }

    // ===================== 过滤条件封装接口 =====================
    protected List<QFilter> appendFilter() {
        // Each helper appends its conditions to the shared list; they are all AND-ed when the list
        // is passed as a QFilter array.
        FilterInfo filter = getQueryParam().getFilter();
        List<QFilter> qfList = new ArrayList<>();
        // 产品类型为C
        qfList.add(new QFilter("treeentryentity.producttype", "=", "C"));
        appendOrgFilter(filter, qfList);
        appendBiztypeFilter(filter, qfList);
        appendProductTypeFilter(filter, qfList);
        appendSupplierFilter(filter, qfList);
        appendOrderFilter(filter, qfList);
        appendStartTimeFilter(filter, qfList);
        appendFinishTimeFilter(filter, qfList);
        appendPorductDeptFilter(filter, qfList);
        appendMaterialFilter(filter, qfList);
        appendTaskStatusFilter(filter, qfList);
        appendPlanStatusFilter(filter, qfList);
        appendBizStatusFilter(filter, qfList);
        appendBillStatusFilter(filter, qfList);
        appendPickStatusFilter(filter, qfList);
        appendProjectFilter(filter, qfList);
        appendTrackNumberFilter(filter, qfList);
        appendWbsFilter(filter, qfList);
        return qfList;
    }
    // 组装组织条件
    private void appendOrgFilter(FilterInfo filter, List<QFilter> qfList) {
        // The org field is required: its primary key becomes an equality condition with no null
        // check.
        qfList.add(new QFilter("org", "=", filter.getDynamicObject("org").getPkValue()));
    }

    // 组装业务类型条件
    private void appendBiztypeFilter(FilterInfo filter, List<QFilter> qfList) {
        // Multi-select base data: the selected primary keys become an "in" condition, and when
        // nothing is selected no condition is added.
        if (filter.getDynamicObjectCollection("biztype") != null) {
            Set<Object> idSet = new HashSet<>(filter.getDynamicObjectCollection("biztype").size());
            filter.getDynamicObjectCollection("biztype").forEach(obj -> idSet.add(obj.getPkValue()));
            qfList.add(new QFilter("transactiontype.transactiontype", "in", idSet));
        }
    }

    // 组装产品类型条件
    private void appendProductTypeFilter(FilterInfo filter,  List<QFilter> qfList) {
        if (filter.getDynamicObjectCollection("transactproduct") != null) {
            Set<Object> idSet = new HashSet<>(filter.getDynamicObjectCollection("transactproduct").size());
            filter.getDynamicObjectCollection("transactproduct").forEach(obj -> idSet.add(obj.getPkValue()));
            qfList.add(new QFilter("transactiontype", "in", idSet));
        }
    }

    // 组装供应商过滤条件
    private void appendSupplierFilter(FilterInfo filter, List<QFilter> qfList) {
        if (filter.getDynamicObjectCollection("supplier") != null) {
            Set<Object> idSet = new HashSet<>(filter.getDynamicObjectCollection("supplier").size());
            filter.getDynamicObjectCollection("supplier").forEach(obj -> idSet.add(obj.getPkValue()));
            qfList.add(new QFilter("treeentryentity.supplier", "in", idSet));
        }
    }

    // 组装生产订单编号过滤条件
    private void appendOrderFilter(FilterInfo filter, List<QFilter> qfList) {
        // The order-number range is lexical on billno; either end can be left blank to leave that
        // side open.
        if (filter.getString("order") != null && !"".equals(filter.getString("order"))) {
            qfList.add(new QFilter("billno", ">=", filter.getString("order")));
        }
        if (filter.getString("orderto") != null && !"".equals(filter.getString("orderto"))) {
            qfList.add(new QFilter("billno", "<=", filter.getString("orderto")));
        }
    }

    // 组装计划开始时间过滤条件
    private void appendStartTimeFilter(FilterInfo filter, List<QFilter> qfList) {
        // The start-time range has no null check, so both begintime and endtime are required.
        Date beginDate = filter.getDate("begintime");
        Date endDate = filter.getDate("endtime");
        Calendar cal = Calendar.getInstance();
        // Clears the time of day so the range starts at midnight of the chosen begin day.
        cal.setTime(beginDate);
        cal.set(Calendar.HOUR, 0);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        qfList.add(new QFilter("treeentryentity.planbegintime", ">=", cal.getTime()));

        // The same Calendar is reused for the end bound after the begin bound's Date has already
        // been taken from it.
        cal.setTime(endDate);
        cal.set(Calendar.HOUR, 0);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        // Moves to midnight of the next day and uses "<", so entries planned at any time on the
        // end day are included.
        cal.add(Calendar.DATE, 1);
        qfList.add(new QFilter("treeentryentity.planbegintime", "<", cal.getTime()));
    }

    // 组装计划完工时间过滤条件
    private void appendFinishTimeFilter(FilterInfo filter, List<QFilter> qfList) {
        // The finish-time range applies only when both ends are set; if either is missing, no
        // finish-time condition is added.
        if ((filter.getDate("finishbegin") != null) && (filter.getDate("finishend") != null)) {
            Date beginDate = filter.getDate("finishbegin");
            Date endDate = filter.getDate("finishend");
            Calendar cal = Calendar.getInstance();
            cal.setTime(beginDate);
            cal.set(Calendar.HOUR, 0);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            qfList.add(new QFilter("treeentryentity.planendtime", ">=", cal.getTime()));

            cal.setTime(endDate);
            cal.set(Calendar.HOUR, 0);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            cal.add(Calendar.DATE, 1);
            qfList.add(new QFilter("treeentryentity.planendtime", "<", cal.getTime()));

        }
    }

    // 组装生产部门条件
    private void appendPorductDeptFilter(FilterInfo filter, List<QFilter> qfList) {
        // A single department selection gives an equality condition; an empty field adds none.
        if (filter.getDynamicObject("producedept") != null) {
            qfList.add(new QFilter("treeentryentity.producedept", "=", filter.getDynamicObject("producedept").getPkValue()));
        }
    }

    // 组装从物料至物料过滤条件
    private void appendMaterialFilter(FilterInfo filter,  List<QFilter> qfList) {
        DynamicObjectCollection froms = filter.getDynamicObjectCollection("material");
        DynamicObject materialto = filter.getDynamicObject("materialto");
        // Builds the from/to material condition on the material number; the helper returns null
        // when nothing applies, and only a non-null result is added.
        QFilter bfilter = ReportMaterialFilterUtils.getDynamicObjectFromToFilter(froms, materialto, "treeentryentity.material.masterid.number", "1");
        if (bfilter != null) {
            qfList.add(bfilter);
        }
    }

    // 组装任务状态过滤条件
    private void appendTaskStatusFilter(FilterInfo filter, List<QFilter> qfList) {
        // The status field holds a delimited list. Its first and last characters are stripped
        // before splitting on commas, so a value like ",A,B," gives A and B. The same pattern is
        // used by the other status filters.
        qfList.add(new QFilter("treeentryentity.taskstatus", "in", filter.getString("taskstatus").substring(1, filter.getString("taskstatus").length() - 1).split(",")));
    }

    // 组装计划状态条件
    private void appendPlanStatusFilter(FilterInfo filter, List<QFilter> qfList) {
        qfList.add(new QFilter("treeentryentity.planstatus", "in", filter.getString("planstatus").substring(1, filter.getString("planstatus").length() - 1).split(",")));
    }

    // 组装业务状态条件
    private void appendBizStatusFilter(FilterInfo filter, List<QFilter> qfList) {
        qfList.add(new QFilter("treeentryentity.bizstatus", "in", filter.getString("bizstatus").substring(1, filter.getString("bizstatus").length() - 1).split(",")));
    }

    // 组装单据状态条件
    private void appendBillStatusFilter(FilterInfo filter, List<QFilter> qfList) {
        // Bill status uses the same strip-and-split handling as the entry status fields.
        qfList.add(new QFilter("billstatus", "in", filter.getString("billstatus").substring(1, filter.getString("billstatus").length() - 1).split(",")));
        // Excluding zero base quantity keeps the e_conversionrate division from dividing by zero.
        qfList.add(new QFilter("treeentryentity.baseqty", "!=", 0));
    }

    // 组装领料状态条件
    private void appendPickStatusFilter(FilterInfo filter, List<QFilter> qfList) {
        qfList.add(new QFilter("treeentryentity.pickstatus", "in", filter.getString("pickstatus").substring(1, filter.getString("pickstatus").length() - 1).split(",")));
    }

    // 组装入库状态条件
    private DataSet appendInWarehouseStatusFilter(DataSet dataSet) {
        FilterInfo filter = getQueryParam().getFilter();
        // Example: ",A,B," gives A and B, and the loop below builds "inwarehousestatus in
        // ('A','B')".
        String[] split = filter.getString("inwarehousestatus").substring(1, filter.getString("inwarehousestatus").length() - 1).split(",");
        StringBuilder sql = new StringBuilder();
        for(String s :split){
            // Only the first value is written without a leading comma, so the list stays well
            // formed.
            if(sql.length()==0) {
                sql.append('\'');
                sql.append(s);
                sql.append('\'');
            }else{
                sql.append(",'");
                sql.append(s);
                sql.append('\'');
            }
        }
        // Applied to the dataset in memory because inwarehousestatus is computed in
        // getErrorDateData and is not a queried field.
        sql.insert(0,"inwarehousestatus in (");
        sql.append(')');
        // Runs before the source lookups, so entries that are filtered out never add ids or bill
        // numbers to the sets.
        return dataSet.where(sql.toString());
    }

    // 组装项目过滤条件
    private void appendProjectFilter(FilterInfo filter, List<QFilter> qfList) {
        DynamicObjectCollection bdProject = filter.getDynamicObjectCollection("bdproject");
        if (bdProject != null) {
            // Collects the selected project keys into an "in" condition; an empty field adds
            // nothing.
            List<Object> ids = bdProject.stream().map(DataEntityBase::getPkValue).collect(Collectors.toList());
            qfList.add(new QFilter("treeentryentity.bdproject", "in", ids));
        }
    }

    // 组装WBS过滤条件
    private void appendWbsFilter(FilterInfo filter, List<QFilter> qfList) {
        DynamicObjectCollection bdWbs = filter.getDynamicObjectCollection("wbs");
        if(bdWbs != null) {
            // One selected WBS gives an equality condition and several give an "in" condition;
            // either way the result selects the same rows.
            if(bdWbs.size() == 1) {
                qfList.add(new QFilter("treeentryentity.wbs", "=", bdWbs.get(0).getPkValue()));
            } else {
                Set<Object> idSet = new HashSet<>(bdWbs.size());
                bdWbs.forEach(obj -> idSet.add(obj.getPkValue()));
                qfList.add(new QFilter("treeentryentity.wbs", "in", idSet));
            }
        }
    }

    // 组装跟踪号过滤条件
    private void appendTrackNumberFilter(FilterInfo filter, List<QFilter> qfList) {
        DynamicObjectCollection trackNumber = filter.getDynamicObjectCollection("tracknumber");
        if (trackNumber != null) {
            List<Object> ids = trackNumber.stream().map(DataEntityBase::getPkValue).collect(Collectors.toList());
            qfList.add(new QFilter("treeentryentity.tracknumber", "in", ids));
        }
    }

    // 非委外订单时移除采购审核数量、供应商字段，并修改订单编号、行号的标题
    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        List<AbstractReportColumn> columns2 = super.getColumns(columns);
        // For any type except om_mftorder, columns are removed or renamed so that they match the
        // fields getSelectFields queried.
        if (!"om_mftorder".equals(getQueryParam().getCustomParam().get("order"))) {
            for (Iterator<AbstractReportColumn> iterator = columns2.iterator(); iterator.hasNext(); ) {
                AbstractReportColumn next = iterator.next();
                // Column groups are skipped, so only top-level plain columns are checked; columns
                // nested inside a group are not visited.
                if (next instanceof ReportColumnGroup) {
                    continue;
                }
                ReportColumn co = (ReportColumn) next;
                // The iterator's own remove is used so the list can shrink while it is being
                // walked.
                if ("e_supplier".contains(co.getFieldKey()) || "e_suppliername".contains(co.getFieldKey())) {
                    iterator.remove();
                } else if ("e_purauditqty".contains(co.getFieldKey())) {
                    iterator.remove();
                } else if ("e_order".equals(co.getFieldKey())) {
                    // Replaces the captions of the order number and line columns with localized
                    // strings from the bd-mpdm-report resources.
                    next.setCaption(new LocaleString(ResManager.loadKDString("生产工单编号", "OrderExecuteDetailRptQuery_0", "bd-mpdm-report")));
                } else if ("e_orderrow".equals(co.getFieldKey())) {
                    next.setCaption(new LocaleString(ResManager.loadKDString("生产工单行号", "OrderExecuteDetailRptQuery_1", "bd-mpdm-report")));
                }
            }
        }
        return columns2;
    }
}
