/*
 * Builds a grouped report of material-issue rows from the bill entity named by the custom
 * parameter "order". It sums quantity columns per chosen grouping and derives a picking ratio.
 * query first turns the filter panel into QFilters via appendFilter, then resolves the grouptype
 * codes to select paths, selects group and quantity fields, groups and sums them in
 * getGroupDataSet, and finally projects, filters by ratio and sorts in getDataSet. getColumns
 * separately hides every report column whose key is not implied by the same codes, so the parallel
 * A to F maps for select paths and column keys must be kept in step. When the entity is
 * om_mftorder, a purchase-audit quantity is also selected, compared, summed and shown.
 */
package kd.bd.mpdm.report.tpl;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.mftreport.ReportMaterialFilterUtils;
import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 *@Description 领料执行分组情况查询插件
 *
 */
public class ReqOutGroupRptQuery extends AbstractReportListDataPlugin {
    //业务类型
    private final List<String> group_A = new ArrayList<String>() {
        private static final long serialVersionUID = 1L;
        {
            // Each entry is an ORM property path followed by its alias. Later code takes the text
            // from the first "e_" onward as the alias, so the path part of an entry must not
            // itself contain "e_".
            add("transactiontype.transactiontype e_biztype");
        }
    };
    //业务子类型
    private final List<String> group_B = new ArrayList<String>() {
        private static final long serialVersionUID = 1L;
        {
            // Codes A and B both supply e_biztype; the LinkedHashSet in getGroupFields keeps a
            // single copy when both are chosen.
            add("transactiontype.transactiontype e_biztype");
            add("transactiontype e_transactproduct");
        }
    };
    //供应商
    private final List<String> group_C = new ArrayList<String>() {
        private static final long serialVersionUID = 1L;
        {
            add("treeentryentity.supplier e_supplier");
        }
    };
    //生产部门
    private final List<String> group_D = new ArrayList<String>() {
        private static final long serialVersionUID = 1L;
        {
            add("treeentryentity.producedept e_producedept");
        }
    };
    //物料
    private final List<String> group_E = new ArrayList<String>() {
        private static final long serialVersionUID = 1L;
        {
            // getGroupFields appends group E whatever codes are selected, so every result row is
            // at least split by material, auxiliary property, units, project, WBS, track number
            // and batch number.
            add("treeentryentity.material e_material");
            add("treeentryentity.auxproperty e_auxproperty");
            add("treeentryentity.unit e_unit");
            add("treeentryentity.baseunit e_baseunit");
            add("treeentryentity.bdproject e_bdproject");
            add("treeentryentity.wbs e_wbs");
            add("treeentryentity.tracknumber e_tracknumber");
            add("treeentryentity.batchno e_batchno");
        }
    };
    //生产退料单
    private final List<String> group_F = new ArrayList<String>() {
        private static final long serialVersionUID = 1L;
        {
            // Most of these paths overlap with group E and are de-duplicated; billno and seq make
            // each bill row a group of its own.
            add("transactiontype.transactiontype e_biztype");
            add("transactiontype e_transactproduct");
            add("org e_org");
            add("treeentryentity.producedept e_producedept");
            add("treeentryentity.material e_material");
            add("treeentryentity.auxproperty e_auxproperty");
            add("treeentryentity.unit e_unit");
            add("billno e_order");
            add("treeentryentity.seq e_orderrow");
        }
    };
    //所有数量字段
    private final List<String> qtyFieldList = new ArrayList<String>() {
        private static final long serialVersionUID = 1L;
        {
            // These aliases are summed per group after grouping; any numeric field added here is
            // both selected and summed.
            add("treeentryentity.qty e_qty");
            add("treeentryentity.baseqty e_baseqty");
            add("treeentryentity.quainwaqty e_quainwaqty");
            add("treeentryentity.unquainwaqty e_unquainwaqty");
            add("treeentryentity.scrinwaqty e_scrinwaqty");
            // The same qty path is selected a second time under the alias e_planqty, which
            // getDataSet uses as the divisor of e_ratio.
            add("treeentryentity.qty e_planqty");
            add("treeentryentity.pickingpairs e_pickingpairs");
        }
    };
    //采购审核数量
    private static final String purauditqty = "treeentryentity.purauditqty e_purauditqty";
    /**
     * Maps each grouptype code to its select entries. getGroupFields looks codes up here, so a
     * code missing from this map yields null, and addAll then throws.
     */
    private final Map<String, List<String>> groupFieldsMap = new HashMap<String, List<String>>() {
        private static final long serialVersionUID = 1L;
        {
           put("A", group_A);
           put("B", group_B);
           put("C", group_C);
           put("D", group_D);
           put("E", group_E);
           put("F", group_F);
        }
    };
    
