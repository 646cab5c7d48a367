/*
 * Builds the rows of a production warehouse-receipt detail report. query loads receipt lines from
 * im_mdc_mftmanuinbill, filtered by the report header, and collects their production-order entry
 * ids. createOtherDataSet uses those ids to fetch pom_mftorder entries and reduces each entry to
 * an entry id, a requirement bill number and a requirement line. For entries sourced from
 * mrp_planorder, those two values come from the plan order's demand bill. That three-column
 * dataset is left-joined back onto the receipt lines by manuentryid, and the rows are then
 * reformatted and sorted.
 */
package kd.bd.mpdm.report.prop;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.mftorder.utils.ReportUtils;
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
 * @Description: 生产入库明细表 服务器类
 */
public class PropInSotreDetailRptQuery extends AbstractReportListDataPlugin {

    /**
     * Serves as the Algo key for the dataset builder and as the prefix of every query name, so
     * each query in this class carries a distinct name.
     */
    public static final String algoKey = PropInSotreDetailRptQuery.class.getName();
    public static final String MPDM_PROPINSTOREDETAIL = "mpdm_propinstoredetail";
    /**
     * otherFields and otherTypes are paired by position when createOtherDataSet builds its
     * RowMeta, and createNewRow fills its array in the same order, so all three must stay the same
     * length and order.
     */
    public static final String[] otherFields = { "entryid", "requirebillno", "requirebillseq" };
    public static final DataType[] otherTypes = { DataType.LongType, DataType.StringType, DataType.StringType };

    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object obj) throws Throwable {
        FilterInfo filterInfo = reportQueryParam.getFilter();
        // 查询生产入库单据 v1
        DataSet manuInBillDataSet = queryManuInBillDataSet();
        // 需求单据字段
        final Set<Long> entryIds = new HashSet<>(16);
        // A copy is iterated so the original dataset can still be joined below and its row meta
        // read. The HashSet keeps each entry id once when several receipt lines point at the same
        // order entry.
        manuInBillDataSet.copy().forEach(row -> {
            entryIds.add(row.getLong("manuentryid"));
        });
        // v2
        final DataSet other = createOtherDataSet(entryIds);
        // v1 join v2
        DataSet results = manuInBillDataSet.leftJoin(other)
                .on("manuentryid", "entryid")
                .select(manuInBillDataSet.getRowMeta().getFieldNames(),
                        other.getRowMeta().getFieldNames())
                .finish();
        // 转码
        results = ReportUtils.fieldTypeIntToString(results, new String[] { "mftotderseq" });
        // Each ReportUtils call returns a new dataset, so the result must be reassigned every time
        // or the conversion is lost.
        results = ReportUtils.fieldTypeIntToString(results, new String[] { "inbillseq" });
        // 加虚拟列
        results = ReportUtils.joinAuxProperty(results, "hide_auxproperty", "auxproperty");
        // 排序
        String sort =  reportQueryParam.getSortInfo();
        // With no sort info from the report, rows are ordered by production order, then its entry
        // sequence, then material number. Otherwise the sort string is passed as a single orderBy
        // expression.
        if (StringUtils.isEmpty(sort)) {
            results = results.orderBy(new String[] { "mftorder", "mftotderseq", "materialnum" });
        } else {
            results = results.orderBy(new String [] { sort });
        }
        return results;
    }

    /**
     * Returns one row per matching production-order entry, in the otherFields layout. The order
     * entries are first split by source type, then left-joined to their plan orders, and
     * createNewRow picks the values for each joined row.
     */
    protected DataSet createOtherDataSet(Set<Long> entryIds) {
        // 根据生产订单分录id查询生产订单
        DataSet mftOrderDataSet = queryMftOrder(entryIds);

        // 分类需求单据
        Set<String> planOrderNo = new HashSet<>(16);
        Set<String> saleOrderNo = new HashSet<>(16);
        mftOrderDataSet.copy().forEach(row -> {
            final String sourceBillType = row.getString("treeentryentity.sourcebilltype");
            final String sourceBillNumber = row.getString("treeentryentity.sourcebillnumber");
            // Blank source bill numbers are skipped, so only real plan order numbers reach the IN
            // filter in queryPlanOrder.
            if (StringUtils.equals("mrp_planorder", sourceBillType)
                    && StringUtils.isNotBlank(sourceBillNumber)) {
                planOrderNo.add(sourceBillNumber);
            } else if (StringUtils.equals("sm_salorder", sourceBillType)
                    && StringUtils.isNotBlank(sourceBillNumber)) {
                saleOrderNo.add(sourceBillNumber);
            }
        });

        // 根据计划订单编号查询计划订单
        DataSet planOrderDataSet = queryPlanOrder(planOrderNo);
        // 分类需求单据编号
        planOrderDataSet.copy().forEach(row -> {
            final String demandbill = row.getString("demandbill");
            if (StringUtils.isNotBlank(demandbill)) {
                saleOrderNo.add(demandbill);
            }
        });

        // The plan order's billno, aliased planorder, is matched against the entry's source bill
        // number. The left join keeps entries that have no plan order, and their demandbill and
        // demandseq are null.
        DataSet resultDataSet = mftOrderDataSet.leftJoin(planOrderDataSet)
                .on("treeentryentity.sourcebillnumber", "planorder")
                .select(mftOrderDataSet.getRowMeta().getFieldNames(),
                        planOrderDataSet.getRowMeta().getFieldNames())
                .finish();

        // 转换存储结果
        RowMeta rowMeta = RowMetaFactory.createRowMeta(otherFields, otherTypes);
        // Builder rows are positional, so each array appended below must follow rowMeta's field
        // order.
        DataSetBuilder dataSetBuilder = Algo.create(algoKey).createDataSetBuilder(rowMeta);
        // resultDataSet is iterated directly, not through a copy, because nothing reads it
        // afterwards.
        resultDataSet.forEach(row -> {
            dataSetBuilder.append(createNewRow(row));
        });
        return dataSetBuilder.build();
    }

    /**
     * Chooses the requirement bill per joined row. For example, entry 1001 sourced from
     * mrp_planorder, whose plan order has demandbill SO-9 and demandseq 2, becomes {1001, "SO-9",
     * "2"}. An entry of any other source type keeps {id, sourcebillnumber, sourceentryseq}. A
     * plan-order entry whose plan order was not found gets null bill and line.
     */
    protected Object[] createNewRow(Row row) {
        final long entryId = row.getLong("treeentryentity.id");
        final String sourceBillType = row.getString("treeentryentity.sourcebilltype");
        final String sourceBillNumber = row.getString("treeentryentity.sourcebillnumber");
        final String sourceEntrySeq = row.getString("treeentryentity.sourceentryseq");
        Object[] values = new Object[] { entryId, sourceBillNumber, sourceEntrySeq };
        if (StringUtils.equals("mrp_planorder", sourceBillType)) {
            values[1] = row.getString("demandbill");
            values[2] = row.getString("demandseq");
        }
        return values;
    }

    /**
     * Aliases billno to planorder so it can serve as the join key in createOtherDataSet without
     * colliding with any order column.
     */
    protected DataSet queryPlanOrder(Set<String> planOrderNo) {
        String properties = "billno AS planorder,demandbill,demandseq";
        final QFilter qFilter = new QFilter("billno", "in", planOrderNo);
        return QueryServiceHelper.queryDataSet(algoKey + "_queryPlanOrder", "mrp_planorder", properties,
                new QFilter[] { qFilter }, null);
    }

    /**
     * Fetches sale orders by bill number, returning the customer id together with the customer
     * name and number under report column aliases.
     */
    protected DataSet querySaleOrder(Set<String> saleOrderNo) {
        String properties = "billno AS saleorder,customer,customer.name as customertoname,customer.number as customernum";
        final QFilter qFilter = new QFilter("billno", "in", saleOrderNo);
        return QueryServiceHelper.queryDataSet(algoKey + "_querySaleOrder", "sm_salorder", properties,
                new QFilter[] { qFilter }, null);
    }

    /**
     * The selected fields keep their dotted entry paths as column names, and createOtherDataSet
     * and createNewRow read them by exactly those strings.
     */
    protected DataSet queryMftOrder(Set<Long> entryIds) {
        String properties = "treeentryentity.id,"
                + "treeentryentity.sourcebilltype,"
                + "treeentryentity.sourcebillnumber,"
                + "treeentryentity.sourceentryseq";
        final QFilter qFilter = new QFilter("treeentryentity.id", "in", entryIds);
        return QueryServiceHelper.queryDataSet(algoKey + "_queryMftOrder", "pom_mftorder", properties,
                new QFilter[] { qFilter }, null);
    }

    /**
     * Combines the header conditions with fixed billstatus and productiondomain conditions. This
     * relies on createHeadFilters returning a list that can still be added to.
     */
    protected DataSet queryManuInBillDataSet() {
        List<QFilter> qFilters = createHeadFilters();
        qFilters.add(new QFilter("billstatus", "=", "C"));
        qFilters.add(new QFilter("productiondomain", "=", "E"));
        String properties = getSelectFields();
        final QFilter[] filters = qFilters.toArray(new QFilter[0]);
        return QueryServiceHelper.queryDataSet(algoKey + "_queryManuInBillDataSet",
                "im_mdc_mftmanuinbill", properties, filters, null);
    }

    /**
     * The aliases are the report's column keys. query, ReportUtils and the default sort read
     * inbillseq, mftotderseq, manuentryid, hide_auxproperty, mftorder and materialnum by alias, so
     * renaming any of them breaks those steps.
     */
    protected String getSelectFields() {
        return "billno AS inbill," + // 入库单号
                "invscheme AS transaction," + // 事务类型
                "invscheme.name AS transactionname," + // 事务类型名称
                "org AS storeorg," + // 库存组织
                "org.name AS storeorgname," + // 库存组织名称
                "productionorg AS productionorg," + // 生产组织
                "productionorg.name AS productionorgname," + // 生产组织名称
                "biztime AS bizdate," + // 业务日期
                "billstatus AS billstatus," + // 单据状态
                "settlecurrency AS currency," + // 币别
                "settlecurrency.name AS currencyname," + // 币别名称
                "billentry.seq AS inbillseq," + // 单据的分录行号
                "billentry.material.masterid AS material," + // 物料id
                "billentry.material.masterid.number AS materialnum," + // 物料编码
                "billentry.material.masterid.name AS materialtoname," + // 物料名称
                "billentry.material.masterid.modelnum AS modeltonum," + // 规格型号
                "billentry.auxpty AS hide_auxproperty," + // 隐藏：辅助属性
                "billentry.producttype AS producttype," + // 产品类型
                "billentry.qualitystatus AS qualitystatus," + // 质量状态
                "billentry.qty AS qty," + // 数量
                "billentry.unit AS unit," + // 单位
                "billentry.unit.name AS unitname," + // 单位名称
                "billentry.baseunit AS baseunit," + // 基本单位
                "billentry.baseunit.name AS baseunitname," + // 基本单位名称
                "billentry.baseqty AS baseqty," + // 基本数量
                "billentry.unit2nd AS assistantunit," + // 辅助单位
                "billentry.unit2nd.name AS assistantunitname," + // 辅助单位名称
                "billentry.qtyunit2nd AS assistantqty," + // 辅助单位数量
                "billentry.price AS price," + // 单价
                "billentry.amount AS amount," + // 金额
                "billentry.manubill AS mftorder," + // 生产订单
                "billentry.manuentry AS mftotderseq," + // 生产订单的分录行号
                "billentry.manuentryid AS manuentryid," + // 生产订单分录id
                "billentry.warehouse AS warehouse," + // 仓库
                "billentry.warehouse.name AS warehousename," + // 仓库名称
                "billentry.location AS location," + // 仓位
                "billentry.location.name AS locationname," + // 仓位名称
                "billentry.productline AS productline," + // 生产线
                "billentry.productline.name AS productlinename," + // 生产线名称
                "billentry.entrycomment AS remark";
    }

    /**
     * 根据表头构建查询条件
     */
    protected List<QFilter> createHeadFilters() {
        // 获取过滤条件参数
        FilterInfo filterInfo = getQueryParam().getFilter();
        // Each header value adds a condition only when it is present. An empty header therefore
        // returns an empty list, apart from whatever the material helper returns.
        List<QFilter> qFilterList = new ArrayList<>(16);
        // 生产组织
        final DynamicObject head_org = filterInfo.getDynamicObject("head_org");
        if (head_org != null) {
            qFilterList.add(new QFilter("productionorg", "=", head_org.getPkValue()));
        }
        // 库存组织
        final DynamicObject head_storeorg = filterInfo.getDynamicObject("head_storeorg");
        if (head_storeorg != null) {
            qFilterList.add(new QFilter("org", "=", head_storeorg.getPkValue()));
        }
        // One Calendar serves both dates. Each branch calls setTime first, so nothing from the
        // begin date carries into the end date.
        Calendar cal = Calendar.getInstance();
        // 开始时间
        Date beginTime = filterInfo.getDate("begintime");
        if (beginTime != null) {
            cal.setTime(beginTime);
            // HOUR and HOUR_OF_DAY are both zeroed, along with the smaller fields, to truncate to
            // midnight. For example, a begin time of 15:40:12 becomes 00:00:00.000 of that day, so
            // the whole begin day is included.
            cal.set(Calendar.HOUR, 0);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            qFilterList.add(new QFilter("biztime", ">=", cal.getTime()));
        }
        // 结束时间
        Date endTime = filterInfo.getDate("endtime");
        // The end date gets the same truncation to midnight, then moves to the next midnight and
        // is used with "<", so the whole end day is included.
        if (endTime != null) {
            cal.setTime(endTime);
            cal.set(Calendar.HOUR, 0);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            cal.add(Calendar.DATE, 1);
            qFilterList.add(new QFilter("biztime", "<", cal.getTime()));
        }
        // 物料
        final DynamicObjectCollection head_materialFromCollection = filterInfo
                .getDynamicObjectCollection("head_materialfrom");
        final DynamicObject head_materialTo = filterInfo.getDynamicObject("head_materialto");
        // ReportMaterialFilterUtils builds the material-number condition from the multi-select
        // from-collection and the single to-value. A null result adds no condition.
        QFilter bfilter = ReportMaterialFilterUtils.getDynamicObjectFromToFilter(head_materialFromCollection,
                head_materialTo, "billentry.material.masterid.number",
                "2");
        if (bfilter != null) {
            qFilterList.add(bfilter);
        }
        // 生产订单
        final String head_orderfrom = filterInfo.getString("head_orderfrom");
        if (StringUtils.isNotEmpty(head_orderfrom)) {
            // Order bounds are compared against billentry.manubill as given, and each bound is
            // inclusive. Either one may be set without the other.
            qFilterList.add(new QFilter("billentry.manubill", ">=", head_orderfrom));
        }
        // 生产订单
        final String head_orderto = filterInfo.getString("head_orderto");
        if (StringUtils.isNotEmpty(head_orderto)) {
            qFilterList.add(new QFilter("billentry.manubill", "<=", head_orderto));
        }
        // 生产线
        final DynamicObjectCollection productlines = filterInfo
                .getDynamicObjectCollection("head_productline");
        // Only a null collection is skipped. The selected production lines are mapped to their
        // primary keys for the IN condition.
        if (productlines != null) {
            List<Object> ids = productlines.stream().map(DataEntityBase::getPkValue)
                    .collect(Collectors.toList());
            qFilterList.add(new QFilter("billentry.productline", "in", ids));
        }
        return qFilterList;
    }

}
