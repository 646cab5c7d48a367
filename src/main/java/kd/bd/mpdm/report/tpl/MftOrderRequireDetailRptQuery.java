/*
 * Builds the rows of the production order requirement detail report from stock (material issue)
 * entries. It queries pom_mftstock with conditions taken from the report filter panel. The
 * production order entry ids found there drive the production order and inbound bill queries, and
 * plan order numbers from the production order query drive the plan order query. Their results are
 * left-joined back by entry id, so every stock row is kept. Derived quantity and rate columns are
 * then added, and the bill status filter, the show-only-values option and the sort are applied in
 * that order.
 */
package kd.bd.mpdm.report.tpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.mftreport.ReportMaterialFilterUtils;
import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 生产订单需求明细报表查询插件
 */
public class MftOrderRequireDetailRptQuery extends AbstractReportListDataPlugin {

    /**
     * Names the main query, prefixes the name of each sub-query and keys the Algo instance that
     * builds the demand-source DataSet.
     */
    public static final String algoKey = MftOrderRequireDetailRptQuery.class.getName();
    /**
     * Column names of the rows built by createNewRow; the order must match otherTypes and the
     * values array: entry id, demand bill number, demand seq.
     */
    public static final String[] otherFields = new String[]{"entryid","requirebillno","requirebillseq"};
    /**
     * Types line up with otherFields by index; entryid is Long so it can join against mftentryid,
     * which is read with getLong.
     */
    public static final DataType[] otherTypes = new DataType[]{DataType.LongType,DataType.StringType,DataType.StringType};


    @Override
    public DataSet query(ReportQueryParam reportQueryParam,Object o) throws Throwable{
        String selectedProperty = this.getSelectFields();
        List<QFilter> qFilterList = this.createHeadFilters();
        // Adds two conditions to the header filters: product type must be C and base quantity must
        // be nonzero, which also keeps the completerate division below from dividing by zero.
        qFilterList.add(new QFilter("orderentryid.producttype","=","C"));
        qFilterList.add(new QFilter("orderentryid.baseqty", "!=", 0));
        QFilter[] qFilters = qFilterList.toArray(new QFilter[0]);
        DataSet stockDataSet = QueryServiceHelper.queryDataSet(algoKey,"pom_mftstock", selectedProperty, qFilters, null);
        //获取生产订单分录id(mftentryid)集合
        Set<Long> entryIds = new HashSet<>();
        // Iterates a copy so that stockDataSet stays available for the join below; the set removes
        // duplicate entry ids from stock rows of the same order entry.
        stockDataSet.copy().forEach(row -> {
            entryIds.add(row.getLong("mftentryid"));
        });
        // 需求来源信息otherDataSet[entryid,requirebillno,requirebillseq]
        DataSet otherDataSet = this.createOtherDataSet(entryIds);
        // The left join keeps stock rows that have no demand-source row; the result holds the
        // stock columns, then entryid, requirebillno, requirebillseq and the three ass_ inbound
        // sums.
        DataSet resultDataSet = stockDataSet.leftJoin(otherDataSet).on("mftentryid", "entryid")
                .select(stockDataSet.getRowMeta().getFieldNames(), otherDataSet.getRowMeta().getFieldNames()).finish();
        //生产订单子表信息mftOrderOtherDataSet[treeentryentity.id,billstatus,assistantunit,assistantqty,quainwaqty,unquainwaqty,scrinwaqty]
        DataSet mftOrderOtherDataSet = this.createMftOrderOtherDataSet(entryIds);
        // Adds the header billstatus, which filterResult needs later, plus the entry's aux unit,
        // aux quantity and base-unit inbound quantities.
        resultDataSet = resultDataSet.leftJoin(mftOrderOtherDataSet).on("mftentryid","treeentryentity.id")
                .select(resultDataSet.getRowMeta().getFieldNames(),mftOrderOtherDataSet.getRowMeta().getFieldNames()).finish();
        //生产入库已入库信息
        resultDataSet = resultDataSet.addField("quainwaqty+unquainwaqty+scrinwaqty", "inwarebaseqty");
        // NullToZero is needed because an entry with no matching inbound bill gets null ass_ sums
        // from the earlier left join; such a row gets 0 instead.
        resultDataSet = resultDataSet.addField("NullToZero(ass_quainwaqty)+NullToZero(ass_unquainwaqty)+NullToZero(ass_scrinwaqty)", "ass_inwarebaseqty");
        // Example: baseqty 200 with 120 qualified, 0 unqualified and 30 scrapped inbound gives
        // inwarebaseqty 150, uninwarebaseqty 50 and completerate 75.
        resultDataSet = resultDataSet.addField("baseqty-inwarebaseqty", "uninwarebaseqty");
        resultDataSet = resultDataSet.addField("assistantqty-ass_inwarebaseqty", "ass_uninwarebaseqty");
        //完成率
        resultDataSet = resultDataSet.addField("inwarebaseqty*100/baseqty", "completerate");

        // Issue rate is net issued quantity as a percentage of demand and stays null when demand
        // is 0; e.g. issued 30, fed 5, rejected 5 and demand 60 give 50.
        resultDataSet = resultDataSet.addField("Case When stock_demandqty<>0 then ((stock_actissueqty+stock_feedingqty-stock_rejectedqty)*100/stock_demandqty) end", "issuerate");
        //计算已领数量
        resultDataSet = resultDataSet.addField("stock_actissueqty+stock_feedingqty-stock_rejectedqty", "stock_issuedstockqty");
        //按单据状态过滤
        resultDataSet = this.filterResult(resultDataSet);
        //处理过滤项是否只显示有值
        FilterInfo filterInfo = reportQueryParam.getFilter();
        // When the option is unchecked, rows whose four stock quantities are all zero are dropped.
        if (!(filterInfo.getBoolean("dispalycolcheck"))) {
            resultDataSet = resultDataSet.where("stock_demandqty<>0 OR stock_actissueqty<>0 OR stock_rejectedqty<>0 OR stock_feedingqty<>0");
        }
        //包含排序
        String sort = reportQueryParam.getSortInfo();
        // The sort info string is passed unchanged as a single orderBy expression.
        if (StringUtils.isNotEmpty(sort)){
            resultDataSet = resultDataSet.orderBy(new String[]{sort});
        }
        return resultDataSet;
    }


