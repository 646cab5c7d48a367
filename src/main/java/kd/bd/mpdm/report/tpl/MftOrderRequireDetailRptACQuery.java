/*
 * Builds the dataset for a report of material requirements on production orders by merging
 * issue-stock entries with posted issue, return and feed documents, then filtering, deriving rates
 * and sorting. The query method first gathers the order-entry IDs that match the header filters
 * from pom_mftstock; every helper query is then limited to that ID set. Stock rows are enriched
 * with requirement-source numbers, order status and quantities, and per-material totals from
 * im_mdc_mftproorder. Material rows found only in the posted documents are added by a reverse join
 * and union. Header columns are then re-attached from a distinct head-only query so those added
 * rows carry order information too.
 */
package kd.bd.mpdm.report.tpl;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.mftreport.ReportMaterialFilterUtils;
import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 生产订单需求明细表AC单据/QUERY表<br>
 *
 * 单据/表数据来源逻辑处理
 *
 */
public class MftOrderRequireDetailRptACQuery extends AbstractReportListDataPlugin
{
    /**
     * Base key for every Algo and query call in this class; helper queries append a suffix such as
     * "_queryMftOrder" to it.
     */
    public static final String			algoKey					= MftOrderRequireDetailRptACQuery.class.getName();
    /**
     * Column names of the dataset built by createOtherDataSet; entry i is typed by otherTypes[i],
     * and createNewRow must fill its array in this same order.
     */
    public static final String[]		otherFields				= { "entryid", "requirebillno", "requirebillseq" };
    /**
     * Grouping keys for the posted-document totals; they are also the full column set of the
     * grouped dataset that the three sums are joined back onto, one row per entry and material.
     */
    public static final String[]		groupFields				= { "stock_materialmaster", "manuentryid", "entrybaseunit" };
    public static final DataType[]		otherTypes				= { DataType.LongType, DataType.StringType, DataType.StringType };

