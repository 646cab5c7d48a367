/*
 * Builds a material-difference report that sums issue quantities of component stock entries,
 * grouped by dimensions the user picks. query collects QFilters from the report filter, resolves
 * the chosen group-type keys into "path alias" select fields, queries the entity named by the
 * "stock" custom parameter, groups by the aliases and sums the quantity columns, then adds a
 * difference-ratio column and applies any sort. getColumns separately parses the same "grouptype"
 * string to hide template columns outside the chosen groups. The two parallel maps, groupFieldsMap
 * for query fields and fieldsMap for visible columns, share the keys A–F and I, and key F is
 * always included in both.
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

public class MaterialDifferenceRptQuery extends AbstractReportListDataPlugin {

    @Override
    public DataSet query(ReportQueryParam queryParam, Object obj) throws Throwable {
        // Filters, group fields and the select string are built from the current query parameter,
        // so they must be built before the query is run.
        List<QFilter> qfList = appendFilter();
        Set<String> groupFieldsSet = getGroupFields();
        // The select string starts with a comma, such as ",org e_org,...", and substring(1) below
        // drops that leading comma.
        String sql = getSelectFields(groupFieldsSet);
        DataSet queryDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
            queryParam.getCustomParam().get("stock").toString(), sql.substring(1), qfList.toArray(new QFilter[0]), null);
        // Filled by getGroupDataSet with group aliases first and summed quantity aliases after,
        // and then reused by getDataSet as the final select list.
        List<String> showFields = new ArrayList<>(10);
        DataSet finish = getGroupDataSet(queryDataSet, groupFieldsSet, showFields);
        return getDataSet(finish, showFields);
    }

    /**
     * Re-selects the grouped columns and appends e_differenceratio as a percentage of demand. For
     * example, e_difference 30 over e_demandqty 200 gives 15, and a row with e_demandqty 0 gives 0
     * rather than dividing by zero.
     */
    private DataSet getDataSet(DataSet finish, List<String> showFields) {
        StringBuilder select = new StringBuilder();
        showFields.forEach(s -> select.append(',').append(s));
        String str = select.toString();
        // The length check skips the select when showFields is empty. Because selectQtyList always
        // contributes aliases, the select runs on every call through query.
        if (str.length() > 1) {
            String substring = str.substring(1);
            String e_differenceratio =
                ",(case when e_demandqty=0 then 0 else e_difference/e_demandqty * 100 end) e_differenceratio";
            finish = finish.select(substring + e_differenceratio);
        }
        // Sorting is applied only when the report carries sort info, and it runs after the ratio
        // column exists so that column can be sorted too.
        if (getQueryParam().getSortInfo() != null) {
            finish = finish.orderBy(new String[] {getQueryParam().getSortInfo()});
        }
        return finish;
    }

    /**
     * Reduces each "path alias" entry to its alias by cutting from the first "e_". For example,
     * "orderentryid.supplier e_supplier" becomes "e_supplier". It groups on those aliases and sums
     * every quantity alias, so each output row is one distinct group-key combination with summed
     * quantities.
     */
    private DataSet getGroupDataSet(DataSet queryDataSet, Set<String> groupFieldsSet, List<String> showFields) {
        // The LinkedHashSet keeps the first-seen order of group keys for the groupBy call.
        // showFields is appended in the same pass.
        Set<String> set = new LinkedHashSet<>(10);
        groupFieldsSet.forEach(s -> {
            String substring = s.substring(s.indexOf("e_"), s.length());
            set.add(substring);
            showFields.add(substring);
        });
        GroupbyDataSet groupBy = queryDataSet.groupBy(set.toArray(new String[0]));
        selectQtyList.forEach(c -> {
            String substring = c.substring(c.indexOf("e_"), c.length());
            groupBy.sum(substring);
            showFields.add(substring);
        });
        return groupBy.finish();
    }

    /**
     * Joins group fields and quantity fields into one comma-prefixed string. The LinkedHashSet
     * drops entries repeated across group lists while keeping their order, such as e_biztype,
     * which appears in both A and B.
     */
    private String getSelectFields(Set<String> groupFieldsSet) {
        Set<String> allFieldsSet = new LinkedHashSet<>();
        allFieldsSet.addAll(groupFieldsSet);
        allFieldsSet.addAll(selectQtyList);
        StringBuilder sql = new StringBuilder();
        allFieldsSet.forEach((String field) -> {
            sql.append(',');
            sql.append(field);
        });
        return sql.toString();
    }

    /**
     * Every condition goes into one list that query passes as its filter array. The product-type
     * "C" condition, org, plan start time, and the five status filters are always added. The rest
     * are added only when their filter values are present.
     */
    private List<QFilter> appendFilter() {
        FilterInfo filter = getQueryParam().getFilter();
        List<QFilter> qfList = new ArrayList<>();
        qfList.add(new QFilter("orderentryid.producttype", "=", "C"));
        appendOrgFilter(filter, qfList);
        appendBiztypeFilter(filter, qfList);
        appendProductTypeFilter(filter, qfList);
        appendStartTimeFilter(filter, qfList);
        appendFinishTimeFilter(filter, qfList);
        appendPorductDeptFilter(filter, qfList);
        appendOrderFilter(filter, qfList);
        appendSupplierFilter(filter, qfList);
        appendMaterialFilter(filter, qfList);
        appendBizStatusFilter(filter, qfList);
        appendPlanStatusFilter(filter, qfList);
        appendTaskStatusFilter(filter, qfList);
        appendBillStatusFilter(filter, qfList);
        appendPickStatusFilter(filter, qfList);
        appendStockFilter(filter, qfList);
        appendProjectFilter(filter, qfList);
        appendTrackNumberFilter(filter, qfList);
        appendWbsFilter(filter, qfList);
        return qfList;
    }

    /**
     * The "grouptype" value must carry one delimiter character at each end. For example, ",A,E,"
     * trims to "A,E" and splits into A and E. Every resulting key must exist in groupFieldsMap.
     * Group F is then always appended, so material, project, WBS and track-number dimensions are
     * present in every grouping.
     */
    private Set<String> getGroupFields() {
        // strip the enclosing delimiters, then split the selected group keys
        String[] split = getQueryParam().getFilter().getString("grouptype")
            .substring(1, getQueryParam().getFilter().getString("grouptype").length() - 1).split(",");
        Set<String> groupFieldsSet = new LinkedHashSet<>();
        for (String s : split) {
            groupFieldsSet.addAll(groupFieldsMap.get(s));
        }
        groupFieldsSet.addAll(groupFieldsMap.get("F"));
        return groupFieldsSet;
    }

    /**
     * Limits stock-entry materials by the "material" selection and the "materialto" bound through
     * ReportMaterialFilterUtils. When the helper returns null, no condition is added.
     */
    private void appendStockFilter(FilterInfo filter, List<QFilter> qfList) {
        DynamicObjectCollection froms = filter.getDynamicObjectCollection("material");
        DynamicObject materialto = filter.getDynamicObject("materialto");
        QFilter bfilter =
            ReportMaterialFilterUtils.getDynamicObjectFromToFilter(froms, materialto, "stockentry.materialid.number", "1");
        if (bfilter != null) {
            qfList.add(bfilter);
        }

    }

    /**
     * The org filter value is required: getPkValue is called on it without a null check.
     */
    private void appendOrgFilter(FilterInfo filter, List<QFilter> qfList) {
        qfList.add(new QFilter("org", "=", filter.getDynamicObject("org").getPkValue()));

    }

    /**
     * Matches the business type of the transaction type against the primary keys of the selected
     * business types. The set removes duplicate keys.
     */
    private void appendBiztypeFilter(FilterInfo filter, List<QFilter> qfList) {
        if (filter.getDynamicObjectCollection("biztype") != null) {
            Set<Object> idSet = new HashSet<>(filter.getDynamicObjectCollection("biztype").size());
            filter.getDynamicObjectCollection("biztype").forEach(obj -> idSet.add(obj.getPkValue()));
            qfList.add(new QFilter("transactiontypeid.transactiontype", "in", idSet));
        }
    }

    /**
     * Unlike the business-type filter, this one compares the transaction type's own key with the
     * selected "transactproduct" entries.
     */
    private void appendProductTypeFilter(FilterInfo filter, List<QFilter> qfList) {
        if (filter.getDynamicObjectCollection("transactproduct") != null) {
            Set<Object> idSet = new HashSet<>(filter.getDynamicObjectCollection("transactproduct").size());
            filter.getDynamicObjectCollection("transactproduct").forEach(obj -> idSet.add(obj.getPkValue()));
            qfList.add(new QFilter("transactiontypeid", "in", idSet));
        }
    }

    /**
     * Matches the order entry's supplier against the selected suppliers' primary keys, and only
     * when a supplier collection is present.
     */
    private void appendSupplierFilter(FilterInfo filter, List<QFilter> qfList) {
        if (filter.getDynamicObjectCollection("supplier") != null) {
            Set<Object> idSet = new HashSet<>(filter.getDynamicObjectCollection("supplier").size());
            filter.getDynamicObjectCollection("supplier").forEach(obj -> idSet.add(obj.getPkValue()));
            qfList.add(new QFilter("orderentryid.supplier", "in", idSet));
        }
    }

    /**
     * Each bound of the order-number range is applied on its own, and null and empty strings both
     * count as absent. The comparison is on the head bill number, so "order" alone gives an
     * open-ended lower bound.
     */
    private void appendOrderFilter(FilterInfo filter, List<QFilter> qfList) {
        if (filter.getString("order") != null && !"".equals(filter.getString("order"))) {
            qfList.add(new QFilter("orderentryid.headbillno", ">=", filter.getString("order")));
        }
        if (filter.getString("orderto") != null && !"".equals(filter.getString("orderto"))) {
            qfList.add(new QFilter("orderentryid.headbillno", "<=", filter.getString("orderto")));
        }
    }

    /**
     * Both "begintime" and "endtime" are required here. The start is truncated to midnight for an
     * inclusive lower bound. The end is truncated and moved forward one day for an exclusive upper
     * bound. For example, an end date at 15:30 on day D becomes 00:00 on day D+1, so plans
     * starting any time on D are kept.
     */
    private void appendStartTimeFilter(FilterInfo filter, List<QFilter> qfList) {
        Date beginDate = filter.getDate("begintime");
        Date endDate = filter.getDate("endtime");
        Calendar cal = Calendar.getInstance();
        cal.setTime(beginDate);
        // HOUR_OF_DAY is set after HOUR, so the 24-hour field is the one Calendar resolves, giving
        // 00:00 regardless of AM/PM.
        cal.set(Calendar.HOUR, 0);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        qfList.add(new QFilter("orderentryid.planbegintime", ">=", cal.getTime()));

        cal.setTime(endDate);
        cal.set(Calendar.HOUR, 0);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        cal.add(Calendar.DATE, 1);
        qfList.add(new QFilter("orderentryid.planbegintime", "<", cal.getTime()));
    }

    private void appendFinishTimeFilter(FilterInfo filter, List<QFilter> qfList) {
        // Uses the same whole-day range logic as the plan start time, but applies it to
        // planendtime, and only when both finish dates are given.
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
            cal.add(Calendar.DATE, 1);
            qfList.add(new QFilter("orderentryid.planendtime", "<", cal.getTime()));
        }
    }

    /**
     * Optional. It matches the order entry's producing department when one is selected.
     */
    private void appendPorductDeptFilter(FilterInfo filter, List<QFilter> qfList) {
        if (filter.getDynamicObject("producedept") != null) {
            qfList.add(
                new QFilter("orderentryid.producedept", "=", filter.getDynamicObject("producedept").getPkValue()));
        }
    }

    /**
     * Filters the produced product, not the issued component, by the "product" and "productto"
     * range on the material master number. A null helper result adds nothing.
     */
    private void appendMaterialFilter(FilterInfo filter, List<QFilter> qfList) {

        DynamicObjectCollection froms = filter.getDynamicObjectCollection("product");
        DynamicObject productto = filter.getDynamicObject("productto");
        QFilter bfilter = ReportMaterialFilterUtils.getDynamicObjectFromToFilter(froms, productto,
            "orderentryid.material.masterid.number", "1");
        if (bfilter != null) {
            qfList.add(bfilter);
        }

    }

    /**
     * Status filters expect the same enclosed, comma-separated string as "grouptype". For example,
     * ",A,B," becomes the array {"A","B"} for an "in" condition. The string must be non-null.
     */
    private void appendBillStatusFilter(FilterInfo filter, List<QFilter> qfList) {
        qfList.add(new QFilter("billstatus", "in",
            filter.getString("billstatus").substring(1, filter.getString("billstatus").length() - 1).split(",")));
    }

    /**
     * Uses the same delimiter-trimming parse on "taskstatus", applied to the order entry's task
     * status.
     */
    private void appendTaskStatusFilter(FilterInfo filter, List<QFilter> qfList) {
        qfList.add(new QFilter("orderentryid.taskstatus", "in",
            filter.getString("taskstatus").substring(1, filter.getString("taskstatus").length() - 1).split(",")));
    }

    /**
     * Uses the same parse on "planstatus", applied to the order entry's plan status.
     */
    private void appendPlanStatusFilter(FilterInfo filter, List<QFilter> qfList) {
        qfList.add(new QFilter("orderentryid.planstatus", "in",
            filter.getString("planstatus").substring(1, filter.getString("planstatus").length() - 1).split(",")));
    }

    /**
     * Uses the same parse on "bizstatus", applied to the order entry's business status.
     */
    private void appendBizStatusFilter(FilterInfo filter, List<QFilter> qfList) {
        qfList.add(new QFilter("orderentryid.bizstatus", "in",
            filter.getString("bizstatus").substring(1, filter.getString("bizstatus").length() - 1).split(",")));
    }

    /**
     * Uses the same parse on "pickstatus", applied to the order entry's pick status.
     */
    private void appendPickStatusFilter(FilterInfo filter, List<QFilter> qfList) {
        qfList.add(new QFilter("orderentryid.pickstatus", "in",
            filter.getString("pickstatus").substring(1, filter.getString("pickstatus").length() - 1).split(",")));
    }

    /**
     * Collects the selected projects' primary keys into a list for an "in" condition. Duplicates
     * are passed through as they are.
     */
    private void appendProjectFilter(FilterInfo filter, List<QFilter> qfList) {
        DynamicObjectCollection projects = filter.getDynamicObjectCollection("bdproject");
        if (projects != null) {
            List<Object> ids = projects.stream().map(DataEntityBase::getPkValue).collect(Collectors.toList());
            qfList.add(new QFilter("bdproject", "in", ids));
        }
    }

    /**
     * A single WBS selection becomes an equality condition. Any other size, including an empty
     * collection, becomes an "in" condition over the key set.
     */
    private void appendWbsFilter(FilterInfo filter, List<QFilter> qfList) {
        DynamicObjectCollection bdWbs = filter.getDynamicObjectCollection("wbs");
        if (bdWbs != null) {
            if (bdWbs.size() == 1) {
                qfList.add(new QFilter("wbs", "=", bdWbs.get(0).getPkValue()));
            }
            else {
                Set<Object> idSet = new HashSet<>(bdWbs.size());
                bdWbs.forEach(obj -> idSet.add(obj.getPkValue()));
                qfList.add(new QFilter("wbs", "in", idSet));
            }
        }
    }

    /**
     * Works like the project filter, using the selected track numbers' primary keys.
     */
    private void appendTrackNumberFilter(FilterInfo filter, List<QFilter> qfList) {
        DynamicObjectCollection trackNumber = filter.getDynamicObjectCollection("tracknumber");
        if (trackNumber != null) {
            List<Object> ids = trackNumber.stream().map(DataEntityBase::getPkValue).collect(Collectors.toList());
            qfList.add(new QFilter("tracknumber", "in", ids));
        }
    }

    /**
     * Each group list holds "entity path alias" strings. The alias after the space becomes both
     * the grouping key and the output column key. List A groups by business type only.
     */
    private final List<String> groupFieldsA = new ArrayList<String>(1) {
        private static final long serialVersionUID = 1L;

        {
            add("transactiontypeid.transactiontype e_biztype");
        }
    };
    /**
     * Group B adds the transaction type itself to the business type.
     */
    private final List<String> groupFieldsB = new ArrayList<String>(2) {
        private static final long serialVersionUID = 1L;

        {
            add("transactiontypeid.transactiontype e_biztype");
            add("transactiontypeid e_transactproduct");
        }
    };
    /**
     * Group C groups by the order entry's supplier.
     */
    private final List<String> groupFieldsC = new ArrayList<String>(1) {
        private static final long serialVersionUID = 1L;

        {
            add("orderentryid.supplier e_supplier");
        }
    };
    /**
     * Group D groups by org and producing department.
     */
    private final List<String> groupFieldsD = new ArrayList<String>(1) {
        private static final long serialVersionUID = 1L;

        {
            add("org e_org");
            add("orderentryid.producedept e_producedept");
        }
    };
    /**
     * Group E groups by the produced product with its unit and base unit.
     */
    private final List<String> groupFieldsE = new ArrayList<String>(3) {
        private static final long serialVersionUID = 1L;

        {
            add("orderentryid.material e_product");
            add("orderentryid.unit e_unit");
            add("orderentryid.baseunit e_baseunit");
        }
    };
    /**
     * Group F is always merged in by getGroupFields. It keeps each issued material, its unit,
     * project, WBS and track number as separate rows.
     */
    private final List<String> groupFieldsF = new ArrayList<String>(9) {
        private static final long serialVersionUID = 1L;

        {
            add("stockentry.materialid e_material");
            add("stockentry.materialunitid e_materialbaseunit");
            add("bdproject e_bdproject");
            add("wbs e_wbs");
            add("tracknumber e_tracknumber");
        }
    };
    private final List<String> groupFieldsI = new ArrayList<String>(1) {
        private static final long serialVersionUID = 1L;

        {

            add("transactiontypeid.transactiontype e_biztype");
            add("transactiontypeid e_transactproduct");
            add("org e_org");
            add("orderentryid.producedept e_producedept");
            add("orderentryid.material e_product");
            add("orderentryid.unit e_unit");
            add("orderentryid.baseunit e_baseunit");

            add("orderentryid.headbillno e_order");
            add("orderentryid.entryseq e_orderrow");
            add("orderentryid.batchno e_batchno");
        }
    };

    /**
     * These quantities are summed, never grouped. unissueqty is aliased as e_difference, which is
     * the numerator of the ratio computed in getDataSet.
     */
    private final List<String> selectQtyList = new ArrayList<String>(1) {
        private static final long serialVersionUID = 1L;

        {
            add("stockentry.standqty e_standqty");
            add("stockentry.demandqty e_demandqty");
            add("stockentry.actissueqty e_actissueqty");
            add("stockentry.rejectedqty e_rejectedqty");
            add("stockentry.feedingqty e_feedingqty");
            add("stockentry.unissueqty e_difference");
        }
    };

    /**
     * Maps each group-type key from the "grouptype" filter to its field list. Keys missing from
     * this map cannot be used in "grouptype".
     */
    private final Map<String, List<String>> groupFieldsMap = new HashMap<String, List<String>>() {
        private static final long serialVersionUID = 1L;

        {
            put("A", groupFieldsA);
            put("B", groupFieldsB);
            put("C", groupFieldsC);
            put("D", groupFieldsD);
            put("E", groupFieldsE);
            put("F", groupFieldsF);
            put("I", groupFieldsI);
        }
    };

    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        // Parses "grouptype" the same way getGroupFields does, so the visible columns follow the
        // same keys as the query grouping.
        String[] split = getQueryParam().getFilter().getString("grouptype")
            .substring(1, getQueryParam().getFilter().getString("grouptype").length() - 1).split(",");
        Set<String> set = new HashSet<>(10);
        for (String s : split) {
            set.addAll(fieldsMap.get(s));
        }
        set.addAll(fieldsMap.get("F"));
        // Quantity and ratio columns are always visible whatever grouping is chosen.
        set.addAll(otherFields);
        List<AbstractReportColumn> columns2 = super.getColumns(columns);
        Iterator<AbstractReportColumn> iterator = columns2.iterator();
        while (iterator.hasNext()) {
            // Every template column is cast to ReportColumn to read its field key and caption.
            ReportColumn next = (ReportColumn)iterator.next();
            if (!set.contains(next.getFieldKey())) {
                // Template columns outside the selected keys are removed in place through the
                // iterator, which avoids a concurrent-modification failure.
                iterator.remove();
                continue;
            }
            // When the "order" custom parameter is "om_mftorder", the order-number and order-row
            // captions are replaced with localized texts loaded under their resource keys.
            if ("om_mftorder".equals(getQueryParam().getCustomParam().get("order"))
                && "e_order".equals(next.getFieldKey())) {
                next.setCaption(new LocaleString(ResManager.loadKDString("委外工单", "MaterialDifferenceRptQuery_0",
                    "bd-mpdm-report", new Object[0])));
                continue;
            }
            if ("om_mftorder".equals(getQueryParam().getCustomParam().get("order"))
                && "e_orderrow".equals(next.getFieldKey())) {
                next.setCaption(new LocaleString(ResManager.loadKDString("委外工单行号", "MaterialDifferenceRptQuery_1",
                    "bd-mpdm-report", new Object[0])));
            }
        }
        return columns2;
    }

    /**
     * Each show list names the column keys kept visible for one group key. Some keys, such as
     * e_suppliername and e_productnumber, are not aliases produced by query. They only decide
     * which template columns survive in getColumns.
     */
    private final List<String> showFieldsA = new ArrayList<String>(1) {
        private static final long serialVersionUID = 1L;

        {
            add("e_biztype");
        }
    };
    /**
     * For key B, business type and transaction type columns are kept.
     */
    private final List<String> showFieldsB = new ArrayList<String>(1) {
        private static final long serialVersionUID = 1L;

        {
            add("e_biztype");
            add("e_transactproduct");
        }
    };
    /**
     * For key C, the supplier and supplier-name columns are kept.
     */
    private final List<String> showFieldsC = new ArrayList<String>(1) {
        private static final long serialVersionUID = 1L;

        {
            add("e_supplier");
            add("e_suppliername");
        }
    };
    /**
     * For key D, the org and producing-department columns are kept.
     */
    private final List<String> showFieldsD = new ArrayList<String>(1) {
        private static final long serialVersionUID = 1L;

        {
            add("e_org");
            add("e_producedept");
        }
    };
    /**
     * For key E, the product columns and its units are kept.
     */
    private final List<String> showFieldsE = new ArrayList<String>(1) {
        private static final long serialVersionUID = 1L;

        {
            add("e_product");
            add("e_productnumber");
            add("e_productname");
            add("e_productmodel");
            add("e_unit");
            add("e_baseunit");
        }
    };
    /**
     * For key F, added on every call, the material columns plus project, WBS and track number are
     * kept.
     */
    private final List<String> showFieldsF = new ArrayList<String>(1) {
        private static final long serialVersionUID = 1L;

        {
            add("e_material");
            add("e_materialnumber");
            add("e_materialname");
            add("e_materialmodel");
            add("e_materialbaseunit");
            add("e_bdproject");
            add("e_wbs");
            add("e_tracknumber");
        }
    };
    /**
     * For key I, the detailed order-level columns are kept. Together these match the query aliases
     * of groupFieldsI.
     */
    private final List<String> showFieldsI = new ArrayList<String>(1) {
        private static final long serialVersionUID = 1L;

        {

            add("e_org");
            add("e_producedept");
            add("e_product");
            add("e_productname");
            add("e_productmodel");
            add("e_unit");
            add("e_baseunit");
            add("e_order");
            add("e_orderrow");
            add("e_biztype");
            add("e_transactproduct");
            add("e_batchno");
        }
    };

    /**
     * This list matches the aliases in selectQtyList plus e_differenceratio, the column that
     * getDataSet adds after grouping.
     */
    private final List<String> otherFields = new ArrayList<String>(1) {
        private static final long serialVersionUID = 1L;

        {
            add("e_standqty");
            add("e_demandqty");
            add("e_actissueqty");
            add("e_rejectedqty");
            add("e_feedingqty");
            add("e_difference");
            add("e_differenceratio");
        }
    };
    /**
     * Mirrors groupFieldsMap key for key, but lists visible column keys instead of query fields.
     */
    private final Map<String, List<String>> fieldsMap = new HashMap<String, List<String>>() {
        private static final long serialVersionUID = 1L;

        {
            put("A", showFieldsA);
            put("B", showFieldsB);
            put("C", showFieldsC);
            put("D", showFieldsD);
            put("E", showFieldsE);
            put("F", showFieldsF);
            put("I", showFieldsI);
        }
    };

}