    /**
     * Filters rows in memory by bill status. The filter value must be non-null and at least two
     * characters long: its first and last characters are dropped and the rest is split on commas,
     * so ",A,C," yields A and C.
     */
    protected DataSet filterResult(DataSet resultDataSet) {
        FilterInfo filter = this.getQueryParam().getFilter();
        String head_billstatus = filter.getString("head_billstatus");
        String[] billstatus_arr = head_billstatus.substring(1,head_billstatus.length()-1).split(",");
        Map<String, Object> params = new HashMap<>(1);
        // The set is bound to the name billstatusvalues used in the filter expression, and it
        // drops duplicate codes.
        params.put("billstatusvalues", new HashSet<>(Arrays.asList(billstatus_arr)));
        return resultDataSet.filter("billstatus in (billstatusvalues)", params);
    }

    /**
     * Reads one row per order entry. The aliases give the names that query's addField expressions
     * use, and treeentryentity.id keeps its dotted name as the join key.
     */
    protected DataSet createMftOrderOtherDataSet(Set<Long> entryIds) {
        String properties = "treeentryentity.id,billstatus AS billstatus,treeentryentity.auxptyunit AS assistantunit,treeentryentity.auxptyqty AS assistantqty,treeentryentity.quainwaqty AS quainwaqty,treeentryentity.unquainwaqty AS unquainwaqty,treeentryentity.scrinwaqty AS scrinwaqty";
        QFilter qFilter = new QFilter("treeentryentity.id", "in", entryIds);
        return QueryServiceHelper.queryDataSet(algoKey + "_createMftOrderOtherDataSet", "pom_mftorder",
                properties, new QFilter[]{qFilter},null);
    }

