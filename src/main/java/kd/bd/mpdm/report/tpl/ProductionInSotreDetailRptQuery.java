/*
 * Builds the rows of a production in-store detail report: it reads entries of im_mdc_mftmanuinbill
 * that match the report filters, then adds requirement bill number, requirement sequence, batch
 * number and customer to each. query drives the flow. The manuentryid values of the entries feed
 * createOtherDataSet, which looks up pom_mftorder entries, follows plan-order sources into
 * mrp_planorder, and ends with a customer lookup in sm_salorder. Every step that adds data is a
 * left join, so an entry with no matching source still appears, with those extra columns empty.
 * The class name is the Algo key and the prefix of each query name.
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

public class ProductionInSotreDetailRptQuery extends AbstractReportListDataPlugin {

	public static final String algoKey = ProductionInSotreDetailRptQuery.class.getName();

	/**
	 * These are the columns of the dataset built in createOtherDataSet. createNewRow fills its
	 * Object[] in this same order, and otherTypes must keep the same length and order.
	 */
	public static final String[] otherFields = new String[] {
			"entryid",
			"requirebillno", "requirebillseq",
			"batchno" };

	public static final DataType[] otherTypes = new DataType[] {
			DataType.LongType,
			DataType.StringType, DataType.StringType,
			DataType.StringType };

	@Override
	public DataSet query(ReportQueryParam reportQueryParam, Object options) throws Throwable {
		// 初始化数据集
		DataSet manuInBillDataSet = queryManuInBillDataSet();

		// 收集生产订单分录标识，为查询关联需求信息取值。
		Set<Long> entryIds = new HashSet<>(16);
		// Iterates a copy so that manuInBillDataSet itself is still available for the join below.
		// The HashSet drops repeated order entry ids.
		manuInBillDataSet.copy().forEach(row -> entryIds.add(row.getLong("manuentryid")));

		// 初始化关联数据集（需求单据、需求分录、批号和客户信息）
		DataSet otherDataSet = createOtherDataSet(entryIds);

		// Joins on the production order entry id. A bill entry whose order entry was not found
		// keeps its row, with entryid, requirebillno, requirebillseq, batchno and customer empty.
		DataSet resultDataSet = manuInBillDataSet.leftJoin(otherDataSet)
				.on("manuentryid", "entryid")
				.select(manuInBillDataSet.getRowMeta().getFieldNames(), otherDataSet.getRowMeta().getFieldNames())
				.finish();

		String sort = reportQueryParam.getSortInfo();
		if (StringUtils.isNotEmpty(sort)) {
			// The sort info string is passed whole as one orderBy expression, and an empty one
			// leaves the rows unsorted.
			resultDataSet = resultDataSet.orderBy(new String[] { sort });
		}

		return resultDataSet;
	}

	protected DataSet createOtherDataSet(Set<Long> entryIds) {

		// ① 查询生产订单分录的来源单据信息
		DataSet mftOrderDataSet = queryMftOrder(entryIds);

		// 计划订单编号
		Set<String> planOrderNo = new HashSet<>(16);
		// 销售订单编号
		Set<String> saleOrderNo = new HashSet<>(16);

		// Only rows with a non-blank source number go into the two sets. Sources of other types
		// stay in the join but start no further lookup.
		mftOrderDataSet.copy().forEach(row -> {
			String sourceBillType = row.getString("treeentryentity.sourcebilltype");
			String sourceBillNumber = row.getString("treeentryentity.sourcebillnumber");
			if (StringUtils.equals("mrp_planorder", sourceBillType) && StringUtils.isNotBlank(sourceBillNumber)) {
				planOrderNo.add(sourceBillNumber);
			} else if (StringUtils.equals("sm_salorder", sourceBillType) && StringUtils.isNotBlank(sourceBillNumber)) {
				saleOrderNo.add(sourceBillNumber);
			}
		});

		// ② 根据计划订单编号，查询出对应的需求单据与需求分录信息
		DataSet planOrderDataSet = queryPlanOrder(planOrderNo);
		// ③ 如果计划订单中有需求单据，则将其编号加入查询客户信息的集合
		planOrderDataSet.copy().forEach(row -> {
			// Demand bills are added whatever their type. One that is not a sale order finds no
			// customer in the final join.
			String demandbill = row.getString("demandbill");
			if (StringUtils.isNotBlank(demandbill)) {
				saleOrderNo.add(demandbill);
			}
		});

		// ④ 将计划订单、生产订单关联
		DataSet resultDataSet = mftOrderDataSet.leftJoin(planOrderDataSet)
				.on("treeentryentity.sourcebillnumber", "planorder")
				.select(mftOrderDataSet.getRowMeta().getFieldNames(), planOrderDataSet.getRowMeta().getFieldNames())
				.finish();

		// ⑤ 根据关联后的数据集，生成新的结果集
		RowMeta rowMeta = RowMetaFactory.createRowMeta(otherFields, otherTypes);
		DataSetBuilder dataSetBuilder = Algo.create(algoKey).createDataSetBuilder(rowMeta);
		// Writes one output row per row of the plan-order join. createNewRow decides whether the
		// requirement columns come from the order entry or from its plan order.
		resultDataSet.forEach(row -> dataSetBuilder.append(createNewRow(row)));
		DataSet newDataSet = dataSetBuilder.build();

		// ⑥ 将合并后的新结果集与客户信息集再关联一次
		DataSet saleOrderDataSet = querySaleOrder(saleOrderNo);
		// Only customer is taken from the sale order side. A requirebillno that matches no sale
		// order leaves customer empty.
		newDataSet = newDataSet.leftJoin(saleOrderDataSet)
				.on("requirebillno", "saleorder")
				.select(newDataSet.getRowMeta().getFieldNames(),
						new String[] { "customer" })
				.finish();

		return newDataSet;

	}

	/**
	 * Maps a row of the production order and plan order join to the otherFields layout. By default
	 * the requirement columns repeat the entry's own source number and sequence. Example: an entry
	 * sourced from plan order P1, whose demandbill is S7 at demandseq 3, yields requirebillno S7
	 * and requirebillseq 3. If no plan order P1 was found, the left join leaves both null.
	 */
	protected Object[] createNewRow(Row row) {
		long entryId = row.getLong("treeentryentity.id");
		String sourceBillType = row.getString("treeentryentity.sourcebilltype");
		String sourceBillNumber = row.getString("treeentryentity.sourcebillnumber");
		String sourceEntrySeq = row.getString("treeentryentity.sourceentryseq");
		String batchno = row.getString("treeentryentity.batchno");
		// 先赋值生产订单分录的默认来源
		Object[] values = new Object[4];
		values[0] = entryId;
		values[1] = sourceBillNumber;
		values[2] = sourceEntrySeq;
		values[3] = batchno;
		// 来源为计划订单时，赋值成计划订单的需求来源
		if (StringUtils.equals("mrp_planorder", sourceBillType)) {
			values[1] = row.getString("demandbill");
			values[2] = row.getString("demandseq");
		}
		return values;
	}

	/**
	 * The bill number comes back under the alias planorder, which createOtherDataSet matches
	 * against the order entry's sourcebillnumber.
	 */
	protected DataSet queryPlanOrder(Set<String> planOrderNo) {
		String properties = "billno AS planorder,demandbill,demandseq";
		QFilter qFilter = new QFilter("billno", "in", planOrderNo);
		return QueryServiceHelper.queryDataSet(algoKey + "_queryPlanOrder", "mrp_planorder",
				properties, new QFilter[] { qFilter }, null);
	}

	/**
	 * Aliased to saleorder for the join on requirebillno. The set holds both direct sale order
	 * sources and plan order demand bills.
	 */
	protected DataSet querySaleOrder(Set<String> saleOrderNo) {
		String properties = "billno AS saleorder,customer";
		QFilter qFilter = new QFilter("billno", "in", saleOrderNo);
		return QueryServiceHelper.queryDataSet(algoKey + "_querySaleOrder", "sm_salorder",
				properties, new QFilter[] { qFilter }, null);
	}

	protected DataSet queryMftOrder(Set<Long> entryIds) {
		String properties = "treeentryentity.id,treeentryentity.sourcebilltype,"
				+ "treeentryentity.sourcebillnumber,treeentryentity.sourceentryseq,treeentryentity.batchno";
		QFilter qFilter = new QFilter("treeentryentity.id", "in", entryIds);
		return QueryServiceHelper.queryDataSet(algoKey + "_queryMftOrder", "pom_mftorder",
				properties, new QFilter[] { qFilter }, null);
	}

	protected DataSet queryManuInBillDataSet() {

		List<QFilter> qFilters = createHeadFilters();
		// Besides the user's filters, only bills with billstatus C and productiondomain A are
		// read. These are added to the list that createHeadFilters returns, so that list must stay
		// mutable.
		qFilters.add(new QFilter("billstatus", "=", "C"));
		qFilters.add(new QFilter("productiondomain", "=", "A"));

		String properties = getSelectFields();
		QFilter[] filters = qFilters.toArray(new QFilter[0]);
		return QueryServiceHelper.queryDataSet(algoKey + "_queryManuInBillDataSet",
				"im_mdc_mftmanuinbill", properties, filters, null);
	}

	/**
	 * The aliases become the report's column keys. manuentryid is required by the join in query,
	 * and because billentry fields are selected the result has one row per bill entry.
	 */
	protected String getSelectFields() {
		return "billno AS inbill,creator AS creator,createtime AS createtime,"
				+ "modifier AS modifier,modifytime AS modifytime,auditor AS auditor,"
				+ "auditdate AS audittime,invscheme AS transaction,org AS storeorg,"
				+ "productionorg AS productionorg,biztime AS bizdate,billstatus AS billstatus,"
				+ "settlecurrency AS currency,billentry.seq AS inbillseq,"
				+ "billentry.material.masterid AS material,billentry.producttype AS producttype,"
				+ "billentry.qualitystatus AS qualitystatus,billentry.qty AS qty,"
				+ "billentry.unit AS unit,billentry.baseunit AS baseunit,"
				+ "billentry.baseqty AS baseqty,billentry.unit2nd AS assistantunit,"
				+ "billentry.qtyunit2nd AS assistantqty,billentry.lotnumber AS lotnumber,"
				+ "billentry.price AS price,billentry.amount AS amount,billentry.manubill AS mftorder,"
				+ "billentry.manuentry AS mftotderseq,billentry.manuentryid AS manuentryid,"
				+ "billentry.warehouse AS warehouse,"
				+ "billentry.location AS location,billentry.entrycomment AS remark,"
				+ "billentry.project AS bdproject,billentry.wbs AS wbs,billentry.tracknumber AS tracknumber";
	}

	/**
	 * Turns the report's filter panel, read through getQueryParam() rather than query's argument,
	 * into QFilters on the in-store bill. Each filter is added only when its value is present.
	 */
	protected List<QFilter> createHeadFilters() {
		FilterInfo filterInfo = this.getQueryParam().getFilter();
		List<QFilter> qFilterList = new ArrayList<>(16);
		// 查询生产组织
		DynamicObject head_org = filterInfo.getDynamicObject("head_org");
		if (head_org != null) {
			qFilterList.add(new QFilter("productionorg", "=", head_org.getPkValue()));
		}

		// 查询库存组织
		DynamicObject head_storeorg = filterInfo.getDynamicObject("head_storeorg");
		if (head_storeorg != null) {
			qFilterList.add(new QFilter("org", "=", head_storeorg.getPkValue()));
		}

		// One Calendar serves both bounds. Each block resets every time field, so nothing carries
		// over from the begin time.
		Calendar cal = Calendar.getInstance();
		Date beginTime = filterInfo.getDate("begintime");
		if (beginTime != null) {
			cal.setTime(beginTime);
			// A begin time of 15:42:10.500 becomes 00:00:00.000 of the same day.
			cal.set(Calendar.HOUR, 0);
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			qFilterList.add(new QFilter("biztime", ">=", cal.getTime()));
		}

		Date endTime = filterInfo.getDate("endtime");
		if (endTime != null) {
			// Truncated the same way, then moved a day on, so the upper bound is the midnight after
			// the chosen end day and the whole end day is included.
			cal.setTime(endTime);
			cal.set(Calendar.HOUR, 0);
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			cal.add(Calendar.DATE, 1);
			qFilterList.add(new QFilter("biztime", "<", cal.getTime()));
		}

		// 查询物料
		DynamicObjectCollection head_materialFromCollection = filterInfo.getDynamicObjectCollection("head_materialfrom");
		DynamicObject head_materialTo = filterInfo.getDynamicObject("head_materialto");
		// Builds the material range on the material master number from the multi-select "from"
		// field and the single "to" field. A null result adds no filter.
		QFilter bfilter = ReportMaterialFilterUtils.getDynamicObjectFromToFilter(head_materialFromCollection,
				head_materialTo,
				"billentry.material.masterid.number",
				"1");

		if (bfilter != null) {
			qFilterList.add(bfilter);
		}

		// 查询生产订单
		String head_orderfrom = filterInfo.getString("head_orderfrom");
		if (StringUtils.isNotEmpty(head_orderfrom)) {
			// From and to are independent, so either one alone gives an open-ended range on
			// billentry.manubill. The values are the bill numbers that the form plugin writes back
			// after the order list closes.
			qFilterList.add(new QFilter("billentry.manubill", ">=", head_orderfrom));
		}

		String head_orderto = filterInfo.getString("head_orderto");
		if (StringUtils.isNotEmpty(head_orderto)) {
			qFilterList.add(new QFilter("billentry.manubill", "<=", head_orderto));
		}

		DynamicObjectCollection projects = filterInfo.getDynamicObjectCollection(
				"head_bdproject");
		// Only a null collection skips its filter. Projects, WBS and track numbers are each
		// matched by the primary keys of the selected records.
		if (projects != null) {
			List<Object> ids = projects.stream()
					.map(DataEntityBase::getPkValue)
					.collect(Collectors.toList());
			qFilterList.add(new QFilter("billentry.project", "in", ids));
		}

		DynamicObjectCollection wbsCollection = filterInfo.getDynamicObjectCollection("head_wbs");
		if (wbsCollection != null) {
			List<Object> ids = wbsCollection.stream()
					.map(DataEntityBase::getPkValue)
					.collect(Collectors.toList());
			qFilterList.add(new QFilter("billentry.wbs", "in", ids));
		}

		DynamicObjectCollection trackNumber = filterInfo.getDynamicObjectCollection("head_tracknumber");
		if (trackNumber != null) {
			List<Object> ids = trackNumber.stream()
					.map(DataEntityBase::getPkValue)
					.collect(Collectors.toList());
			qFilterList.add(new QFilter("billentry.tracknumber", "in", ids));
		}

		return qFilterList;
	}
}