    /**
     * 报表数据查询
     */
    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object obj) throws Throwable
    {
        // Aliases chosen in getSelectFields, such as mftentryid and stock_materialmaster1, are the
        // join keys used throughout the rest of this method.
        String selectedProperty = getSelectFields();
        List<QFilter> qFilterList = createHeadFilters();
        // Beyond the user's header filters, only order entries whose producttype is "C" and whose
        // base quantity is non-zero take part in the report.
        qFilterList.add(new QFilter("orderentryid.producttype", "=", "C"));
        qFilterList.add(new QFilter("orderentryid.baseqty", "!=", 0));
        QFilter[] qFilters = qFilterList.toArray(new QFilter[0]);
        DataSet stockDataSet = QueryServiceHelper.queryDataSet(algoKey, "pom_mftstock", selectedProperty, qFilters, null);
        Set<Long> entryIds = new HashSet<>();
        // Iterates a copy so stockDataSet is still available for the join below; the set removes
        // duplicate entry IDs when one order entry has several stock lines.
        stockDataSet.copy().forEach(row -> entryIds.add(row.getLong("mftentryid")));
        // Yields one row per order entry with its requirement bill number and sequence, keyed by
        // entryid.
        DataSet otherDataSet = createOtherDataSet(entryIds);
        //补充无配领件的订单信息
        DataSet otherStockDataSet = QueryServiceHelper.queryDataSet(algoKey, "pom_mftstock", getSelectHeadFields(),
                new QFilter[] { new QFilter("orderentryid", "in", entryIds) }, null);
        // Removes identical header rows so that the later join on mftentryid does not repeat each
        // result row once per duplicate header.
        otherStockDataSet = otherStockDataSet.distinct();
        // Left join keeps every stock line even when no requirement-source row exists; the added
        // columns are then null.
        DataSet resultDataSet = stockDataSet.leftJoin(otherDataSet).on("mftentryid", "entryid").select(stockDataSet.getRowMeta().getFieldNames(),
                otherDataSet.getRowMeta().getFieldNames()).finish();
        // Supplies billstatus, which filterResult needs, so this join must come before the status
        // filter.
        DataSet mftOrderOtherDataSet = createMftOrderOtherDataSet(entryIds);
        resultDataSet = resultDataSet.leftJoin(mftOrderOtherDataSet).on("mftentryid", "treeentryentity.id")
                .select(resultDataSet.getRowMeta().getFieldNames(), mftOrderOtherDataSet.getRowMeta().getFieldNames()).finish();

        //单据状态过滤
        resultDataSet = filterResult(resultDataSet);

        // Totals of issued, returned and fed base quantity per order entry and material, drawn
        // from audited, non-charge-off documents.
        DataSet proorderDataSet = createProorderDataSet(entryIds);
        // Matches on both order entry and material, so a posted total attaches only to the stock
        // line for the same material on the same entry.
        DataSet stockWithTotalsDataSet = resultDataSet.leftJoin(proorderDataSet).on("mftentryid", "manuentryid").on("stock_materialmaster1", "stock_materialmaster")
                .select(resultDataSet.getRowMeta().getFieldNames(), proorderDataSet.getRowMeta().getFieldNames()).finish();

        // Reverse join starting from the posted totals; rows that find no stock line get null for
        // every stock column and are picked out below.
        DataSet postedOnlyDataSet = proorderDataSet.join(resultDataSet, JoinType.LEFT).on("manuentryid", "mftentryid").on("stock_materialmaster", "stock_materialmaster1")
                .select(proorderDataSet.getRowMeta().getFieldNames(), resultDataSet.getRowMeta().getFieldNames()).finish();

        // Builds a comma-joined column list, stock-side columns first and posted-total columns
        // second, so postedOnlyDataSet gets the same column order as stockWithTotalsDataSet and
        // the union lines up.
        String[] fieldNames = resultDataSet.getRowMeta().getFieldNames();
        String[] proorderFieldNames = proorderDataSet.getRowMeta().getFieldNames();
        StringBuilder sb = new StringBuilder();
        for (String fieldName : fieldNames)
        {
            sb.append(fieldName);
            sb.append(",");
        }

        for (String fieldName : proorderFieldNames)
        {
            sb.append(fieldName);
            sb.append(",");
        }
        String selectFields = sb.toString();
        // Drops the trailing comma; for columns a, b and c the builder holds "a,b,c," and the
        // select receives "a,b,c".
        postedOnlyDataSet = postedOnlyDataSet.select(selectFields.substring(0, selectFields.length() - 1));
        // Keeps only materials that were issued against the order but have no stock line,
        // excluding a material key of 0.
        postedOnlyDataSet = postedOnlyDataSet.where("stock_materialmaster1 is null and stock_materialmaster<>0");

        // After the union, a row from the stock side may have null posted totals, and a row from
        // the posted-only side has null stock columns; the updates below fill both gaps.
        resultDataSet = stockWithTotalsDataSet.union(postedOnlyDataSet);
        // Missing posted totals become 0 so the issued-quantity sums below are numeric for every
        // row.
        resultDataSet = resultDataSet.updateField("stock_actissueqty1", "Case When stock_actissueqty1 is null then 0 else stock_actissueqty1 end");
        resultDataSet = resultDataSet.updateField("stock_feedingqty1", "Case When stock_feedingqty1 is null then 0 else stock_feedingqty1 end");
        resultDataSet = resultDataSet.updateField("stock_rejectedqty1", "Case When stock_rejectedqty1 is null then 0 else stock_rejectedqty1 end");
        // Posted-only rows take their material, unit and order entry from the posted document, so
        // they can still be joined to header data by mftentryid.
        resultDataSet = resultDataSet.updateField("stock_materialmaster",
                "Case When stock_materialmaster is null then stock_materialmaster1 else stock_materialmaster end");
        resultDataSet = resultDataSet.updateField("stock_baseunit", "Case When stock_baseunit is null then entrybaseunit else stock_baseunit end");
        resultDataSet = resultDataSet.updateField("mftentryid", "Case When mftentryid is null then manuentryid else mftentryid end");
        // Rate from the stock line's own quantities, in percent; demand 50, issued 40, fed 5,
        // returned 5 gives (40+5-5)*100/50 = 80. With zero demand the CASE has no else branch and
        // yields null.
        resultDataSet = resultDataSet.addField(
                "Case When stock_demandqty<>0 then ((NullToZero(stock_actissueqty)+NullToZero(stock_feedingqty)-NullToZero(stock_rejectedqty))*100/stock_demandqty) end",
                "issuerate");
        // Same rate from posted-document totals; when demand is null or zero, which covers every
        // posted-only row, the rate is fixed at 100.
        resultDataSet = resultDataSet.addField(
                "Case When (stock_demandqty<>0 and stock_demandqty is not null) then ((NullToZero(stock_actissueqty1)+NullToZero(stock_feedingqty1)-NullToZero(stock_rejectedqty1))*100/stock_demandqty) else 100 end",
                "issuerate1");
        // Net issued quantity from the stock line, alongside the same figure built from posted
        // totals on the next line.
        resultDataSet = resultDataSet.addField("stock_actissueqty+stock_feedingqty-stock_rejectedqty", "stock_issuedstockqty");
        resultDataSet = resultDataSet.addField("NullToZero(stock_actissueqty1)+NullToZero(stock_feedingqty1)-NullToZero(stock_rejectedqty1)", "stock_issuedstockqty1");

        //显示需求为0或领料为0或退料为0或补料为0的数据
        if (!reportQueryParam.getFilter().getBoolean("dispalycolcheck"))
        {
            // Rows whose four compared quantities are all null fail every comparison in this
            // condition and are removed too.
            resultDataSet = resultDataSet.where("stock_demandqty<>0 OR stock_actissueqty<>0 OR stock_rejectedqty<>0 OR stock_feedingqty<>0");
        }
        //增加无配单订单数据
        resultDataSet = resultDataSet.leftJoin(otherStockDataSet).on("mftentryid", "mftentryid")
                .select(
                        new String[] { "stockseq", "stock_material", " stock_materialnum", " stock_materialmaster1", " stock_baseunit", " stock_standqty",
                                " stock_demandqty", " stock_actissueqty", " stock_rejectedqty", " stock_feedingqty", " stock_unissueqty", " stock_iscannegative",
                                " stock_sourcetype", " entryid", " requirebillno", " requirebillseq", " stock_materialmaster", " manuentryid",
                                " entrybaseunit", " stock_actissueqty1", " stock_rejectedqty1", " stock_feedingqty1", " issuerate", " issuerate1", " stock_issuedstockqty",
                                " stock_issuedstockqty1" },
                        otherStockDataSet.getRowMeta().getFieldNames())
                .finish();

        // Joins the order-entry extras again because the select above kept only the listed columns
        // and dropped billstatus and the assistant-unit and warehousing quantities.
        resultDataSet = resultDataSet.leftJoin(mftOrderOtherDataSet).on("mftentryid", "treeentryentity.id")
                .select(resultDataSet.getRowMeta().getFieldNames(), mftOrderOtherDataSet.getRowMeta().getFieldNames()).finish();

        // The sort string from the query parameters is passed to orderBy unchanged as one ordering
        // expression; with no sort the row order is left as produced.
        String sort = reportQueryParam.getSortInfo();
        if (StringUtils.isNotEmpty(sort))
        {
            resultDataSet = resultDataSet.orderBy(new String[] { sort });
        }
        return resultDataSet;
    }

    /**
     * Rows are unique per groupFields key, with up to three summed columns; a key with no document
     * of one form keeps null there until query fills it with 0.
     */
    private DataSet createProorderDataSet(Set<Long> entryIds)
    {
        String properties = "billentry.materialmasterid as stock_materialmaster,"
                + "billentry.manuentryid as manuentryid," + "billentry.baseqty as baseqty,"
                + "billtype.billformid as billformid," + "billentry.baseunit as entrybaseunit";
        QFilter[] qFilters = { new QFilter("billentry.manuentryid", "in", entryIds), new QFilter("billstatus", "=", "C"),
                new QFilter("ischargeoff", "=", "0"), new QFilter("ischargeoffed", "=", "0") };
        // Only documents with billstatus C and both charge-off flags "0" are counted.
        DataSet proorderDataSet = QueryServiceHelper.queryDataSet(algoKey + "_queryMftproorder", "im_mdc_mftproorder", properties, qFilters,
                null);
        // Each document form feeds its own sum; for one entry and material, issue documents of 10
        // and 5 give stock_actissueqty1 = 15.
        DataSet actissueqtyDataSet = proorderDataSet.filter("billformid='im_mdc_mftproorder'").groupBy(groupFields)
                .sum("baseqty", "stock_actissueqty1").finish();
        DataSet rejectedqtyDataSet = proorderDataSet.filter("billformid='im_mdc_mftreturnorder'").groupBy(groupFields)
                .sum("baseqty", "stock_rejectedqty1").finish();
        DataSet feedingqtyDataSet = proorderDataSet.filter("billformid='im_mdc_mftfeedorder'").groupBy(groupFields)
                .sum("baseqty", "stock_feedingqty1").finish();

        // Grouping with no aggregate yields the distinct key rows, so an entry and material
        // appears once even if only one of the three forms exists for it.
        DataSet groupProOrderDataSet = proorderDataSet.groupBy(groupFields).finish();
        // Each sum is joined on material and order entry, so each key row carries the sums of all
        // three forms, and null for a form with no document.
        DataSet resultDataSet = groupProOrderDataSet.leftJoin(actissueqtyDataSet).on("stock_materialmaster", "stock_materialmaster").on("manuentryid", "manuentryid")
                .select(groupProOrderDataSet.getRowMeta().getFieldNames(), new String[] { "stock_actissueqty1" }).finish();
        resultDataSet = resultDataSet.leftJoin(rejectedqtyDataSet).on("stock_materialmaster", "stock_materialmaster").on("manuentryid", "manuentryid")
                .select(resultDataSet.getRowMeta().getFieldNames(), new String[] { "stock_rejectedqty1" }).finish();
        resultDataSet = resultDataSet.leftJoin(feedingqtyDataSet).on("stock_materialmaster", "stock_materialmaster").on("manuentryid", "manuentryid")
                .select(resultDataSet.getRowMeta().getFieldNames(), new String[] { "stock_feedingqty1" }).finish();
        return resultDataSet;
    }

    /**
     * Keeps only rows whose order billstatus is one of the statuses chosen in the report filter.
     */
    protected DataSet filterResult(DataSet resultDataSet) {
        FilterInfo filter = getQueryParam().getFilter();
        String head_billstatus = filter.getString("head_billstatus");
        // The filter value is read as one leading and one trailing character around
        // comma-separated codes; ",A,C," becomes "A,C" and then the codes A and C.
        String[] billstatus_arr = head_billstatus.substring(1, head_billstatus.length() - 1).split(",");
        Set<String> billstatusSet = new HashSet<>(billstatus_arr.length);
        for (String str : billstatus_arr) {
            billstatusSet.add(str);
        }
        // A one-column in-memory dataset holding the chosen statuses serves as the right side of
        // an inner join.
        RowMeta statusRowMeta = RowMetaFactory.createRowMeta(new String[] { "filter_billstatus" }, new DataType[] { DataType.StringType });
        DataSetBuilder statusBuilder = Algo.create(algoKey + "_filterResult").createDataSetBuilder(statusRowMeta);
        for (String str : billstatusSet) {
            statusBuilder.append(new Object[] { str });
        }
        DataSet statusDataSet = statusBuilder.build();
        // Inner join drops rows whose billstatus is not in the set; the empty right-side selection
        // keeps only the original columns.
        return resultDataSet.join(statusDataSet, JoinType.INNER).on("billstatus", "filter_billstatus")
                .select(resultDataSet.getRowMeta().getFieldNames(), new String[0]).finish();
    }

    /**
     * 获得生产订单上额外补充的信息
     *
     * @param entryIds
     * @return
     */
    protected DataSet createMftOrderOtherDataSet(Set<Long> entryIds)
    {
        // The unaliased treeentryentity.id column is the join key that query matches to
        // mftentryid.
        String properties = "treeentryentity.id,billstatus AS billstatus,treeentryentity.auxptyunit AS assistantunit,treeentryentity.auxptyqty AS assistantqty,treeentryentity.quainwaqty AS quainwaqty,"
                + "treeentryentity.unquainwaqty AS unquainwaqty,treeentryentity.scrinwaqty AS scrinwaqty";
        QFilter qFilter = new QFilter("treeentryentity.id", "in", entryIds);
        return QueryServiceHelper.queryDataSet(algoKey + "_createMftOrderOtherDataSet", "pom_mftorder", properties, new QFilter[] { qFilter }, null);
    }

    /**
     * 构建剩余的补充信息
     *
     * @param entryIds
     * @return
     */
    protected DataSet createOtherDataSet(Set<Long> entryIds)
    {
        // Pairs each order entry with its source document, then collects plan-order numbers so
        // plan orders are fetched in a single query.
        DataSet mftOrderDataSet = queryMftOrder(entryIds);
        Set<String> planOrderNo = new HashSet<>(16);
        mftOrderDataSet.copy().forEach(row -> {
            final String sourceBillType = row.getString("treeentryentity.sourcebilltype");
            final String sourceBillNumber = row.getString("treeentryentity.sourcebillnumber");
            // Only entries sourced from mrp_planorder with a non-blank number need a plan-order
            // lookup; other sources keep their own numbers.
            if (StringUtils.equals("mrp_planorder", sourceBillType) && StringUtils.isNotBlank(sourceBillNumber))
            {
                planOrderNo.add(sourceBillNumber);
            }
        });
        DataSet planOrderDataSet = queryPlanOrder(planOrderNo);
        // Left join, so entries without a plan order are kept and get null in planorder,
        // demandbill and demandseq.
        DataSet resultDataSet = mftOrderDataSet.leftJoin(planOrderDataSet).on("treeentryentity.sourcebillnumber", "planorder")
                .select(mftOrderDataSet.getRowMeta().getFieldNames(), planOrderDataSet.getRowMeta().getFieldNames()).finish();
        RowMeta rowMeta = RowMetaFactory.createRowMeta(otherFields, otherTypes);
        DataSetBuilder dataSetBuilder = Algo.create(algoKey).createDataSetBuilder(rowMeta);
        // Every joined row is reshaped into the otherFields layout, giving one row per order
        // entry.
        resultDataSet.forEach(row -> {
            dataSetBuilder.append(createNewRow(row));
        });
        return dataSetBuilder.build();
    }

    /**
     * 构建行数据
     *
     * @param row 生产订单、计划订单关联记录
     * @return
     */
    protected Object[] createNewRow(Row row)
    {
        // Defaults to the order entry's own source number and sequence.
        long entryId = row.getLong("treeentryentity.id");
        String sourceBillType = row.getString("treeentryentity.sourcebilltype");
        String sourceBillNumber = row.getString("treeentryentity.sourcebillnumber");
        String sourceEntrySeq = row.getString("treeentryentity.sourceentryseq");
        Object[] values = { entryId, sourceBillNumber, sourceEntrySeq };
        // For entries created from a plan order, the plan order's demand bill and demand sequence
        // replace them, tracing the requirement back one more step.
        if (StringUtils.equals("mrp_planorder", sourceBillType))
        {
            values[1] = row.getString("demandbill");
            values[2] = row.getString("demandseq");
        }
        return values;
    }

    /**
     * 查询生产订单分录对应的计划订单相关信息
     *
     * @param planOrderNo
     * @return
     */
    protected DataSet queryPlanOrder(Set<String> planOrderNo)
    {
        // billno is aliased to planorder, the key createOtherDataSet joins on.
        String properties = "billno AS planorder,demandbill,demandseq";
        QFilter[] qFilters = new QFilter[2];
        // Matches plan orders by document number, as collected from the order entries.
        qFilters[0] = new QFilter("billno", "in", planOrderNo);
        return QueryServiceHelper.queryDataSet(algoKey + "_queryPlanOrder", "mrp_planorder", properties, qFilters, null);
    }

    /**
     * 查询生产订单分录对应的来源单据相关信息
     *
     * @param entryIds
     * @return
     */
    protected DataSet queryMftOrder(Set<Long> entryIds)
    {
        // Reads the source type, number and entry sequence used by createOtherDataSet and
        // createNewRow.
        String properties = "treeentryentity.id,treeentryentity.sourcebilltype,treeentryentity.sourcebillnumber,treeentryentity.sourceentryseq";
        QFilter qFilter = new QFilter("treeentryentity.id", "in", entryIds);
        return QueryServiceHelper.queryDataSet(algoKey + "_queryMftOrder", "pom_mftorder", properties, new QFilter[] { qFilter }, null);
    }

    /**
     * Full selection of order-entry header data plus stock-entry lines;
     * stockentry.materielmasterid is aliased stock_materialmaster1 to avoid clashing with the
     * posted-document column stock_materialmaster.
     */
    protected String getSelectFields()
    {
        return "orderentryid.headbillno AS mftorder,orderentryid.id AS mftentryid,orderentryid.entryseq AS mftorderseq,orderentryid.bizstatus AS bizstatus,orderentryid.planstatus AS planstatus,orderentryid.taskstatus AS taskstatus,"
                + "orderentryid.material.masterid AS material,orderentryid.auxproperty AS auxproperty,orderentryid.unit AS unit,orderentryid.qty AS qty,orderentryid.baseunit AS baseunit,orderentryid.baseqty AS baseqty,"
                + "billno AS stockno,transactiontypeid AS transactiontype,stockentry.seq AS stockseq,stockentry.materialid AS stock_material,stockentry.materielmasterid.number AS stock_materialnum,stockentry.materielmasterid AS stock_materialmaster1,"
                + "stockentry.materialunitid AS stock_baseunit,stockentry.standqty AS stock_standqty,stockentry.demandqty AS stock_demandqty,stockentry.actissueqty AS stock_actissueqty,stockentry.rejectedqty AS stock_rejectedqty,stockentry.feedingqty AS stock_feedingqty,stockentry.unissueqty AS stock_unissueqty,"
                + "stockentry.iscannegative AS stock_iscannegative,stockentry.sourcetype AS stock_sourcetype,bdproject,tracknumber";
    }

    /**
     * Same header columns as getSelectFields without stock-entry fields, so the result is one row
     * per order entry and stock document after distinct.
     */
    protected String getSelectHeadFields()
    {
        return "orderentryid.headbillno AS mftorder,orderentryid.id AS mftentryid,orderentryid.entryseq AS mftorderseq,orderentryid.bizstatus AS bizstatus,orderentryid.planstatus AS planstatus,orderentryid.taskstatus AS taskstatus,"
                + "orderentryid.material.masterid AS material,orderentryid.auxproperty AS auxproperty,orderentryid.unit AS unit,orderentryid.qty AS qty,orderentryid.baseunit AS baseunit,orderentryid.baseqty AS baseqty,"
                + "billno AS stockno,transactiontypeid AS transactiontype,bdproject,tracknumber";
    }

    /**
     * Builds the header filter list used on pom_mftstock; the five status filters always add a
     * condition, while the others add one only when the user set a value.
     */
    protected List<QFilter> createHeadFilters()
    {
        final FilterInfo filter = getQueryParam().getFilter();
        final List<QFilter> qfList = new ArrayList<>();
        createOrgFilter(filter, qfList);
        createBiztypeFilter(filter, qfList);
        createProductTypeFilter(filter, qfList);
        createStartTimeFilter(filter, qfList);
        createFinishTimeFilter(filter, qfList);
        createPorductDeptFilter(filter, qfList);
        createOrderFilter(filter, qfList);
        createMaterialFilter(filter, qfList);
        createBizStatusFilter(filter, qfList);
        createPlanStatusFilter(filter, qfList);
        createTaskStatusFilter(filter, qfList);
        createPickStatusFilter(filter, qfList);
        createStockFilter(filter, qfList);
        createProjectFilter(filter,qfList);
        createTrackNumberFilter(filter, qfList);
        return qfList;
    }

    /**
     * 创建生产领料单物料过滤条件
     *
     * @param filter
     * @param qfList
     */
    private void createStockFilter(FilterInfo filter, List<QFilter> qfList)
    {
        // 生产领料单物料-始
        DynamicObjectCollection head_materialfrom = filter.getDynamicObjectCollection("head_materialfrom");
        // One selected material becomes a lower bound on material id; several become an "in" set
        // of their ids.
        if (head_materialfrom != null)
        {
            if (head_materialfrom.size() == 1)
            {
                qfList.add(new QFilter("stockentry.materialid", ">=", head_materialfrom.get(0).getPkValue()));
            }
            else
            {
                final Set<Object> idSet = new HashSet<>(head_materialfrom.size());
                head_materialfrom.forEach(obj -> idSet.add(obj.getPkValue()));
                qfList.add(new QFilter("stockentry.materialid", "in", idSet));
            }
        }
        // 生产领料单物料-末
        DynamicObject materialto = filter.getDynamicObject("head_materialto");
        // The upper bound is added independently, so either bound may be used alone.
        if (materialto != null)
        {
            qfList.add(new QFilter("stockentry.materialid", "<=", materialto.getPkValue()));
        }
    }

    /**
     * 创建组织过滤条件
     *
     * @param filter
     * @param qfList
     */
    private void createOrgFilter(FilterInfo filter, List<QFilter> qfList)
    {
        // Restricts to the selected organization by primary key.
        DynamicObject head_org = filter.getDynamicObject("head_org");
        if (head_org != null)
        {
            qfList.add(new QFilter("org", "=", head_org.getPkValue()));
        }
    }

    /**
     * 创建业务类型过滤条件
     *
     * @param filter
     * @param qfList
     */
    private void createBiztypeFilter(FilterInfo filter, List<QFilter> qfList)
    {
        // Filters on the transaction type reached through transactiontypeid, unlike
        // createProductTypeFilter, which filters on transactiontypeid itself.
        DynamicObjectCollection head_biztype = filter.getDynamicObjectCollection("head_biztype");
        if (head_biztype != null)
        {
            final Set<Object> idSet = new HashSet<>(head_biztype.size());
            head_biztype.forEach(obj -> idSet.add(obj.getPkValue()));
            qfList.add(new QFilter("transactiontypeid.transactiontype", "in", idSet));
        }
    }

    /**
     * 创建事务类型过滤条件
     *
     * @param filter
     * @param qfList
     */
    private void createProductTypeFilter(FilterInfo filter, List<QFilter> qfList)
    {
        // Matches transactiontypeid directly against the selected primary keys.
        DynamicObjectCollection head_transactproduct = filter.getDynamicObjectCollection("head_transactproduct");
        if (head_transactproduct != null)
        {
            final Set<Object> idSet = new HashSet<>(head_transactproduct.size());
            head_transactproduct.forEach(obj -> idSet.add(obj.getPkValue()));
            qfList.add(new QFilter("transactiontypeid", "in", idSet));
        }
    }

    /**
     * 创建生产订单号创建过滤条件
     *
     * @param filter
     * @param qfList
     */
    private void createOrderFilter(FilterInfo filter, List<QFilter> qfList)
    {
        //生产订单-始
        String head_orderfrom = filter.getString("head_orderfrom");
        // Order numbers are compared as strings, and both bounds are inclusive.
        if (StringUtils.isNotEmpty(head_orderfrom))
        {
            qfList.add(new QFilter("orderentryid.headbillno", ">=", head_orderfrom));
        }
        //生产订单-末
        String head_orderto = filter.getString("head_orderto");
        if (StringUtils.isNotEmpty(head_orderto))
        {
            qfList.add(new QFilter("orderentryid.headbillno", "<=", head_orderto));
        }
    }

    /**
     * 创建计划开始时间创建过滤条件
     *
     * @param filter
     * @param qfList
     */
    private void createStartTimeFilter(FilterInfo filter, List<QFilter> qfList)
    {
        //计划开始时间-始
        Date beginDate = filter.getDate("begintime");
        //计划开始时间-末
        Date endDate = filter.getDate("endtime");
        // Both bounds share one Calendar; each branch calls setTime first, so no value leaks
        // between them.
        Calendar cal = Calendar.getInstance();
        if (beginDate != null)
        {
            cal.setTime(beginDate);
            // Setting both HOUR and HOUR_OF_DAY to 0 leaves the date at midnight whatever AM/PM
            // field was set.
            cal.set(Calendar.HOUR, 0);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            qfList.add(new QFilter("orderentryid.planbegintime", ">=", cal.getTime()));
        }
        if (endDate != null)
        {
            cal.setTime(endDate);
            cal.set(Calendar.HOUR, 0);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            // The end bound becomes the next midnight with "<", so the whole end day is included;
            // an end date of the 5th at any time gives < 6th 00:00.
            cal.add(Calendar.DAY_OF_MONTH, 1);
            qfList.add(new QFilter("orderentryid.planbegintime", "<", cal.getTime()));
        }
    }

    /**
     * 创建计划完工时间创建过滤条件
     *
     * @param filter
     * @param qfList
     */
    private void createFinishTimeFilter(FilterInfo filter, List<QFilter> qfList)
    {
        //计划完工时间-始
        if (filter.getDate("finishbegin") != null && filter.getDate("finishend") != null)
        {
            Date beginDate = filter.getDate("finishbegin");
            //计划完工时间-末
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
            // Moves to the next midnight so the end day is fully included, as in the start-time
            // filter.
            cal.add(Calendar.DAY_OF_MONTH, 1);
            qfList.add(new QFilter("orderentryid.planendtime", "<", cal.getTime()));
        }
    }

    /**
     * 创建生产部门过滤条件
     *
     * @param filter
     * @param qfList
     */
    private void createPorductDeptFilter(FilterInfo filter, List<QFilter> qfList)
    {
        // Restricts to the selected production department by primary key.
        DynamicObject head_producedept = filter.getDynamicObject("head_producedept");
        if (head_producedept != null)
        {
            qfList.add(new QFilter("orderentryid.producedept", "=", head_producedept.getPkValue()));
        }
    }

    /**
     * 创建生产订物料创建过滤条件
     *
     * @param filter
     * @param qfList
     */
    private void createMaterialFilter(FilterInfo filter, List<QFilter> qfList)
    {
        // The range condition is built by ReportMaterialFilterUtils on the material number; a null
        // result means no condition.
        final DynamicObjectCollection head_productfrom = filter.getDynamicObjectCollection("head_productfrom");
        final DynamicObject head_productto = filter.getDynamicObject("head_productto");
        QFilter bfilter = ReportMaterialFilterUtils.getDynamicObjectFromToFilter(head_productfrom, head_productto, "orderentryid.material.masterid.number", "1");
        if (bfilter != null)
        {
            qfList.add(bfilter);
        }
    }

    /**
     * 创建领料单单据状态过滤条件
     *
     * @param filter
     * @param qfList
     */
    private void createBillStatusFilter(FilterInfo filter, List<QFilter> qfList)
    {
        // Status value parsed like filterResult: the first and last characters are dropped and the
        // rest is split on commas.
        String head_billstatus = filter.getString("head_billstatus");
        qfList.add(new QFilter("billstatus", "in", head_billstatus.substring(1, head_billstatus.length() - 1).split(",")));
    }

    /**
     * 创建生产订单任务完成状态
     *
     * @param filter
     * @param qfList
     */
    private void createTaskStatusFilter(FilterInfo filter, List<QFilter> qfList)
    {
        //任务完成状态-始
        String head_taskstatus = filter.getString("head_taskstatus");
        // The task, plan, business and pick status filters all strip the outer characters and
        // split on commas, then match the codes with "in".
        qfList.add(new QFilter("orderentryid.taskstatus", "in", head_taskstatus.substring(1, head_taskstatus.length() - 1).split(",")));
    }

    /**
     * 创建生产订单计划状态过滤条件
     *
     * @param filter
     * @param qfList
     */
    private void createPlanStatusFilter(FilterInfo filter, List<QFilter> qfList)
    {
        //计划完成状态-始
        String head_planstatus = filter.getString("head_planstatus");
        qfList.add(new QFilter("orderentryid.planstatus", "in", head_planstatus.substring(1, head_planstatus.length() - 1).split(",")));
    }

    /**
     * 创建生产订单业务状态过滤条件
     *
     * @param filter
     * @param qfList
     */
    private void createBizStatusFilter(FilterInfo filter, List<QFilter> qfList)
    {
        //业务完成状态-始
        String head_bizstatus = filter.getString("head_bizstatus");
        qfList.add(new QFilter("orderentryid.bizstatus", "in", head_bizstatus.substring(1, head_bizstatus.length() - 1).split(",")));
    }

    /**
     * 创建生产订单领料状态过滤条件
     *
     * @param filter
     * @param qfList
     */
    private void createPickStatusFilter(FilterInfo filter, List<QFilter> qfList)
    {
        //领料完工状态-始
        String head_pickstatus = filter.getString("head_pickstatus");
        qfList.add(new QFilter("orderentryid.pickstatus", "in", head_pickstatus.substring(1, head_pickstatus.length() - 1).split(",")));
    }

    /**
     * 生成项目bdproject过滤条件
     *
     * @param filter
     * @param qfList
     */
    private void createProjectFilter(FilterInfo filter, List<QFilter> qfList) {
        // Adds no condition when the project filter is absent; otherwise matches bdproject against
        // the selected primary keys.
        DynamicObjectCollection projects = filter.getDynamicObjectCollection("head_bdproject");
        if (projects == null) {
            return;
        }
        List<Object> ids = projects.stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
        qfList.add(new QFilter("bdproject", "in", ids));
    }

    /**
     * 生成跟踪号tracknumber过滤条件
     * @param filter
     * @param qfList
     */
    private void createTrackNumberFilter(FilterInfo filter, List<QFilter> qfList) {
        // Adds no condition when no track-number collection is present; otherwise matches
        // tracknumber against the selected primary keys.
        DynamicObjectCollection trackNumber = filter.getDynamicObjectCollection("head_tracknumber");
        if (trackNumber == null) {
            return;
        }
        List<Object> ids = trackNumber.stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
        qfList.add(new QFilter("tracknumber", "in", ids));
    }
}