    /**
     * Builds [entryid, requirebillno, requirebillseq] per order entry, extended with the aux
     * inbound sums. It reads each entry's source, then looks up demand info for entries sourced
     * from plan orders. It reshapes the rows through createNewRow and finally joins
     * queryManuInBill's per-entry sums.
     */
    protected DataSet createOtherDataSet(Set<Long> entryIds) {
        //查询生产订单信息
        DataSet mftOrderDataSet = this.queryMftOrder(entryIds);
        //查询计划订单信息
        Set<String> planOrderNo = new HashSet<>(16);
        // Only entries whose source type is mrp_planorder and whose source number is not blank add
        // a plan order number to look up.
        mftOrderDataSet.copy().forEach(row -> {
            String sourceBillType = row.getString("treeentryentity.sourcebilltype");
            String sourceBillNumber = row.getString("treeentryentity.sourcebillnumber");
            if (StringUtils.equals("mrp_planorder", sourceBillType) && StringUtils.isNotBlank(sourceBillNumber)) {
                planOrderNo.add(sourceBillNumber);
            }
        });
        //获取来源计划订单需求单据信息
        DataSet planOrderDataSet = this.queryPlanOrder(planOrderNo);
        // Joins on bill number alone, so an entry of another source type can match a plan order
        // with the same number; createNewRow reads the demand fields only when the type is
        // mrp_planorder.
        DataSet resultDataSet = mftOrderDataSet.leftJoin(planOrderDataSet).on("treeentryentity.sourcebillnumber","planorder")
                .select(mftOrderDataSet.getRowMeta().getFieldNames(),planOrderDataSet.getRowMeta().getFieldNames()).finish();
        //创建结果集otherDataSet：[entryid,requirebillno,requirebillseq]
        RowMeta rowMeta = RowMetaFactory.createRowMeta(otherFields, otherTypes);
        // Rebuilds the rows into the fixed otherFields schema, which drops the source type and the
        // plan order columns.
        DataSetBuilder dataSetBuilder = Algo.create(algoKey).createDataSetBuilder(rowMeta);
        resultDataSet.forEach(row -> {
            dataSetBuilder.append(this.createNewRow(row));
        });
        DataSet newDataSet =  dataSetBuilder.build();
        //查询生产入库单的辅助单位入库数量
        DataSet manuInBillDataSet = this.queryManuInBill(entryIds);
        // Entries with no qualifying inbound bill keep their row here with null ass_ columns.
        newDataSet  = newDataSet.leftJoin(manuInBillDataSet).on("entryid","billentry.manuentryid")
                .select(newDataSet.getRowMeta().getFieldNames(),manuInBillDataSet.getRowMeta().getFieldNames()).finish();
        return newDataSet;
    }

    /**
     * Picks the requirement source for one entry. For a plan order source it takes demandbill and
     * demandseq from the joined plan order; otherwise it uses the entry's own source bill number
     * and source entry seq.
     */
    protected Object[] createNewRow(Row row) {
        long entryId = row.getLong("treeentryentity.id");
        String sourceBillType = row.getString("treeentryentity.sourcebilltype");
        String sourceBillNumber = row.getString("treeentryentity.sourcebillnumber");
        String sourceEntrySeq = row.getString("treeentryentity.sourceentryseq");
        Object[] values = new Object[]{entryId,sourceBillNumber,sourceEntrySeq};
        // If the plan order was not found by the left join, demandbill and demandseq are null, so
        // the requirement columns come out null.
        if (StringUtils.equals("mrp_planorder",sourceBillType)) {
            values = new Object[]{entryId,row.getString("demandbill"),row.getString("demandseq")};
        }
        return values;
    }

    /**
     * billno is aliased to planorder so it can serve as the join key in createOtherDataSet.
     */
    protected DataSet queryPlanOrder(Set<String> planOrderNo) {
        String properties = "billno AS planorder,demandbill,demandseq";
        QFilter[] qFilters = new QFilter[2];
        qFilters[0] = new QFilter("billno", "in", planOrderNo);
        return QueryServiceHelper.queryDataSet(algoKey + "_queryPlanOrder",
                "mrp_planorder", properties,
                qFilters,
                null);
    }

