/*
 * Builds a production-order material detail report: each row is one stock transaction entry
 * (issue, return or backflush) from prop_mftstock, tied to its production order entry. query()
 * turns the page filter into QFilters and runs the main query. It collects the distinct production
 * order entry ids, which key every later lookup: demand source or plan order data, report-inbound
 * auxiliary quantities, and more order fields from prop_mftorder. These are left-joined on entry
 * id, derived quantities and rates are added, and rows are filtered by bill status and sorted.
 */
package kd.bd.mpdm.report.prop;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bd.mpdm.common.mftorder.utils.ReportUtils;
import kd.bd.mpdm.common.mftreport.ReportMaterialFilterUtils;
import kd.bd.mpdm.common.propmft.consts.RequestReportConsts;
import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

public class PropOrderRequestDetailRptListPlugin extends AbstractReportListDataPlugin {

    /**
     * Prefix for the algo key of every query here, so each query is tagged with this class name
     * plus the method that ran it.
     */
    private final String thisClass = this.getClass().getName() + " : ";

    /**
     * The main query keeps only entries whose product type is C, whose base qty is non-zero and
     * whose stock material is set, on top of the page filters. Both later joins are left joins
     * keyed on mftentryid, so a stock row is kept even when the lookup finds nothing; its added
     * columns are then null.
     */
    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object obj) throws Throwable {
        FilterInfo filter = reportQueryParam.getFilter();
        // The aliases built here (mftentryid, baseqty, demandqty and others) are the column names
        // the joins and field expressions below refer to.
        String selectedProperty = getSelectFields();
        // 构建初步过滤条件
        List<QFilter> qFilterList = createHeadFilters(filter);
        // 只取产品类型为C且基本数量不为0的订单分录
        qFilterList.add(new QFilter("orderentryid.producttype", "=", "C"));
        // Keeping base qty non-zero also lets the completion rate expression divide by baseqty
        // without a zero divisor.
        qFilterList.add(new QFilter("orderentryid.baseqty", "!=", 0));
        // 移除物料为空的分录（会有这种情况）
        qFilterList.add(new QFilter("stockentry.materialid", "!=", 0L));
        // 执行生产订单与生产领料、退料、倒冲分录表JOIN查询
        DataSet results = QueryServiceHelper.queryDataSet(thisClass + "query", "prop_mftstock",
                selectedProperty, qFilterList.toArray(new QFilter[0]), null);
        // A set, because one production order entry usually has several stock rows; the lookups
        // get each entry id once.
        Set<Long> entryIds = new HashSet<>();
        // Iterates a copy so the result set itself stays unread for the joins that follow.
        results.copy().forEach(row -> entryIds.add(row.getLong("mftentryid")));
        // 关联取计划订单、汇报入库相关数据
        DataSet otherDataSet = createOtherDataSet(entryIds);
        // Adds the demand bill and row, the plan order number and the three summed auxiliary
        // inbound quantities from createOtherDataSet, matched on production order entry id.
        results = results.leftJoin(otherDataSet)
                .on("mftentryid", "entryid")
                .select(results.getRowMeta().getFieldNames(), new String[]{
                        "demandbill",
                        "demandrow",
                        "planbillno",
                        "ass_quainwaqty",
                        "ass_unquainwaqty",
                        "ass_scrinwaqty"
                }).finish();
        // 关联取生产订单其他数据
        DataSet mftOrderOtherDataSet = createMftOrderOtherDataSet(entryIds);
        // Adds bill status, remark, auxiliary unit and quantity, and the qualified, unqualified
        // and scrapped inbound base quantities from the order entry; billstatus is needed later by
        // filterResult.
        results = results.leftJoin(mftOrderOtherDataSet)
                .on("mftentryid", "treeentryentity.id")
                .select(results.getRowMeta().getFieldNames(), new String[]{
                        "billstatus",
                        "remark",
                        "hide_assistunitp",
                        "assistunitp",
                        "assistqty",
                        "quainwaqty",
                        "unquainwaqty",
                        "scrinwaqty"
                }).finish();
        // 字段计算
        results = results.addField("quainwaqty + unquainwaqty + scrinwaqty", "inwarebaseqty");// 已入库基本数量
        // Built from the auxiliary quantities summed in queryManuInBill; for an entry with no
        // inbound bills these are null.
        results = results.addField("NullToZero(ass_quainwaqty) + NullToZero(ass_unquainwaqty) + NullToZero(ass_scrinwaqty)", "ass_inwarebaseqty");// 已入库辅助数量
        // Example: baseqty 100 with inbound 30 qualified, 5 unqualified and 5 scrapped gives
        // inwarebaseqty 40 and uninwarebaseqty 60.
        results = results.addField("baseqty - inwarebaseqty", "uninwarebaseqty");// 未入库基本数量
        results = results.addField("assistqty - ass_inwarebaseqty", "ass_uninwarebaseqty");// 未入库辅助数量
        // Same example: 40 * 100 / 100 gives a completerate of 40, a percentage rather than a
        // fraction.
        results = results.addField("inwarebaseqty * 100 / baseqty", "completerate");// 完工率：已入库基本数量／基本数量
        // Example: demandqty 50, actissueqty 30, feedingqty 10, rejectedqty 5 gives (30 + 10 - 5)
        // * 100 / 50 = 70; with demandqty 0 the CASE has no ELSE, so issuerate is left null.
        results = results.addField("Case When demandqty<>0 then ((actissueqty + feedingqty - rejectedqty) * 100 / demandqty) end", "issuerate");// 领料率: (实发数量+投料数量-已退料数量)/需求数量（需要过滤需求数量为0）
        // Uses the same numerator as the issue rate; with the numbers above sendingqty is 35.
        results = results.addField("actissueqty + feedingqty - rejectedqty", "sendingqty");// 待发数量:实发数量+投料数量-已退料数量
        // 取出int类型字段转换为string
        results = ReportUtils.fieldTypeIntToString(results, new String[]{
                "billrow",
                "demandrow",
                "stockrow"
        });
        // 拼接属性特征
        results = ReportUtils.joinAuxProperty(results, "hide_auxproperty", "auxproperty");
        // 是否显示需求、实发、退料、投料数量都为0的分录
        if (!reportQueryParam.getFilter().getBoolean("head_dispalycol")) {
            // With the option unchecked, a row is dropped only when demand, actual issue, returned
            // and feeding quantities are all zero; one non-zero value keeps it.
            results = results.where("demandqty<>0 OR actissueqty<>0 OR rejectedqty<>0 OR feedingqty<>0");
        }
        // 按单据状态过滤
        results = filterResult(results, filter);
        // 排序
        String sort = reportQueryParam.getSortInfo();
        // With no user sort the rows are grouped by order number and row, then by stock bill and
        // row; a user sort is passed as a single expression.
        if (StringUtils.isEmpty(sort)) {
            results = results.orderBy(new String[]{"billno", "billrow", "stockbill", "stockrow"});
        } else {
            results = results.orderBy(new String[]{sort});
        }
        return results;
    }

    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        List<AbstractReportColumn> columns2 = super.getColumns(columns);
        columns2.forEach(column -> setHideByField((ReportColumn) column));
        return columns2;
    }

    /**
     * 设置是否隐藏列
     */
    private void setHideByField(ReportColumn reportColumn) {
        // Hides a column when its field key is one of the keys listed in
        // RequestReportConsts.HIDE_FIELDS, and shows it otherwise.
        String fieldKey = reportColumn.getFieldKey();
        reportColumn.setHide(RequestReportConsts.HIDE_FIELDS.contains(fieldKey));
    }

    /**
     * 查询的字段
     */
    protected String getSelectFields() {
        // Order fields come through orderentryid and stock fields through stockentry. hide_
        // aliases carry raw references next to their display names; hide_auxproperty is what the
        // aux property join in query reads.
        StringBuilder sb = new StringBuilder();
        sb.append("org AS hide_org,");// 隐藏字段-生产组织
        sb.append("org.name AS orgname,");
        sb.append("orderentryid.id AS mftentryid,");// 隐藏字段-生产订单分录ID
        sb.append("orderentryid.headbillno AS billno,");// 生产订单编号
        sb.append("orderentryid.entryseq AS billrow,");// 生产订单分录行号
        sb.append("productline.name AS productlinename,");// 产线
        sb.append("orderentryid.producedept.name AS producedept,");// 生产部门
        sb.append("orderentryid.material AS hide_material,");// 隐藏字段-物料
        sb.append("orderentryid.material.masterid.number AS materialno,");// 物料编码
        sb.append("orderentryid.material.masterid.name AS materialname,");// 物料名称
        sb.append("orderentryid.material.masterid.modelnum AS materialmodel,");// 物料型号
        sb.append("orderentryid.unit AS hide_measureunitp,");// 隐藏字段-要货数量单位(EMM)
        sb.append("orderentryid.unit.name AS measureunitp,");//要货数量单位
        sb.append("orderentryid.baseunit AS hide_baseunitp,");// 隐藏字段-基本单位(EMM)
        sb.append("orderentryid.baseunit.name AS baseunitp,");// 基本单位
        sb.append("orderentryid.qty AS qty,");// 要货数量
        sb.append("orderentryid.baseqty AS baseqty,");// 基本数量
        sb.append("orderentryid.auxproperty AS hide_auxproperty,");// 隐藏字段-属性特征

        sb.append("transactiontypeid.transactiontype.name AS biztype,"); // 业务类型
        sb.append("transactiontypeid.name AS transactionname,"); // 物料出入库事务处理
        sb.append("billno AS stockbill,"); // 领料/退料/倒冲
        sb.append("stockentry.seq AS stockrow,"); // 领料/退料/倒冲分录号
        sb.append("stockentry.materielmasterid AS hide_module,"); // 隐藏字段-物料
        sb.append("stockentry.materielmasterid.number AS moduleno,"); // 物料编码
        sb.append("stockentry.materielmasterid.name AS modulename,"); // 物料名称
        sb.append("stockentry.materielmasterid.modelnum AS modulemodel,"); // 物料型号
        sb.append("unitid AS hide_measureunit,"); // 隐藏字段-生产数量单位(EMM)
        sb.append("unitid.name AS measureunit,"); // 生产数量单位
        sb.append("stockentry.materialunitid AS hide_baseunit,"); // 隐藏字段-基本单位(EMM)
        sb.append("stockentry.materialunitid.name AS baseunit,"); // 基本单位
        sb.append("stockentry.standqty AS standqty,"); // 标准用量
        sb.append("stockentry.demandqty AS demandqty,"); // 需求数量
        sb.append("stockentry.actissueqty AS actissueqty,"); // 实发数量
        sb.append("stockentry.feedingqty AS feedingqty,"); // 投料数量
        sb.append("stockentry.rejectedqty AS rejectedqty,"); // 已退料数量
        sb.append("stockentry.unissueqty AS unissueqty,"); // 未发数量
        sb.append("stockentry.sourcetype AS sourcetype,"); // 来源类型
        // Last item, so it has no trailing comma; a field added after it needs a comma here.
        sb.append("stockentry.iscannegative AS iscannegative"); // 允许负库存
        return sb.toString();
    }

    /**
     * 构建报表主查询条件，根据过滤条件构建主查询条件
     */
    protected List<QFilter> createHeadFilters(FilterInfo filter) {
        // Every builder appends zero or more conditions to one list, and the whole list goes to
        // the main query as an array; a builder that finds its filter field empty adds nothing.
        List<QFilter> qfList = new ArrayList<>(16);
        createOrgFilter(filter, qfList);
        createBizTypeFilter(filter, qfList);
        createTransactionFilter(filter, qfList);
        createStartTimeFilter(filter, qfList);
        createFinishTimeFilter(filter, qfList);
        createProductDeptFilter(filter, qfList);
        createBillNoFromFilter(filter, qfList);
        createBillNoToFilter(filter, qfList);
        createProductFromFilter(filter, qfList);
        createMaterialFromFilter(filter, qfList);
        createProductLineFilter(filter, qfList);
        createBizStatusFilter(filter, qfList);
        createPlanStatusFilter(filter, qfList);
        createTaskStatusFilter(filter, qfList);
        createPickStatusFilter(filter, qfList);
        return qfList;
    }

    /**
     * 构建辅助信息，主要是从另外的单据中获取
     */
    protected DataSet createOtherDataSet(Set<Long> entryIds) {
        // 取生产订单
        DataSet mftOrderDataSet = queryMftOrder(entryIds);
        // 取来源为计划订单的分录的计划订单编号
        Set<String> planOrderNo = new HashSet<>(16);
        // Reads a copy, because the order data set is joined below. Only entries sourced from
        // mrp_planorder with a non-empty source number are collected, and the set removes
        // duplicate plan numbers.
        mftOrderDataSet.copy().forEach(row -> {
            String sourceBillType = row.getString("treeentryentity.sourcebilltype");
            String sourceBillNumber = row.getString("treeentryentity.sourcebillnumber");
            if ("mrp_planorder".equals(sourceBillType) && StringUtils.isNotEmpty(sourceBillNumber)) {
                planOrderNo.add(sourceBillNumber);
            }
        });
        // 取计划订单的需求单据、需求单据行号
        DataSet planOrderDataSet = queryPlanOrder(planOrderNo);
        // JOIN到其他数据集
        DataSet result = mftOrderDataSet.leftJoin(planOrderDataSet)
                .on("treeentryentity.sourcebillnumber", "planbillno")
                .select(mftOrderDataSet.getRowMeta().getFieldNames(),planOrderDataSet.getRowMeta().getFieldNames())
                .finish();
        // 来源为计划订单时取计划订单的需求单据，否则取来源单据
        Algo algo = Algo.create(getClass().getName());
        // The per-entry source row: entryid is the production order entry id that query joins on,
        // and demandrow is text because it may come from either demandseq or sourceentryseq.
        DataSetBuilder dataSetBuilder = algo.createDataSetBuilder(new RowMeta(new Field[]{
                new Field("entryid", DataType.LongType),
                new Field("demandbill", DataType.StringType),
                new Field("demandrow", DataType.StringType),
                new Field("planbillno", DataType.StringType)
        }));
        // Builds exactly one output row per production order entry read from prop_mftorder.
        result.forEach(row -> {
            Object[] values = new Object[4];
            values[0] = row.getLong("treeentryentity.id");
            // Example: an entry sourced from plan order P1 gets P1's demandbill and demandseq and
            // planbillno P1. If P1 was not found, the left join leaves those three null. Any other
            // source type gets its own source number and row, and planbillno stays null.
            if ("mrp_planorder".equals(row.getString("treeentryentity.sourcebilltype"))) {
                values[1] = row.getString("demandbill");
                values[2] = row.getString("demandseq");
                values[3] = row.getString("planbillno");
            } else {
                values[1] = row.getString("treeentryentity.sourcebillnumber");
                values[2] = row.getString("treeentryentity.sourceentryseq");
            }
            dataSetBuilder.append(values);
        });
        DataSet newDataSet = dataSetBuilder.build();
        // 关联取汇报入库的合格、不合格、报废辅助数量
        DataSet manuInBillDataSet = queryManuInBill(entryIds);
        // Adds the per-entry auxiliary quantity totals; entries without report-inbound bills keep
        // their row with null totals.
        return newDataSet.leftJoin(manuInBillDataSet)
                .on("entryid", "billentry.manuentryid")
                .select(newDataSet.getRowMeta().getFieldNames(), manuInBillDataSet.getRowMeta().getFieldNames())
                .finish();
    }

    /**
     * 取生产订单，用来获取其他数据
     */
    protected DataSet queryMftOrder(Set<Long> entryIds) {
        // Only the source link fields are read here; the other order fields come from
        // createMftOrderOtherDataSet.
        String properties = "treeentryentity.id, treeentryentity.sourcebilltype, treeentryentity.sourcebillnumber, treeentryentity.sourceentryseq";
        QFilter qFilter = new QFilter("treeentryentity.id", "in", entryIds);
        return QueryServiceHelper.queryDataSet(thisClass + "queryMftOrder", "prop_mftorder", properties, qFilter.toArray(), null);
    }

    /**
     * 取计划订单的单据编号和需求编号
     */
    protected DataSet queryPlanOrder(Set<String> planOrderNo) {
        // The planbillno alias is the key createOtherDataSet joins on against
        // treeentryentity.sourcebillnumber.
        String properties = "billno AS planbillno, demandbill, demandseq";
        QFilter qFilter = new QFilter("billno", "in", planOrderNo);
        return QueryServiceHelper.queryDataSet(thisClass + "queryPlanOrder", "mrp_planorder", properties, qFilter.toArray(), null);
    }

    /**
     * 按生产订单分录汇总汇报入库的合格、不合格、报废辅助数量
     */
    protected DataSet queryManuInBill(Set<Long> entryIds) {
        // qtyunit2nd is the quantity summed into the auxiliary totals; qualitystatus picks which
        // total it goes to.
        String properties = "billentry.manuentryid, billentry.qualitystatus, billentry.qtyunit2nd";
        QFilter qFilter = new QFilter("billentry.manuentryid", "in", entryIds);
        DataSet manuInBillDataSet = QueryServiceHelper.queryDataSet(thisClass + "queryManuInBill", "im_mdc_mftmanuinbill",
                properties, new QFilter[]{qFilter}, null);
        // Each pass groups by entry and quality status, so every partial result has at most one
        // row per (entry, status) pair.
        String[] groupFields = new String[]{"billentry.manuentryid", "billentry.qualitystatus"};
        // 合格库存
        DataSet ass_quainwaqty = manuInBillDataSet.filter("billentry.qualitystatus = 'A'")
                .groupBy(groupFields).sum("billentry.qtyunit2nd", "ass_quainwaqty").finish();
        // 不合格库存
        DataSet ass_unquainwaqty = manuInBillDataSet.filter("billentry.qualitystatus = 'B'")
                .groupBy(groupFields).sum("billentry.qtyunit2nd", "ass_unquainwaqty").finish();
        // 报废库存
        DataSet ass_scrinwaqty = manuInBillDataSet.filter("billentry.qualitystatus = 'D'")
                .groupBy(groupFields).sum("billentry.qtyunit2nd", "ass_scrinwaqty").finish();
        // 按分录和质量状态分组
        DataSet groupManuInBillDataSet = manuInBillDataSet.groupBy(groupFields).finish();
        // Starts from every (entry, status) pair present. A pair whose status is not one of the
        // three filtered ones stays as a row with all three totals null.
        DataSet resultDataSet = groupManuInBillDataSet.leftJoin(ass_quainwaqty)
                .on("billentry.manuentryid", "billentry.manuentryid")
                .on("billentry.qualitystatus", "billentry.qualitystatus")
                .select(groupManuInBillDataSet.getRowMeta().getFieldNames(), new String[]{"ass_quainwaqty"})
                .finish();
        // Each join adds one column. Because the key includes the status, only the column for the
        // row's own status can be filled; the other two stay null.
        resultDataSet = resultDataSet.leftJoin(ass_unquainwaqty)
                .on("billentry.manuentryid", "billentry.manuentryid")
                .on("billentry.qualitystatus", "billentry.qualitystatus")
                .select(resultDataSet.getRowMeta().getFieldNames(), new String[]{"ass_unquainwaqty"})
                .finish();
        resultDataSet = resultDataSet.leftJoin(ass_scrinwaqty)
                .on("billentry.manuentryid", "billentry.manuentryid")
                .on("billentry.qualitystatus", "billentry.qualitystatus")
                .select(resultDataSet.getRowMeta().getFieldNames(), new String[]{"ass_scrinwaqty"})
                .finish();
        // Folds the status rows into one row per entry. Example: entry 1001 with status A rows of
        // 5 and 3 and a status D row of 2 gives ass_quainwaqty 8 and ass_scrinwaqty 2.
        resultDataSet = resultDataSet.groupBy(new String[]{"billentry.manuentryid"})
                .sum("ass_quainwaqty", "ass_quainwaqty")
                .sum("ass_unquainwaqty", "ass_unquainwaqty")
                .sum("ass_scrinwaqty", "ass_scrinwaqty")
                .finish();
        return resultDataSet;
    }

    /**
     * 关联取生产订单其他数据
     */
    protected DataSet createMftOrderOtherDataSet(Set<Long> entryIds) {
        /*
        hide_assistunitp	辅助单位(EMM)(隐藏)
        assistunitp	辅助单位
        assistqty	辅助数量
        quainwaqty	合格库存
        unquainwaqty	不合格库存
        scrinwaqty	报废库存
         */
        String properties = "treeentryentity.id, billstatus, remark, treeentryentity.auxptyunit AS hide_assistunitp, treeentryentity.auxptyunit.name AS assistunitp, treeentryentity.auxptyqty AS assistqty, treeentryentity.quainwaqty AS quainwaqty, treeentryentity.unquainwaqty AS unquainwaqty, treeentryentity.scrinwaqty AS scrinwaqty";
        // Matches the same entry ids as the main query, so each order entry gives at most one row
        // for the join on treeentryentity.id.
        QFilter qFilter = new QFilter("treeentryentity.id", "in", entryIds);
        return QueryServiceHelper.queryDataSet(thisClass + "createMftOrderOtherDataSet", "prop_mftorder", properties, new QFilter[]{qFilter}, null);
    }

    /**
     * 过滤单据状态
     */
    protected DataSet filterResult(DataSet resultDataSet, FilterInfo filter) {
        // 页面输入的过滤条件
        String billStatus = filter.getString("head_billstatus");
        // Drops the first and last character of the filter value, then splits on commas. For
        // example ",A,C," becomes A and C. The value must be non-null and at least two characters
        // long.
        String[] statusArr = billStatus.substring(1, billStatus.length() - 1).split(",");
        StringBuilder filterExp = new StringBuilder("billstatus in (");
        for (String str : statusArr) {
            filterExp.append('\'').append(toStatusLiteral(str)).append('\'').append(',');
        }
        // Removes the trailing comma and closes the list, giving billstatus in ('A','C') for the
        // example above.
        String exp = filterExp.substring(0, filterExp.length() - 1) + ")";
        return resultDataSet.filter(exp);
    }

    /**
     * 单据状态值只作为字符串常量使用，去掉引号和转义符
     */
    private static String toStatusLiteral(String status) {
        // Backslashes and single quotes are removed so that each value cannot end the quoted
        // literal it is placed in within the filter expression.
        return status.replace("\\", "").replace("'", "");
    }

    /**
     * 生产组织过滤条件
     */
    private void createOrgFilter(FilterInfo filter, List<QFilter> qfList) {
        // Filters on the primary key of the selected organization; no selection means every
        // organization.
        DynamicObject prodOrg = filter.getDynamicObject("head_org");
        if (prodOrg != null) {
            qfList.add(new QFilter("org", "=", prodOrg.getPkValue()));
        }
    }

    /**
     * 单据业务类型过滤条件
     */
    private void createBizTypeFilter(FilterInfo filter, List<QFilter> qfList) {
        // Only a null collection skips this filter; a collection, even an empty one, adds an "in"
        // condition over its primary keys.
        DynamicObjectCollection bizType = filter.getDynamicObjectCollection("head_biztype");
        if (bizType != null) {
            Set<Object> idSet = new HashSet<>(bizType.size());
            for (DynamicObject obj : bizType) {
                idSet.add(obj.getPkValue());
            }
            qfList.add(new QFilter("transactiontypeid.transactiontype", "in", idSet));
        }
    }

    /**
     * 物料出入库事务处理过滤条件
     */
    private void createTransactionFilter(FilterInfo filter, List<QFilter> qfList) {
        // Same rule as the business type filter, but on the transaction type reference itself
        // rather than its parent type.
        DynamicObjectCollection transactionTypeId = filter.getDynamicObjectCollection("head_transact");
        if (transactionTypeId != null) {
            Set<Object> idSet = new HashSet<>(transactionTypeId.size());
            for (DynamicObject obj : transactionTypeId) {
                idSet.add(obj.getPkValue());
            }
            qfList.add(new QFilter("transactiontypeid", "in", idSet));
        }
    }

    /**
     * 计划开始时间范围过滤条件
     */
    private void createStartTimeFilter(FilterInfo filter, List<QFilter> qfList) {
        // Each bound is applied on its own, so a begin date alone gives an open-ended range.
        // ReportUtils adjusts the dates before they are compared.
        Date beginDate = filter.getDate("pbtbegin");
        Date endDate = filter.getDate("pbtend");
        if (beginDate != null) {
            qfList.add(new QFilter("orderentryid.planbegintime", ">=", ReportUtils.getBeginTime(beginDate)));
        }
        if (endDate != null) {
            qfList.add(new QFilter("orderentryid.planbegintime", "<=", ReportUtils.getEndTime(endDate)));
        }
    }

    /**
     * 计划结束时间范围过滤条件
     */
    private void createFinishTimeFilter(FilterInfo filter, List<QFilter> qfList) {
        // Same open-ended range rule as the start-time filter, applied to the planned end time.
        Date beginDate = filter.getDate("petbegin");
        Date endDate = filter.getDate("petend");
        if (beginDate != null) {
            qfList.add(new QFilter("orderentryid.planendtime", ">=", ReportUtils.getBeginTime(beginDate)));
        }
        if (endDate != null) {
            qfList.add(new QFilter("orderentryid.planendtime", "<=", ReportUtils.getEndTime(endDate)));
        }
    }

    /**
     * 生产部门过滤条件
     */
    private void createProductDeptFilter(FilterInfo filter, List<QFilter> qfList) {
        // Matches the production department on the order entry by primary key.
        DynamicObject produceDept = filter.getDynamicObject("head_producedept");
        if (produceDept != null) {
            qfList.add(new QFilter("orderentryid.producedept", "=", produceDept.getPkValue()));
        }
    }

    /**
     * 生产订单编号范围开始过滤条件
     */
    private void createBillNoFromFilter(FilterInfo filter, List<QFilter> qfList) {
        // 页面输入的过滤条件
        String billNos = filter.getString("head_orderfrom");
        // 切割字符串
        String[] splitBillNo = billNos.split(";");
        // 如果billNos为空
        if ((splitBillNo.length == 0) || ("".equals(splitBillNo[0]))) {
            // Splitting an empty string yields one empty element, which is why the first element
            // is also checked.
            return;
        }
        // A single number is a lower bound, while several numbers separated by ";" are matched
        // exactly. Either way the head_orderto upper bound is added separately. For example
        // "MO1;MO3" with head_orderto "MO2" keeps only MO1.
        if (splitBillNo.length == 1) {
            // 只有一个单据编号时作为开始编号
            String billNo = splitBillNo[0];
            // 编制过滤条件
            qfList.add(new QFilter("orderentryid.headbillno", ">=", billNo));
        } else {
            Set<String> billnoSet = new HashSet<>(splitBillNo.length);
            billnoSet.addAll(Arrays.asList(splitBillNo));
            qfList.add(new QFilter("orderentryid.headbillno", "in", billnoSet));
        }
    }

    /**
     * 生产订单编号范围结束过滤条件
     */
    private void createBillNoToFilter(FilterInfo filter, List<QFilter> qfList) {
        // 页面输入的过滤条件
        String billNo = filter.getString("head_orderto");
        // An inclusive upper bound on the order number, compared as a string.
        if (StringUtils.isNotEmpty(billNo)) {
            qfList.add(new QFilter("orderentryid.headbillno", "<=", billNo));
        }
    }

    /**
     * 成品编码范围过滤条件
     */
    private void createProductFromFilter(FilterInfo filter, List<QFilter> qfList) {
        // 页面输入的开始过滤条件
        DynamicObjectCollection head_productfrom = filter.getDynamicObjectCollection("head_productfrom");
        // 页面输入的结束过滤条件
        DynamicObject head_productto = filter.getDynamicObject("head_productto");
        // ReportMaterialFilterUtils turns the start collection and end object into one condition
        // on the product number; a null result means no condition.
        QFilter bfilter = ReportMaterialFilterUtils.getDynamicObjectFromToFilter(head_productfrom, head_productto, "orderentryid.material.masterid.number", "2");
        if (bfilter != null) {
            qfList.add(bfilter);
        }
    }

    /**
     * 成品编码范围结束过滤条件（暂未使用）
     */
    private void createProductToFilter(FilterInfo filter, List<QFilter> qfList) {
        // 页面输入的结束过滤条件
        DynamicObject product = filter.getDynamicObject("head_productto");
        // Compares the material master id rather than its number, with an inclusive upper bound.
        if (product != null) {
            qfList.add(new QFilter("orderentryid.material.masterid.id", "<=", product.getLong("id")));
        }
    }

    /**
     * 物料编码范围过滤条件
     */
    private void createMaterialFromFilter(FilterInfo filter, List<QFilter> qfList) {
        // 页面输入的开始过滤条件
        DynamicObjectCollection head_materialfrom = filter.getDynamicObjectCollection("head_materialfrom");
        // 页面输入的结束过滤条件
        DynamicObject head_materialto = filter.getDynamicObject("head_materialto");
        // Same helper as the product filter, applied to the stock entry material number instead of
        // the order product.
        QFilter bfilter = ReportMaterialFilterUtils.getDynamicObjectFromToFilter(head_materialfrom, head_materialto, "stockentry.materielmasterid.number", "2");
        if (bfilter != null) {
            qfList.add(bfilter);
        }
    }

    /**
     * 物料编码范围结束过滤条件（暂未使用）
     */
    private void createMaterialToFilter(FilterInfo filter, List<QFilter> qfList) {
        // 页面输入的结束过滤条件
        DynamicObject material = filter.getDynamicObject("head_materialto");
        // Inclusive upper bound on the stock entry material master id.
        if (material != null) {
            qfList.add(new QFilter("stockentry.materielmasterid.id", "<=", material.getLong("id")));
        }
    }

    /**
     * 产线过滤条件
     */
    private void createProductLineFilter(FilterInfo filter, List<QFilter> qfList) {
        // Only a null collection skips this filter; otherwise the production line must be one of
        // the selected primary keys.
        DynamicObjectCollection productLine = filter.getDynamicObjectCollection("head_productline");
        if (productLine != null) {
            Set<Object> idSet = new HashSet<>(productLine.size());
            for (DynamicObject obj : productLine) {
                idSet.add(obj.getPkValue());
            }
            qfList.add(new QFilter("productline", "in", idSet));
        }
    }

    /**
     * 业务状态过滤条件
     */
    private void createBizStatusFilter(FilterInfo filter, List<QFilter> qfList) {
        String bizStatus = filter.getString("head_bizstatus");
        // Uses the same bracket-stripping and comma split as filterResult; the values are passed
        // to QFilter as an array rather than quoted into an expression.
        String[] status = bizStatus.substring(1, bizStatus.length() - 1).split(",");
        qfList.add(new QFilter("orderentryid.bizstatus", "in", status));
    }

    /**
     * 计划状态过滤条件
     */
    private void createPlanStatusFilter(FilterInfo filter, List<QFilter> qfList) {
        String planStatus = filter.getString("head_planstatus");
        // Same format and parsing as the business status filter, applied to the plan status.
        String[] status = planStatus.substring(1, planStatus.length() - 1).split(",");
        qfList.add(new QFilter("orderentryid.planstatus", "in", status));
    }

    /**
     * 工序汇报状态过滤条件
     */
    private void createTaskStatusFilter(FilterInfo filter, List<QFilter> qfList) {
        String taskStatus = filter.getString("head_taskstatus");
        // Same parsing, applied to the operation report status of the order entry.
        String[] status = taskStatus.substring(1, taskStatus.length() - 1).split(",");
        qfList.add(new QFilter("orderentryid.taskstatus", "in", status));
    }

    /**
     * 领料状态过滤条件
     */
    private void createPickStatusFilter(FilterInfo filter, List<QFilter> qfList) {
        String pickStatus = filter.getString("head_pickstatus");
        // Same parsing, applied to the picking status; like the three before it, this condition is
        // always added.
        String[] status = pickStatus.substring(1, pickStatus.length() - 1).split(",");
        qfList.add(new QFilter("orderentryid.pickstatus", "in", status));
    }

}
