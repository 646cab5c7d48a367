/*
 * Builds the data set for a work-in-process report over prop_mftstock rows. query gets its
 * conditions from createHeadFilters, which reads the report filter panel, and then adds two fixed
 * conditions. It loads the columns listed by getSelectFields, groups on GROUP_FIELDS and sums the
 * quantity columns. After grouping it turns the row number into text, joins auxiliary properties
 * into text, derives sendingqty and keeps only groups with a positive summed wipqty before
 * sorting. The aliases in getSelectFields must stay in step with GROUP_FIELDS and with the names
 * in the sum chain.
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
import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

public class PropOrderProdWIPRptListPlugin extends AbstractReportListDataPlugin {

    /**
     * Prefix of the algorithm key handed to queryDataSet, giving the class name followed by " :
     * query".
     */
    private final String thisClass = this.getClass().getName() + " : ";

    /**
     * Every non-quantity alias from getSelectFields, including the hide_ id columns, with
     * hide_auxproperty feeding joinAuxProperty. After groupBy only these columns and the summed
     * quantities remain, so a newly selected column must be added here or to the sum chain to
     * reach the report.
     */
    private static final String[] GROUP_FIELDS = {"orgname", "billno", "billrow", "productlinename", "materialno",
        "materialname", "materialmodel", "biztype", "transactionname", "planbegintime", "planendtime", "moduleno",
        "modulename", "modulemodel", "measureunit", "baseunit", "oprno", "workprocedure", "operationdesc",
        "hide_org", "hide_material", "hide_module", "hide_measureunit", "hide_baseunit", "hide_auxproperty"};

    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object extra) throws Throwable {

        FilterInfo filter = reportQueryParam.getFilter();

        String selectedProperty = getSelectFields();

        // 构建过滤条件
        List<QFilter> qFilterList = this.createHeadFilters(filter);
        // Fixed condition: only order entries whose product type is C take part, whatever the
        // filter panel holds.
        qFilterList.add(new QFilter("orderentryid.producttype", "=", "C"));
        // Stock rows whose own wipqty is zero are left out before grouping; negative values still
        // enter the sums.
        qFilterList.add(new QFilter("stockentry.wipqty", "!=", 0));

        // 查询数据集
        DataSet results = QueryServiceHelper.queryDataSet(thisClass + "query", "prop_mftstock", selectedProperty,
            qFilterList.toArray(new QFilter[0]), null);
        // Rows that share all GROUP_FIELDS values collapse into one, and the nine quantity columns
        // are summed. For example, two stock lines for the same order row, component and operation
        // with wipqty 3 and 4 give one row with 7.
        results = results.groupBy(GROUP_FIELDS).sum("standqty").sum("demandqty").sum("actissueqty")
            .sum("unissueqty").sum("allotqty").sum("useqty").sum("wipqty")
            .sum("feedingqty").sum("rejectedqty").finish();
        // 行号数字转字符
        results = ReportUtils.fieldTypeIntToString(results, new String[] {"billrow"});
        // 辅助属性转换为文本
        results = ReportUtils.joinAuxProperty(results, "hide_auxproperty", "auxproperty");
        // sendingqty = actissueqty + feedingqty - rejectedqty
        results = results.addField("actissueqty + feedingqty - rejectedqty", "sendingqty");
        // The check runs on the summed value, so a group whose entries are 5 and -5 totals 0 and
        // is dropped, even though each input row passed the != 0 condition.
        results = results.select(results.getRowMeta().getFieldNames()).where("wipqty > 0");

        // 排序
        String sort = reportQueryParam.getSortInfo();
        // With no sort requested the report orders by bill number, then row, then component
        // number; otherwise the sort info string is passed as the only orderBy expression.
        if (StringUtils.isEmpty(sort)) {
            results = results.orderBy(new String[] {"billno", "billrow", "materialno"});
        } else {
            results = results.orderBy(new String[] {sort});
        }

        return results;
    }

    /**
     * Produces one comma-separated select list in which every entry is aliased. The last entry has
     * no trailing comma, so adding a field after it means adding the separator to the line before.
     * hide_ aliases carry ids; the others carry display values or quantities.
     */
    protected String getSelectFields() {
        StringBuilder sb = new StringBuilder();
        sb.append("org AS hide_org").append(",");
        sb.append("org.name AS orgname").append(",");
        sb.append("orderentryid.headbillno AS billno").append(",");
        sb.append("orderentryid.entryseq AS billrow").append(",");
        sb.append("productline.name AS productlinename").append(",");
        sb.append("orderentryid.material AS hide_material").append(",");
        sb.append("orderentryid.material.masterid.number AS materialno").append(",");
        sb.append("orderentryid.material.masterid.name AS materialname").append(",");
        sb.append("orderentryid.material.masterid.modelnum AS materialmodel").append(",");
        sb.append("transactiontypeid.transactiontype.name AS biztype").append(",");
        sb.append("transactiontypeid.name AS transactionname").append(",");
        sb.append("orderentryid.planbegintime AS planbegintime").append(",");
        sb.append("orderentryid.planendtime AS planendtime").append(",");
        sb.append("stockentry.materielmasterid AS hide_module").append(",");
        sb.append("stockentry.materielmasterid.number AS moduleno").append(",");
        sb.append("stockentry.materielmasterid.name AS modulename").append(",");
        sb.append("stockentry.materielmasterid.modelnum AS modulemodel").append(",");
        sb.append("unitid AS hide_measureunit").append(",");
        sb.append("unitid.name AS measureunit").append(",");
        sb.append("stockentry.materialunitid AS hide_baseunit").append(",");
        sb.append("stockentry.materialunitid.name AS baseunit").append(",");
        sb.append("stockentry.childauxpropertyid AS hide_auxproperty").append(",");
        // The aliases from here down to rejectedqty are the quantities that query sums; the three
        // after them are grouping columns.
        sb.append("stockentry.standqty AS standqty").append(",");
        sb.append("stockentry.demandqty AS demandqty").append(",");
        sb.append("stockentry.actissueqty AS actissueqty").append(",");
        sb.append("stockentry.unissueqty AS unissueqty").append(",");
        sb.append("stockentry.allotqty AS allotqty").append(",");
        sb.append("stockentry.useqty AS useqty").append(",");
        sb.append("stockentry.wipqty AS wipqty").append(",");
        sb.append("stockentry.feedingqty AS feedingqty").append(",");
        sb.append("stockentry.rejectedqty AS rejectedqty").append(",");
        sb.append("stockentry.oprno AS oprno").append(",");
        sb.append("stockentry.workprocedureid.number AS workprocedure").append(",");
        sb.append("stockentry.operationdesc AS operationdesc");
        return sb.toString();
    }

    /**
     * 生成单据头查询条件
     * 
     * @param filter
     * @return
     */
    protected List<QFilter> createHeadFilters(FilterInfo filter) {
        // Each helper appends zero or more conditions to this shared list. The call order only
        // changes list order, because query passes every entry together to queryDataSet and all of
        // them must hold.
        List<QFilter> qfList = new ArrayList<>(16);
        // 生产组织
        this.createOrgFilter(filter, qfList);
        // 业务类型
        this.createBizTypeFilter(filter, qfList);
        // 生产事务类型
        this.createTransactionFilter(filter, qfList);
        // 创建日期
        this.createCrTimeFilter(filter, qfList);
        // 计划开工日期
        this.createStartTimeFilter(filter, qfList);
        // 计划完工日期
        this.createFinishTimeFilter(filter, qfList);
        // 单据编号从
        this.createBillNoFromFilter(filter, qfList);
        // 单据编号到
        this.createBillNoToFilter(filter, qfList);
        // 产品编码从
        this.createProductFromFilter(filter, qfList);
        // 物料编码从
        this.createMaterialFromFilter(filter, qfList);
        // 产品线
        this.createProductLineFilter(filter, qfList);
        // 业务状态
        this.createBizStatusFilter(filter, qfList);
        // 计划状态
        this.createPlanStatusFilter(filter, qfList);
        // 任务状态
        this.createTaskStatusFilter(filter, qfList);
        // 领料状态
        this.createPickStatusFilter(filter, qfList);
        // The four status helpers add a condition unconditionally, so the returned list is never
        // empty.
        return qfList;
    }

    /**
     * 生产组织
     * 
     * @param filter
     * @param qfList
     */
    private void createOrgFilter(FilterInfo filter, List<QFilter> qfList) {
        DynamicObject prodOrg = filter.getDynamicObject("head_org");
        if (prodOrg != null) {
            // Matches the primary key of the chosen organisation; with no organisation chosen, no
            // condition is added.
            qfList.add(new QFilter("org", "=", prodOrg.getPkValue()));
        }
    }

    /**
     * 业务类型
     * 
     * @param filter
     * @param qfList
     */
    private void createBizTypeFilter(FilterInfo filter, List<QFilter> qfList) {
        DynamicObjectCollection bizType = filter.getDynamicObjectCollection("head_biztype");
        // Only a null collection skips the filter. A non-null one adds an in condition on the
        // transaction type's parent type, built from the selected primary keys.
        if (bizType != null) {
            Set<Object> idSet = new HashSet<>(bizType.size());
            for (DynamicObject obj : bizType) {
                idSet.add(obj.getPkValue());
            }
            qfList.add(new QFilter("transactiontypeid.transactiontype", "in", idSet));
        }
    }

    /**
     * 生产事务类型
     * 
     * @param filter
     * @param qfList
     */
    private void createTransactionFilter(FilterInfo filter, List<QFilter> qfList) {
        DynamicObjectCollection transactionTypeId = filter.getDynamicObjectCollection("head_transact");
        if (transactionTypeId != null) {
            Set<Object> idSet = new HashSet<>(transactionTypeId.size());
            for (DynamicObject obj : transactionTypeId) {
                idSet.add(obj.getPkValue());
            }
            // Same pattern as the business-type filter, but it matches the transaction type
            // itself.
            qfList.add(new QFilter("transactiontypeid", "in", idSet));
        }
    }

    /**
     * 创建日期
     * 
     * @param filter
     * @param qfList
     */
    private void createCrTimeFilter(FilterInfo filter, List<QFilter> qfList) {
        Date beginDate = filter.getDate("bctbegin");
        Date endDate = filter.getDate("bctend");
        // Each bound is optional and independent, and both ends are inclusive. The begin date goes
        // through ReportUtils.getBeginTime and the end date through getEndTime before the
        // comparison.
        if (beginDate != null) {
            qfList.add(new QFilter("createtime", ">=", ReportUtils.getBeginTime(beginDate)));
        }
        if (endDate != null) {
            qfList.add(new QFilter("createtime", "<=", ReportUtils.getEndTime(endDate)));
        }
    }

    /**
     * 计划开工日期
     * 
     * @param filter
     * @param qfList
     */
    private void createStartTimeFilter(FilterInfo filter, List<QFilter> qfList) {
        Date beginDate = filter.getDate("pbtbegin");
        Date endDate = filter.getDate("pbtend");
        if (beginDate != null) {
            // The same optional inclusive bounds, applied to the order entry's planned start time.
            qfList.add(new QFilter("orderentryid.planbegintime", ">=", ReportUtils.getBeginTime(beginDate)));
        }
        if (endDate != null) {
            qfList.add(new QFilter("orderentryid.planbegintime", "<=", ReportUtils.getEndTime(endDate)));
        }
    }

    /**
     * 计划完工日期
     * 
     * @param filter
     * @param qfList
     */
    private void createFinishTimeFilter(FilterInfo filter, List<QFilter> qfList) {
        Date beginDate = filter.getDate("petbegin");
        Date endDate = filter.getDate("petend");
        if (beginDate != null) {
            // The same optional inclusive bounds, applied to the planned finish time.
            qfList.add(new QFilter("orderentryid.planendtime", ">=", ReportUtils.getBeginTime(beginDate)));
        }
        if (endDate != null) {
            qfList.add(new QFilter("orderentryid.planendtime", "<=", ReportUtils.getEndTime(endDate)));
        }
    }

    /**
     * 单据编号从
     * 
     * @param filter
     * @param qfList
     */
    private void createBillNoFromFilter(FilterInfo filter, List<QFilter> qfList) {
        String billNos = filter.getString("head_orderfrom");
        // Empty text means no bill-number condition at all.
        if (StringUtils.isEmpty(billNos)) {
            return;
        }
        // The field holds one bill number, or several joined with semicolons by the form plugin's
        // closedCallBack.
        String[] splitBillNo = billNos.split(";");// 单据编号多选
        // split drops trailing empty pieces, so ";" gives no pieces and ";A" gives an empty first
        // piece; both cases end here without a condition.
        if (splitBillNo.length == 0 || "".equals(splitBillNo[0])) {
            return;
        }
        // A single number becomes the lower end of a range that createBillNoToFilter may close, so
        // "MO001" keeps bills from MO001 upward. Several numbers, as in "MO001;MO005", become an
        // exact in set instead.
        if (splitBillNo.length == 1) {
            String billNo = splitBillNo[0];
            qfList.add(new QFilter("orderentryid.headbillno", ">=", billNo));
        } else {
            Set<String> billnoSet = new HashSet<>(splitBillNo.length);
            billnoSet.addAll(Arrays.asList(splitBillNo));
            qfList.add(new QFilter("orderentryid.headbillno", "in", billnoSet));
        }
    }

    /**
     * 单据编号到
     * 
     * @param filter
     * @param qfList
     */
    private void createBillNoToFilter(FilterInfo filter, List<QFilter> qfList) {
        String billNo = filter.getString("head_orderto");
        if (StringUtils.isNotEmpty(billNo)) {
            // Inclusive upper bound on the bill number, added whenever the field is set, even
            // alongside an in set from the from field.
            qfList.add(new QFilter("orderentryid.headbillno", "<=", billNo));
        }
    }

    /**
     * 产品编码从
     * 
     * @param filter
     * @param qfList
     */
    private void createProductFromFilter(FilterInfo filter, List<QFilter> qfList) {
        DynamicObjectCollection head_productfrom = filter.getDynamicObjectCollection("head_productfrom");
        DynamicObject head_productto = filter.getDynamicObject("head_productto");
        // The multi-select from value and the single to value go to ReportMaterialFilterUtils
        // together with the product number path; a null result adds no condition.
        QFilter bfilter = ReportMaterialFilterUtils.getDynamicObjectFromToFilter(head_productfrom, head_productto,
            "orderentryid.material.masterid.number", "2");
        if (bfilter != null) {
            qfList.add(bfilter);
        }
    }

    /**
     * 产品编码到
     * 
     * @param filter
     * @param qfList
     */
    private void createProductToFilter(FilterInfo filter, List<QFilter> qfList) {
        DynamicObject product = filter.getDynamicObject("head_productto");
        if (product != null) {
            qfList.add(new QFilter("orderentryid.material.masterid.id", "<=", product.getLong("id")));
        }
    }

    /**
     * 物料编码从
     * 
     * @param filter
     * @param qfList
     */
    private void createMaterialFromFilter(FilterInfo filter, List<QFilter> qfList) {
        // These read the material fields and filter the stock entry's material, not the order's
        // product.
        DynamicObjectCollection head_materialfrom = filter.getDynamicObjectCollection("head_materialfrom");
        DynamicObject head_materialto = filter.getDynamicObject("head_materialto");
        // Built the same way as the product filter, and a null result likewise adds nothing.
        QFilter bfilter = ReportMaterialFilterUtils.getDynamicObjectFromToFilter(head_materialfrom, head_materialto,
            "stockentry.materielmasterid.number", "2");
        if (bfilter != null) {
            qfList.add(bfilter);
        }
    }

    /**
     * 物料编码到
     * 
     * @param filter
     * @param qfList
     */
    private void createMaterialToFilter(FilterInfo filter, List<QFilter> qfList) {
        DynamicObject material = filter.getDynamicObject("head_materialto");
        if (material != null) {
            qfList.add(new QFilter("stockentry.materielmasterid.id", "<=", material.getLong("id")));
        }
    }

    /**
     * 产品线
     * 
     * @param filter
     * @param qfList
     */
    private void createProductLineFilter(FilterInfo filter, List<QFilter> qfList) {
        DynamicObjectCollection productLine = filter.getDynamicObjectCollection("head_productline");
        // As with the other collection filters, only null skips this one; the in condition uses
        // the primary keys of the selected product lines.
        if (productLine != null) {
            Set<Object> idSet = new HashSet<>(productLine.size());
            for (DynamicObject obj : productLine) {
                idSet.add(obj.getPkValue());
            }
            qfList.add(new QFilter("productline", "in", idSet));
        }
    }

    /**
     * 业务状态
     * 
     * @param filter
     * @param qfList
     */
    private void createBizStatusFilter(FilterInfo filter, List<QFilter> qfList) {
        String bizStatus = filter.getString("head_bizstatus");
        // The value loses one character at each end and the rest is split on commas, so ",A,B,"
        // yields A and B for the in condition. The form plugin's verifyQuery refuses to run a
        // query while this field is null.
        String[] status = bizStatus.substring(1, bizStatus.length() - 1).split(",");
        qfList.add(new QFilter("orderentryid.bizstatus", "in", status));
    }

    /**
     * 计划状态
     * 
     * @param filter
     * @param qfList
     */
    private void createPlanStatusFilter(FilterInfo filter, List<QFilter> qfList) {
        String planStatus = filter.getString("head_planstatus");
        // Parsed the same way as the business status and matched against the plan status.
        String[] status = planStatus.substring(1, planStatus.length() - 1).split(",");
        qfList.add(new QFilter("orderentryid.planstatus", "in", status));
    }

    /**
     * 任务状态
     * 
     * @param filter
     * @param qfList
     */
    private void createTaskStatusFilter(FilterInfo filter, List<QFilter> qfList) {
        String taskStatus = filter.getString("head_taskstatus");
        // Parsed the same way as the business status and matched against the task status.
        String[] status = taskStatus.substring(1, taskStatus.length() - 1).split(",");
        qfList.add(new QFilter("orderentryid.taskstatus", "in", status));
    }

    /**
     * 领料状态
     * 
     * @param filter
     * @param qfList
     */
    private void createPickStatusFilter(FilterInfo filter, List<QFilter> qfList) {
        String pickStatus = filter.getString("head_pickstatus");
        // Parsed the same way as the business status and matched against the picking status.
        String[] status = pickStatus.substring(1, pickStatus.length() - 1).split(",");
        qfList.add(new QFilter("orderentryid.pickstatus", "in", status));
    }
}