    /**
     * Returns one row per production order entry with second-unit inbound quantity summed by
     * quality status: A into ass_quainwaqty, B into ass_unquainwaqty and D into ass_scrinwaqty.
     * Only lines of non-virtual inbound bills with billstatus C and both charge-off flags "0" are
     * counted.
     */
    protected DataSet queryManuInBill(Set<Long> entryIds) {
        String properties = "billentry.manuentryid,billentry.qualitystatus,billentry.qtyunit2nd";
        QFilter qFilter = new QFilter("billentry.manuentryid", "in", entryIds);
        qFilter.and(new QFilter("isvirtualbill","=",false));
        qFilter.and(new QFilter("ischargeoff","=","0"));
        qFilter.and(new QFilter("ischargeoffed","=","0"));
        qFilter.and(new QFilter("billstatus","=","C"));
        DataSet manuInBillDataSet = QueryServiceHelper.queryDataSet(algoKey + "_queryManuInBill",
                "im_mdc_mftmanuinbill", properties,
                new QFilter[]{qFilter},
                null);
        String[] groupFields = new String[]{"billentry.manuentryid", "billentry.qualitystatus"};
        // Each of the three filtered sums is keyed by (entry, status), so each can join back on
        // both fields.
        DataSet ass_quainwaqty = manuInBillDataSet.filter("billentry.qualitystatus = 'A'")
                .groupBy(groupFields)
                .sum("billentry.qtyunit2nd", "ass_quainwaqty")
                .finish();
        DataSet ass_unquainwaqty = manuInBillDataSet.filter("billentry.qualitystatus = 'B'")
                .groupBy(groupFields)
                .sum("billentry.qtyunit2nd", "ass_unquainwaqty")
                .finish();
        DataSet ass_scrinwaqty = manuInBillDataSet.filter("billentry.qualitystatus = 'D'")
                .groupBy(groupFields)
                .sum("billentry.qtyunit2nd", "ass_scrinwaqty")
                .finish();
        // The distinct (entry, status) pairs are the join base; each pair picks up only the sum
        // for its own status, and a status other than A, B or D gives a pair with no sums.
        DataSet groupManuInBillDataSet = manuInBillDataSet.groupBy(groupFields).finish();
        DataSet resultDataSet = groupManuInBillDataSet.leftJoin(ass_quainwaqty)
                .on("billentry.manuentryid","billentry.manuentryid")
                .on("billentry.qualitystatus","billentry.qualitystatus")
                .select(groupManuInBillDataSet.getRowMeta().getFieldNames(),
                        new String[]{"ass_quainwaqty"})
                .finish();
        resultDataSet = resultDataSet.leftJoin(ass_unquainwaqty)
                .on("billentry.manuentryid","billentry.manuentryid")
                .on("billentry.qualitystatus","billentry.qualitystatus")
                .select(resultDataSet.getRowMeta().getFieldNames(),
                        new String[]{"ass_unquainwaqty"})
                .finish();
        resultDataSet = resultDataSet.leftJoin(ass_scrinwaqty)
                .on("billentry.manuentryid","billentry.manuentryid")
                .on("billentry.qualitystatus","billentry.qualitystatus")
                .select(resultDataSet.getRowMeta().getFieldNames(),
                new String[]{"ass_scrinwaqty"})
                .finish();
        // Collapses the status rows per entry. Example: entry 5 with A lines of 3 and 2 and a D
        // line of 1 gives pairs (5,A) with ass_quainwaqty 5 and (5,D) with ass_scrinwaqty 1,
        // merged into one entry-5 row carrying 5 and 1.
        resultDataSet = resultDataSet.groupBy(new String[]{"billentry.manuentryid"})
                .sum("ass_quainwaqty","ass_quainwaqty")
                .sum("ass_unquainwaqty","ass_unquainwaqty")
                .sum("ass_scrinwaqty","ass_scrinwaqty")
                .finish();
        return resultDataSet;
    }