    /**
     * Steps run in a fixed order: getSelectFields may add the purchase-audit entry to
     * qtyFieldList, and getGroupDataSet relies on that to sum it. The custom "order" parameter is
     * both the queried entity and the om_mftorder switch, and it must be present for toString to
     * succeed.
     */
    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object object) throws Throwable {
        List<QFilter> qfList = appendFilter();
        // 查询字段
        Set<String> groupFieldsSet = getGroupFields();
        // 查询字段
        String sql = getSelectFields(groupFieldsSet);
        // getSelectFields prefixes every field with a comma, so substring(1) drops only the first
        // one; for example ",a x,b y" becomes "a x,b y".
        DataSet queryDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                reportQueryParam.getCustomParam().get("order").toString(), sql.substring(1), qfList.toArray(new QFilter[0]), null);

        //动态字段
        List<String> showFields = new ArrayList<String>(10);

        //分组并进行排序
        DataSet finish = getGroupDataSet(queryDataSet, groupFieldsSet, showFields);
        return getDataSet(finish, showFields);
    }

    /**
     * 封装返回DataSet
     * @param finish 分组后的DataSet
     * @param showFields 动态列
     * @return DataSet
     */
    private DataSet getDataSet(DataSet finish, List<String> showFields) {
        // 动态列字段
        StringBuilder select = new StringBuilder();
        // showFields holds the group aliases followed by the summed quantity aliases, so the
        // length check below passes whenever qtyFieldList is not empty.
        showFields.forEach(s -> select.append(',').append(s));
        String str = select.toString();
        if (str.length() > 1) {
            String substring = str.substring(1);
            // The ratio is computed on group sums, not on single rows; for example, summed
            // e_pickingpairs 30 and e_planqty 120 give 30/120*100 = 25. After this select, only
            // the listed aliases remain for the where and orderBy calls below.
            finish = finish.select(substring + ",e_pickingpairs/e_planqty*100 e_ratio");
        }
        if (getQueryParam().getFilter().getValue("ratio") != null) {
            // ratio and ratioto are inclusive bounds appended as text into the where expression,
            // and either one may be set alone.
            finish = finish.where("e_ratio >= " + getQueryParam().getFilter().getBigDecimal("ratio"));
        }
        if (getQueryParam().getFilter().getValue("ratioto") != null) {
            finish = finish.where("e_ratio <= " + getQueryParam().getFilter().getBigDecimal("ratioto"));
        }
        // 排序
        if (getQueryParam().getSortInfo() != null) {
            // getSortInfo is passed straight to orderBy as a single sort expression over the
            // selected aliases.
            finish = finish.orderBy(new String[]{getQueryParam().getSortInfo()});
        }
        return finish;
    }

    /**
     * 进行分组
     * @param queryDataSet 查询的DataSet
     * @param groupFieldsSet 分组字段
     * @param showFields 动态列Set,页面显示列
     * @return
     */
    private DataSet getGroupDataSet(DataSet queryDataSet, Set<String> groupFieldsSet, List<String> showFields) {
        // Insertion order is kept, so the grouping keys and showFields follow the order of
        // groupFieldsSet.
        Set<String> set = new LinkedHashSet<>(10);
        // 分组字段
        groupFieldsSet.forEach(s -> {
            // 截取出字段，并得到别名。toFields：e_material
            String substring = s.substring(s.indexOf("e_"), s.length());
            set.add(substring);
            // 动态列字段名
            showFields.add(substring);
        });
        // This where runs on ungrouped rows before groupBy. With purchase ticked, only rows whose
        // audited quantity differs from the base quantity are kept; otherwise only rows where they
        // are equal. Excluded rows never reach the sums.
        if ("om_mftorder".equals(getQueryParam().getCustomParam().get("order"))) {
            if (getQueryParam().getFilter().getBoolean("purchase")) {
                queryDataSet = queryDataSet.where("e_purauditqty != e_baseqty");
            } else {
                queryDataSet = queryDataSet.where("e_purauditqty == e_baseqty");
            }
        }
        //分组后的dataSet
        GroupbyDataSet groupBy = queryDataSet.groupBy(set.toArray(new String[0]));
        // 数量字段
        qtyFieldList.forEach(c -> {
            // 截取出字段，并得到别名。key：e_unquainwaqty
            String substring = c.substring(c.indexOf("e_"), c.length());
            // 分组后，进行求和
            groupBy.sum(substring);
            // 动态列集合
            showFields.add(substring);
        });
        return groupBy.finish();
    }

    /**
     * 获取查询的字段
     * @param groupFieldsSet
     * @return
     */
    private String getSelectFields(Set<String> groupFieldsSet) {
        // Group entries come first, then quantity entries; the set drops any entry that appears
        // verbatim in both.
        Set<String> allFieldsSet = new LinkedHashSet<>();
        allFieldsSet.addAll(groupFieldsSet);
        if ("om_mftorder".equals(getQueryParam().getCustomParam().get("order"))) {
            // This changes the instance field qtyFieldList itself, and getGroupDataSet reads the
            // same list afterwards, which is why query calls this method first.
            qtyFieldList.add(purauditqty);
        }
        allFieldsSet.addAll(qtyFieldList);
        StringBuilder sql = new StringBuilder();
        // Each field gets a leading comma, giving a string such as ",p1 e_a,p2 e_b" whose first
        // comma query removes.
        allFieldsSet.forEach((field) -> {
            sql.append(',').append(field);
        });
        return sql.toString();
    }
    
    /**
     * 获取分组字段
     * @return
     */
    private Set<String> getGroupFields() {
        // 分组字段
        String[] split = getQueryParam().getFilter().getString("grouptype")
            .substring(1, getQueryParam().getFilter().getString("grouptype").length() - 1).split(",");
        // grouptype carries a delimiter at each end, so the first and last characters are stripped
        // before splitting; for example ",A,C," gives the codes A and C.
        Set<String> groupFieldsSet = new LinkedHashSet<>();
        for (String s : split) {
            groupFieldsSet.addAll(groupFieldsMap.get(s));
        }
        // E is added last; with codes A and C the set is e_biztype, e_supplier, then E's eight
        // entries.
        groupFieldsSet.addAll(groupFieldsMap.get("E"));
        return groupFieldsSet;
    }

    // <*****************************定义列相关变量**********************************>
    //业务类型A
    private final List<String> type_A = new ArrayList<String>() {
        // These are column keys kept visible for each code, not select paths. getColumns hides any
        // report column whose key is not in the union of the chosen lists.
        private static final long serialVersionUID = 1L;
        {
            add("e_biztype");
        }
    };
    //业务类型B
    private final List<String> type_B = new ArrayList<String>() {
        private static final long serialVersionUID = 1L;
        {
            add("e_biztype");
            add("e_transactproduct");
        }
    };
    //供应商
    private final List<String> type_C = new ArrayList<String>() {
        private static final long serialVersionUID = 1L;
        {
            add("e_supplier");
            add("e_suppliername");
        }
    };
    //生产部门
    private final List<String> type_D = new ArrayList<String>() {
        private static final long serialVersionUID = 1L;
        {
            add("e_producedept");
        }
    };
    //物料
    private final List<String> type_E = new ArrayList<String>() {
        private static final long serialVersionUID = 1L;
        {
            add("e_material");
            add("e_auxproperty");
            add("e_unit");
            add("e_baseunit");
            add("e_materialname");
            add("e_materialmodel");
        }
    };
    //生产退料单
    private final List<String> type_F = new ArrayList<String>() {
        private static final long serialVersionUID = 1L;
        {
            add("e_biztype");
            add("e_transactproduct");
            add("e_org");
            add("e_producedept");
            add("e_material");
            add("e_auxproperty");
            add("e_unit");
            add("e_baseunit");
            add("e_materialname");
            add("e_materialmodel");
            add("e_order");
            add("e_orderrow");
        }
    };
    //数量字段
    private final List<String> qty_Fields = new ArrayList<String>() {
        // e_ratio is not selected from the bill; getDataSet derives it after grouping, and listing
        // it here keeps its column visible.
        private static final long serialVersionUID = 1L;
        {
            add("e_qty");
            add("e_baseqty");
            add("e_quainwaqty");
            add("e_unquainwaqty");
            add("e_scrinwaqty");
            add("e_planqty");
            add("e_pickingpairs");
            add("e_ratio");
        }
    };
    // 采购审核数量字段
    private static final String purauditField = "e_purauditqty";
    // 委外工单时需要额外显示的列
    private static final List<String> mftOrderFields = new ArrayList<String>() {
        // Project, WBS, track number and batch are always selected and grouped through group E,
        // but their columns stay hidden unless the order entity is om_mftorder.
        private static final long serialVersionUID = 1L;
        {
            add("e_bdproject");
            add("e_wbs");
            add("e_tracknumber");
            add("e_batchno");
        }
    };
    /**
     * Uses the same A to F keys as groupFieldsMap, but maps each code to column keys instead of
     * select paths.
     */
    private final Map<String, List<String>> fieldsMap = new HashMap<String, List<String>>() {
        private static final long serialVersionUID = 1L;
        {
            put("A", type_A);
            put("B", type_B);
            put("C", type_C);
            put("D", type_D);
            put("E", type_E);
            put("F", type_F);
        }
    };

    /**
     * 页面隐藏动态列
     * @param columns
     * @return
     * @throws Throwable
     */
    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        // grouptype is parsed exactly as in getGroupFields, by stripping the end delimiters and
        // splitting on commas.
        String[] split = getQueryParam().getFilter().getString("grouptype")
                .substring(1, getQueryParam().getFilter().getString("grouptype").length() - 1).split(",");
        // Visible keys are the chosen codes' columns plus the quantity and ratio columns, and for
        // om_mftorder the purchase-audit and project-related columns.
        Set<String> set = new HashSet<>(10);
        for (String s : split) {
            set.addAll(fieldsMap.get(s));
        }
        set.addAll(qty_Fields);
        if ("om_mftorder".equals(getQueryParam().getCustomParam().get("order"))) {
            set.add(purauditField);
            set.addAll(mftOrderFields);
        }
        // The parent supplies the base columns; the loop below casts each of them to ReportColumn.
        List<AbstractReportColumn> columns2 = super.getColumns(columns);
        Iterator<AbstractReportColumn> iterator = columns2.iterator();
        while (iterator.hasNext()) {
            ReportColumn next = (ReportColumn) iterator.next();
            if (!set.contains(next.getFieldKey())) {
                // Removing through the iterator lets the list shrink while it is being walked.
                iterator.remove();
                continue;
            }
            if ("om_mftorder".equals(getQueryParam().getCustomParam().get("order"))
                    && "e_order".equals(next.getFieldKey())) {
                // For om_mftorder, the bill-number and bill-row columns are relabelled from
                // localised resources; continue skips the row-number check for the e_order column.
                next.setCaption(new LocaleString(ResManager.loadKDString("委外工单", "ReqOutGroupRptQuery_0", "bd-mpdm-report", new Object[0])));
                continue;
            }
            if ("om_mftorder".equals(getQueryParam().getCustomParam().get("order"))
                    && "e_orderrow".equals(next.getFieldKey())) {
                next.setCaption(new LocaleString(ResManager.loadKDString("委外工单行号", "ReqOutGroupRptQuery_1", "bd-mpdm-report", new Object[0])));
            }
        }
        return columns2;
    }
    // <*****************************筛选相关**********************************>
    /**
     * 筛选字段
     * @return
     */
    public List<QFilter> appendFilter() {
        // Every condition collected here goes to the single queryDataSet call in query. The org,
        // plan start dates and the three status lists are always added, so they must be filled in
        // on the panel; the other appenders add nothing when their value is absent.
        FilterInfo filter = getQueryParam().getFilter();
        List<QFilter> qfList = new ArrayList<QFilter>();
        //查询审核状态的单据
        qfList.add(new QFilter("billstatus", "=", "C"));
        //获取原料数据
        qfList.add(new QFilter("treeentryentity.producttype", "=", "C"));
        //原料数量不为0
        qfList.add(new QFilter("treeentryentity.qty", "!=", 0));
        // 组织
        appendOrgFilter(filter, qfList);
        // 业务类型
        appendBiztypeFilter(filter, qfList);
        // 业务子类型
        appendProductTypeFilter(filter, qfList);
        // 开始时间
        appendStartTimeFilter(filter, qfList);
        // 结束时间
        appendFinishTimeFilter(filter, qfList);
        // 生产部门
        appendPorductDeptFilter(filter, qfList);
        // 工单单号
        appendOrderFilter(filter, qfList);
        // 供应商
        appendSupplierFilter(filter, qfList);
        // 物料
        appendMaterialFilter(filter, qfList);
        //业务状态
        appendBizStatusFilter(filter, qfList);
        //计划状态
        appendPlanStatusFilter(filter, qfList);
        //任务状态
        appendTaskStatusFilter(filter, qfList);
        //项目
        appendProjectFilter(filter, qfList);
        //工作分解编号
        appendWbsFilter(filter, qfList);
        //追溯号
        appendTrackNumberFilter(filter, qfList);
        return qfList;
    }

    /**
     * 任务状态
     * @param filter
     * @param qfList
     */
    private void appendTaskStatusFilter(FilterInfo filter, List<QFilter> qfList) {
        // Status values arrive with a delimiter at each end, for example ",A,B,"; stripping the
        // ends and splitting gives the values for the "in" condition.
        qfList.add(new QFilter("treeentryentity.taskstatus", "in",
                filter.getString("taskstatus").substring(1, filter.getString("taskstatus").length() - 1).split(",")));
    }

    /**
     * 计划状态
     * @param filter
     * @param qfList
     */
    private void appendPlanStatusFilter(FilterInfo filter, List<QFilter> qfList) {
        // Uses the same end-stripping and comma split as the task status filter.
        qfList.add(new QFilter("treeentryentity.planstatus", "in",
                filter.getString("planstatus").substring(1, filter.getString("planstatus").length() - 1).split(",")));
    }

    /**
     * 业务状态
     * @param filter
     * @param qfList
     */
    private void appendBizStatusFilter(FilterInfo filter, List<QFilter> qfList) {
        // Uses the same end-stripping and comma split as the task status filter.
        qfList.add(new QFilter("treeentryentity.bizstatus", "in",
                filter.getString("bizstatus").substring(1, filter.getString("bizstatus").length() - 1).split(",")));
    }

    /**
     * 物料
     * @param filter 查询参数
     * @param qfList
     */
    private void appendMaterialFilter(FilterInfo filter, List<QFilter> qfList) {
        DynamicObjectCollection froms = filter.getDynamicObjectCollection("material");
        DynamicObject materialto = filter.getDynamicObject("materialto");
        // The range logic lives in ReportMaterialFilterUtils and works on the material master
        // number path; a null result means no material condition is added.
        QFilter bfilter = ReportMaterialFilterUtils.getDynamicObjectFromToFilter(froms, materialto, "treeentryentity.material.masterid.number", "1");
        if (bfilter != null) {
            qfList.add(bfilter);
        }
    }

    /**
     * 工单单号
     * @param filter
     * @param qfList
     */
    private void appendOrderFilter(FilterInfo filter, List<QFilter> qfList) {
        // Bill number bounds compare strings, so "10" sorts before "9". Absent or empty bounds are
        // skipped, and either bound may be used alone.
        if (filter.getString("order") != null && !"".equals(filter.getString("order"))) {
            qfList.add(new QFilter("billno", ">=", filter.getString("order")));
        }
        if (filter.getString("orderto") != null && !"".equals(filter.getString("orderto"))) {
            qfList.add(new QFilter("billno", "<=", filter.getString("orderto")));
        }
    }

    /**
     * 生产部门
     * @param filter
     * @param qfList
     */
    private void appendPorductDeptFilter(FilterInfo filter, List<QFilter> qfList) {
        if (filter.getDynamicObject("producedept") != null) {
            // Only the primary key of the single chosen department is matched.
            qfList.add(new QFilter("treeentryentity.producedept", "=", filter.getDynamicObject("producedept").getPkValue()));
        }
    }

    /**
     * 供应商
     * @param filter 查询参数
     * @param qfList
     */
    private void appendSupplierFilter(FilterInfo filter, List<QFilter> qfList) {
        if (filter.getDynamicObjectCollection("supplier") != null) {
            // Primary keys of the chosen suppliers go into a set, so duplicates collapse before
            // the "in" condition is built.
            Set<Object> idSet = new HashSet<Object>(filter.getDynamicObjectCollection("supplier").size());
            filter.getDynamicObjectCollection("supplier").forEach(obj -> idSet.add(obj.getPkValue()));
            qfList.add(new QFilter("treeentryentity.supplier", "in", idSet));
        }
    }

    /**
     * 计划结束时间
     * @param filter 查询参数
     * @param qfList
     */
    private void appendFinishTimeFilter(FilterInfo filter, List<QFilter> qfList) {
        // The range is applied only when both dates are given. The start is truncated to midnight;
        // the end is moved to the following midnight and compared with "<", so an end day D covers
        // times up to, but excluding, 00:00 on D+1.
        if (filter.getDate("finishbegin") != null && filter.getDate("finishend") != null) {
            Date beginDate = filter.getDate("finishbegin");
            Date endDate = filter.getDate("finishend");
            Calendar cal = Calendar.getInstance();
            // 开始时间
            cal.setTime(beginDate);
            cal.set(Calendar.HOUR, 0);
            // HOUR_OF_DAY is set after HOUR, so it is the field that fixes the hour at 0 for both
            // morning and afternoon times.
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            qfList.add(new QFilter("treeentryentity.planendtime", ">=", cal.getTime()));
            // 结束时间
            cal.setTime(endDate);
            cal.set(Calendar.HOUR, 0);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            cal.add(Calendar.DAY_OF_MONTH, 1);
            qfList.add(new QFilter("treeentryentity.planendtime", "<", cal.getTime()));
        }
    }

    /**
     * 计划开始时间
     * @param filter 查询参数
     * @param qfList
     */
    private void appendStartTimeFilter(FilterInfo filter, List<QFilter> qfList) {
        // Unlike the finish range, this one is built without null checks, so begintime and endtime
        // are required; it uses the same midnight-truncated window, exclusive of the day after the
        // end.
        Date beginDate = filter.getDate("begintime");
        Date endDate = filter.getDate("endtime");
        Calendar cal = Calendar.getInstance();
        // 开始时间
        cal.setTime(beginDate);
        cal.set(Calendar.HOUR, 0);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        qfList.add(new QFilter("treeentryentity.planbegintime", ">=", cal.getTime()));
        // 结束时间
        cal.setTime(endDate);
        cal.set(Calendar.HOUR, 0);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        cal.add(Calendar.DAY_OF_MONTH, 1);
        qfList.add(new QFilter("treeentryentity.planbegintime", "<", cal.getTime()));
    }

    /**
     * 业务子类型
     * @param filter
     * @param qfList
     */
    private void appendProductTypeFilter(FilterInfo filter, List<QFilter> qfList) {
        if (filter.getDynamicObjectCollection("transactproduct") != null) {
            Set<Object> idSet = new HashSet<Object>(filter.getDynamicObjectCollection("transactproduct").size());
            filter.getDynamicObjectCollection("transactproduct").forEach(obj -> idSet.add(obj.getPkValue()));
            // Chosen transaction types are matched by primary key on the header field itself,
            // while appendBiztypeFilter matches their parent transactiontype field.
            qfList.add(new QFilter("transactiontype", "in", idSet));
        }
    }

    /**
     * 业务类型
     * @param filter
     * @param qfList
     */
    private void appendBiztypeFilter(FilterInfo filter, List<QFilter> qfList) {
        if (filter.getDynamicObjectCollection("biztype") != null) {
            Set<Object> idSet = new HashSet<Object>(filter.getDynamicObjectCollection("biztype").size());
            filter.getDynamicObjectCollection("biztype").forEach(obj -> idSet.add(obj.getPkValue()));
            qfList.add(new QFilter("transactiontype.transactiontype", "in", idSet));
        }
    }

    /**
     * 组织
     * @param filter 查询参数
     * @param qfList
     */
    private void appendOrgFilter(FilterInfo filter, List<QFilter> qfList) {
        // getPkValue is called on the org value without a null check, so an organisation must be
        // chosen.
        qfList.add(new QFilter("org", "=", filter.getDynamicObject("org").getPkValue()));
    }

    /**
     * 项目
     * @param filter 查询参数
     * @param qfList
     */
    private void appendProjectFilter(FilterInfo filter, List<QFilter> qfList) {
        DynamicObjectCollection projects = filter.getDynamicObjectCollection("bdproject");
        if (projects != null) {
            // Primary keys are kept in a list, so duplicates are not removed here, unlike in the
            // supplier and type filters.
            List<Object> ids = projects.stream().map(DataEntityBase::getPkValue).collect(Collectors.toList());
            qfList.add(new QFilter("treeentryentity.bdproject", "in", ids));
        }
    }

    /**
     * 工作分解编号 wbs
     * @param filter 查询参数
     * @param qfList
     */
    private void appendWbsFilter(FilterInfo filter, List<QFilter> qfList) {
        DynamicObjectCollection bdWbs = filter.getDynamicObjectCollection("wbs");
        if (bdWbs != null) {
            // A single WBS is matched with "=", several with "in"; both compare primary keys.
            if (bdWbs.size() == 1) {
                qfList.add(new QFilter("treeentryentity.wbs", "=", bdWbs.get(0).getPkValue()));
            } else {
                Set<Object> idSet = new HashSet<Object>(bdWbs.size());
                bdWbs.forEach(obj -> idSet.add(obj.getPkValue()));
                qfList.add(new QFilter("treeentryentity.wbs", "in", idSet));
            }
        }
    }

    /**
     * 追溯号
     * @param filter 查询参数
     * @param qfList
     */
    private void appendTrackNumberFilter(FilterInfo filter, List<QFilter> qfList) {
        DynamicObjectCollection trackNumber = filter.getDynamicObjectCollection("tracknumber");
        if (trackNumber != null) {
            // Like the project filter, this collects primary keys into a list for an "in"
            // condition.
            List<Object> ids = trackNumber.stream().map(DataEntityBase::getPkValue).collect(Collectors.toList());
            qfList.add(new QFilter("treeentryentity.tracknumber", "in", ids));
        }
    }
}