    /**
     * Reads each entry's source bill type, number and entry seq; createOtherDataSet and
     * createNewRow consume these columns under their dotted names.
     */
    protected DataSet queryMftOrder(Set<Long> entryIds) {
        String properties = "treeentryentity.id,treeentryentity.sourcebilltype,treeentryentity.sourcebillnumber,treeentryentity.sourceentryseq";
        QFilter qFilter = new QFilter("treeentryentity.id", "in", entryIds);
        return QueryServiceHelper.queryDataSet(algoKey + "_queryMftOrder",
                "pom_mftorder",
                properties,new QFilter[]{qFilter},null);
    }

    /**
     * The order entry fields are aliased so mftentryid serves as the join key and baseqty feeds
     * the inbound formulas. The stock_ columns feed the issue rate, issued quantity and
     * show-only-values expressions in query.
     */
    protected String getSelectFields() {
        return "orderentryid.headbillno AS mftorder,orderentryid.id AS mftentryid,orderentryid.entryseq AS mftorderseq,orderentryid.bizstatus AS bizstatus,orderentryid.planstatus AS planstatus,orderentryid.taskstatus AS taskstatus,orderentryid.material.masterid AS material,orderentryid.auxproperty AS auxproperty,orderentryid.unit AS unit,orderentryid.qty AS qty,orderentryid.baseunit AS baseunit,orderentryid.baseqty AS baseqty,orderentryid.batchno AS batchno," +
            "billno AS stockno,transactiontypeid AS transactiontype,stockentry.seq AS stockseq,stockentry.materialid AS stock_material,stockentry.materielmasterid.number AS stock_materialnum,stockentry.materialunitid AS stock_baseunit,stockentry.standqty AS stock_standqty,stockentry.demandqty AS stock_demandqty,stockentry.actissueqty AS stock_actissueqty,stockentry.rejectedqty AS stock_rejectedqty,stockentry.feedingqty AS stock_feedingqty,stockentry.unissueqty AS stock_unissueqty,stockentry.iscannegative AS stock_iscannegative,stockentry.sourcetype AS stock_sourcetype,bdproject,wbs,tracknumber";
    }

    /**
     * Each builder appends at most two conditions to the shared list. The four status builders
     * always add one and need their filter value set; the others add nothing when their value is
     * empty.
     */
    protected List<QFilter> createHeadFilters() {
        FilterInfo filter = this.getQueryParam().getFilter();
        List<QFilter> qfList = new ArrayList<>();
        this.createOrgFilter(filter, qfList);
        this.createBiztypeFilter(filter, qfList);
        this.createProductTypeFilter(filter, qfList);
        this.createStartTimeFilter(filter, qfList);
        this.createFinishTimeFilter(filter, qfList);
        this.createPorductDeptFilter(filter, qfList);
        this.createOrderFilter(filter, qfList);
        this.createMaterialFilter(filter, qfList);
        this.createBizStatusFilter(filter, qfList);
        this.createPlanStatusFilter(filter, qfList);
        this.createTaskStatusFilter(filter, qfList);
        this.createPickStatusFilter(filter, qfList);
        this.createStockFilter(filter, qfList);
        this.createProjectFilter(filter, qfList);
        this.createTrackNumberFilter(filter,qfList);
        this.createWbsFilter(filter,qfList);
        return qfList;
    }

    /**
     * Restricts stock entry material by number using the from-collection and to-object chosen in
     * the filter; only a non-null filter from ReportMaterialFilterUtils is added.
     */
    private void createStockFilter(FilterInfo filter, List<QFilter> qfList) {
        DynamicObjectCollection head_materialfrom = filter.getDynamicObjectCollection("head_materialfrom");
        DynamicObject materialto = filter.getDynamicObject("head_materialto");
        QFilter bfilter = ReportMaterialFilterUtils.getDynamicObjectFromToFilter(head_materialfrom, materialto, "stockentry.materialid.number", "1");
        if (bfilter != null) {
            qfList.add(bfilter);
        }
    }

    /**
     * Matches the selected organization by primary key.
     */
    private void createOrgFilter(FilterInfo filter, List<QFilter> qfList) {
        DynamicObject head_org = filter.getDynamicObject("head_org");
        if (head_org != null) {
            qfList.add(new QFilter("org", "=", head_org.getPkValue()));
        }
    }

    /**
     * Matches transactiontypeid.transactiontype against the primary keys of the chosen business
     * types, while createProductTypeFilter matches transactiontypeid itself.
     */
    private void createBiztypeFilter(FilterInfo filter, List<QFilter> qfList) {
        DynamicObjectCollection head_biztype = filter.getDynamicObjectCollection("head_biztype");
        if (head_biztype != null) {
            Set<Object> idSet = new HashSet<>(head_biztype.size());
            head_biztype.forEach(obj -> {
                idSet.add(obj.getPkValue());
            });
            qfList.add(new QFilter("transactiontypeid.transactiontype", "in", idSet));
        }
    }

    /**
     * Matches the stock bill's transaction type id against the primary keys of the chosen product
     * transaction types.
     */
    private void createProductTypeFilter(FilterInfo filter, List<QFilter> qfList) {
        DynamicObjectCollection head_transactproduct = filter.getDynamicObjectCollection("head_transactproduct");
        if (head_transactproduct != null) {
            Set<Object> idSet = new HashSet<>(head_transactproduct.size());
            head_transactproduct.forEach(obj -> {
                idSet.add(obj.getPkValue());
            });
            qfList.add(new QFilter("transactiontypeid", "in", idSet));
        }
    }


    /**
     * Either end may be omitted; both bounds are inclusive string comparisons on the order bill
     * number.
     */
    private void createOrderFilter(FilterInfo filter, List<QFilter> qfList) {
        String head_orderfrom = filter.getString("head_orderfrom");
        if(StringUtils.isNotEmpty(head_orderfrom)){
            qfList.add(new QFilter("orderentryid.headbillno", ">=", head_orderfrom));
        }
        String head_orderto = filter.getString("head_orderto");
        if(StringUtils.isNotEmpty(head_orderto)){
            qfList.add(new QFilter("orderentryid.headbillno", "<=",head_orderto));
        }
    }

    /**
     * Limits plan start time to whole days. The begin date is truncated to midnight, and the end
     * bound is midnight of the following day with a strict less-than, so the end day is fully
     * included.
     */
    private void createStartTimeFilter(FilterInfo filter, List<QFilter> qfList) {
        Date beginDate = filter.getDate("begintime");
        Date endDate = filter.getDate("endtime");
        Calendar cal = Calendar.getInstance();
        if (beginDate != null) {
            cal.setTime(beginDate);
            // Setting both HOUR and HOUR_OF_DAY to 0 gives midnight whether the date fell in the
            // morning or the afternoon.
            cal.set(Calendar.HOUR, 0);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            qfList.add(new QFilter("orderentryid.planbegintime", ">=", cal.getTime()));
        }
        if (endDate != null) {
            cal.setTime(endDate);
            cal.set(Calendar.HOUR, 0);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            // Example: an end date on the 10th becomes 00:00 on the 11th, so times late on the
            // 10th still match.
            cal.add(Calendar.DAY_OF_MONTH, 1);
            qfList.add(new QFilter("orderentryid.planbegintime", "<", cal.getTime()));
        }
    }

    /**
     * Unlike the start time filter, this adds both plan end time bounds, and only when both dates
     * are set; the same whole-day rule applies.
     */
    private void createFinishTimeFilter(FilterInfo filter, List<QFilter> qfList) {
        if (filter.getDate("finishbegin") != null && filter.getDate("finishend") != null) {
            Date beginDate = filter.getDate("finishbegin");
            Date endDate = filter.getDate("finishend");
            Calendar cal = Calendar.getInstance();
            cal.setTime(beginDate);
            cal.set(Calendar.HOUR, 0);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            qfList.add(new QFilter("orderentryid.planendtime", ">=", cal.getTime()));
            cal.setTime(endDate);
            cal.set(Calendar.HOUR, 0);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            cal.add(Calendar.DAY_OF_MONTH, 1);
            qfList.add(new QFilter("orderentryid.planendtime", "<", cal.getTime()));
        }
    }

    /**
     * Matches the selected production department by primary key.
     */
    private void createPorductDeptFilter(FilterInfo filter, List<QFilter> qfList) {
        DynamicObject head_producedept = filter.getDynamicObject("head_producedept");
        if (head_producedept != null) {
            qfList.add(new QFilter("orderentryid.producedept", "=", head_producedept.getPkValue()));
        }
    }

    /**
     * Same range helper as createStockFilter, but applied to the number of the order entry's
     * product master material.
     */
    private void createMaterialFilter(FilterInfo filter, List<QFilter> qfList) {
        DynamicObjectCollection head_productfrom = filter.getDynamicObjectCollection("head_productfrom");
        DynamicObject head_productto = filter.getDynamicObject("head_productto");
        QFilter bfilter = ReportMaterialFilterUtils.getDynamicObjectFromToFilter(head_productfrom, head_productto, "orderentryid.material.masterid.number", "1");
        if (bfilter != null) {
            qfList.add(bfilter);
        }
    }

    /**
     * Uses the same bracket-stripping and comma split as filterResult, but turns the codes into a
     * query condition on billstatus.
     */
    private void createBillStatusFilter(FilterInfo filter, List<QFilter> qfList) {
        String head_billstatus = filter.getString("head_billstatus");
        qfList.add(new QFilter("billstatus", "in", head_billstatus.substring(1,head_billstatus.length()-1).split(",")));
    }

    /**
     * Always adds a condition, so head_taskstatus must be non-null and at least two characters
     * long; the same parsing applies to the plan, business and pick status filters below.
     */
    private void createTaskStatusFilter(FilterInfo filter, List<QFilter> qfList) {
        String head_taskstatus = filter.getString("head_taskstatus");

        qfList.add(new QFilter("orderentryid.taskstatus", "in", head_taskstatus.substring(1,head_taskstatus.length()-1).split(",")));
    }

    private void createPlanStatusFilter(FilterInfo filter, List<QFilter> qfList) {
        String head_planstatus = filter.getString("head_planstatus");
        qfList.add(new QFilter("orderentryid.planstatus", "in", head_planstatus.substring(1,head_planstatus.length()-1).split(",")));
    }

    private void createBizStatusFilter(FilterInfo filter, List<QFilter> qfList) {
        String head_bizstatus = filter.getString("head_bizstatus");
        qfList.add(new QFilter("orderentryid.bizstatus", "in", head_bizstatus.substring(1,head_bizstatus.length()-1).split(",")));
    }

    private void createPickStatusFilter(FilterInfo filter, List<QFilter> qfList) {
        String head_pickstatus = filter.getString("head_pickstatus");
        qfList.add(new QFilter("orderentryid.pickstatus", "in", head_pickstatus.substring(1,head_pickstatus.length()-1).split(",")));
    }
    /**
     * Matches the project on the stock bill against the primary keys of the chosen projects.
     */
    private void createProjectFilter(FilterInfo filter, List<QFilter> qfList) {
        DynamicObjectCollection projects = filter.getDynamicObjectCollection("head_bdproject");
        if (projects != null) {
            List<Object> ids = projects.stream().map(DataEntityBase::getPkValue).collect(Collectors.toList());
            qfList.add(new QFilter("bdproject", "in", ids));
        }
    }


    /**
     * Matches wbs.id against the primary keys of the chosen WBS elements.
     */
    private void createWbsFilter(FilterInfo filter, List<QFilter> qfList) {
        DynamicObjectCollection wbsCollection = filter.getDynamicObjectCollection("head_wbs");
        if (wbsCollection != null) {
            List<Object> ids = wbsCollection.stream().map(DataEntityBase::getPkValue).collect(Collectors.toList());
            qfList.add(new QFilter("wbs.id", "in", ids));
        }
    }

    /**
     * Matches the tracking number field against the primary keys of the chosen tracking numbers.
     */
    private void createTrackNumberFilter(FilterInfo filter, List<QFilter> qfList) {
        DynamicObjectCollection trackNumber = filter.getDynamicObjectCollection("head_tracknumber");
        if (trackNumber != null) {
            List<Object> ids = trackNumber.stream().map(DataEntityBase::getPkValue).collect(Collectors.toList());
            qfList.add(new QFilter("tracknumber", "in", ids));
        }
    }
}
