/*
 * Drives the filter panel and result grid of a summary report that runs against either outsourced
 * orders (om_mftorder) or production orders, chosen by the "order" custom parameter and read
 * through getOrderEntity. On open it sets the form caption, defaults the organisation and date
 * ranges, and relabels the order fields to match the order entity. F7 lookups are narrowed by the
 * chosen organisation, order entity, business types and projects. Order-number fields open a list
 * of that entity, and the row picked there is written back in closedCallBack. propertyChanged
 * keeps linked fields in step, verifyQuery reports every missing condition at once, and
 * beforeQuery passes the order entity and form id on to the query side.
 */
package kd.bd.mpdm.report.tpl;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.business.productdept.ProductDeptQueryHelper;
import kd.bd.mpdm.common.mftorder.utils.ReportUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulComboEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.report.ReportList;
import kd.bos.report.events.CellStyleRule;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * Implements the F7 and hyperlink listener interfaces itself, so registerListener attaches this
 * one instance to every control it watches.
 */
public class ReqOutGroupRptPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener, HyperLinkClickListener {

	/**
	 * Used only by wbsFilter, to record a failed WBS service call.
	 */
	private static Log logger = LogFactory.getLog(ReqOutGroupRptPlugin.class);

	/**
	 * Field keys of the project and WBS filters; propertyChanged and wbsFilter use them to keep
	 * the two selections consistent.
	 */
	public static final String KEY_BDPROJECT = "bdproject";
	public static final String KEY_WBS = "wbs";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		TextEdit t = this.getControl("order");
		t.addClickListener(this);
		t = this.getControl("orderto");
		t.addClickListener(this);
		BasedataEdit edit = this.getControl("producedept");
		edit.addBeforeF7SelectListener(this);
		edit = this.getControl("transactproduct");
		edit.addBeforeF7SelectListener(this);
		edit = this.getControl("biztype");
		edit.addBeforeF7SelectListener(this);
		edit = this.getControl("org");
		edit.addBeforeF7SelectListener(this);
		edit = this.getControl(KEY_BDPROJECT);
		edit.addBeforeF7SelectListener(this);
		edit = this.getControl(KEY_WBS);
		edit.addBeforeF7SelectListener(this);
		ReportList reportList = this.getControl("reportlistap");
		reportList.addHyperClickListener(this);
	}

	@Override
	public void afterBindData(EventObject e) {
		// Prefixes the captions of both order fields with a word matching the order entity,
		// keeping the field's own display name after it.
		if ("om_mftorder".equals(getOrderEntity())) {
			TextEdit control = this.getControl("order");
			control.setCaption(new LocaleString(String.format(ResManager.loadKDString("委外%s", "ReqOutGroupRptPlugin_2", "bd-mpdm-report", new Object[0]),
					control.getDisplayName().getLocaleValue())));
			control = this.getControl("orderto");
			control.setCaption(new LocaleString(String.format(ResManager.loadKDString("委外%s", "ReqOutGroupRptPlugin_2", "bd-mpdm-report", new Object[0]),
					control.getDisplayName().getLocaleValue())));
		} else {
			TextEdit control = this.getControl("order");
			control.setCaption(new LocaleString(String.format(ResManager.loadKDString("生产%s", "ReqOutGroupRptPlugin_4", "bd-mpdm-report", new Object[0]),
					control.getDisplayName().getLocaleValue())));
			control = this.getControl("orderto");
			control.setCaption(new LocaleString(String.format(ResManager.loadKDString("生产%s", "ReqOutGroupRptPlugin_4", "bd-mpdm-report", new Object[0]),
					control.getDisplayName().getLocaleValue())));
			// Only the production variant replaces the grouping-dimension options and hides the
			// supplier and purchase fields.
			MulComboEdit mol = this.getControl("grouptype");
			mol.setComboItems(this.getComboItem());
			this.getView().setVisible(Boolean.FALSE, new String[] { "supplier", "purchase" });
		}
	}

	/**
	 * Builds the grouping-dimension options with values A, B, D, E, F, G and H; E, G and H are
	 * added but hidden, so they remain valid values without being offered to the user.
	 */
	private List<ComboItem> getComboItem() {
		List<ComboItem> items = new ArrayList<ComboItem>(7);
		ComboItem item1 = new ComboItem();
		item1.setCaption(new LocaleString(ResManager.loadKDString("业务类型", "ReqOutGroupRptPlugin_6", "bd-mpdm-report", new Object[0])));
		item1.setValue("A");
		items.add(item1);
		item1 = new ComboItem();
		item1.setCaption(new LocaleString(ResManager.loadKDString("生产事务类型", "ReqOutGroupRptPlugin_7", "bd-mpdm-report", new Object[0])));
		item1.setValue("B");
		items.add(item1);
		item1 = new ComboItem();
		item1.setCaption(new LocaleString(ResManager.loadKDString("生产部门", "ReqOutGroupRptPlugin_8", "bd-mpdm-report", new Object[0])));
		item1.setValue("D");
		items.add(item1);
		item1 = new ComboItem();
		item1.setCaption(new LocaleString(ResManager.loadKDString("产品编码", "ReqOutGroupRptPlugin_9", "bd-mpdm-report", new Object[0])));
		item1.setValue("E");
		item1.setItemVisible(false);
		items.add(item1);
		item1 = new ComboItem();
		item1.setCaption(new LocaleString(ResManager.loadKDString("生产工单行", "ReqOutGroupRptPlugin_10", "bd-mpdm-report", new Object[0])));
		item1.setValue("F");
		items.add(item1);
		item1 = new ComboItem();
		item1.setCaption(new LocaleString(ResManager.loadKDString("计划开工日期", "ReqOutGroupRptPlugin_11", "bd-mpdm-report", new Object[0])));
		item1.setValue("G");
		item1.setItemVisible(false);
		items.add(item1);
		item1 = new ComboItem();
		item1.setCaption(new LocaleString(ResManager.loadKDString("计划完工日期", "ReqOutGroupRptPlugin_12", "bd-mpdm-report", new Object[0])));
		item1.setValue("H");
		item1.setItemVisible(false);
		items.add(item1);
		return items;
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// The default organisation comes from ReportUtils, keyed by the app id and this report's
		// entity name.
		getModel().setItemValueByID("org", ReportUtils.getDefaultHeadOrg(getView().getFormShowParameter().getAppId(), getModel().getDataEntityType().getName()));
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.MONTH, 0);
		// Only the day is reset, so both start dates keep the current time of day; opened at 14:30
		// on the 17th, the ranges run from the 1st at 14:30 to now.
		cal.set(Calendar.DAY_OF_MONTH, 1);
		getModel().setValue("begintime", cal.getTime());
		getModel().setValue("endtime", new Date());
		getModel().setValue("finishbegin", cal.getTime());
		getModel().setValue("finishend", new Date());
	}

	@Override
	public void beforeClick(BeforeClickEvent evt) {
		Control source = (Control) evt.getSource();
		String fieldKey = source.getKey();
		// Both order fields need an organisation first; without one the click is cancelled and a
		// tip is shown.
		if ("order".equals(fieldKey) || "orderto".equals(fieldKey)) {
			DynamicObject org = (DynamicObject) this.getModel().getValue("org");
			if (org == null) {
				evt.setCancel(true);
				getView().showTipNotification(ResManager.loadKDString("请先录入“生产组织”。", "ReqOutGroupRptPlugin_1", "bd-mpdm-report", new Object[0]));
				return;
			}
			ListShowParameter listShowParameter = ShowFormHelper.createShowListForm(getOrderEntity(), false);
			// The field key becomes the callback action id, which tells closedCallBack which field
			// to fill.
			listShowParameter.setCloseCallBack(new CloseCallBack(this, fieldKey));
			List<QFilter> filters = listShowParameter.getListFilterParameter().getQFilters();
			// Only orders with bill status "C" in the selected organisation are listed.
			filters.add(new QFilter("billstatus", "=", "C"));
			filters.add(new QFilter("org", "=", org.getPkValue()));
			this.getView().showForm(listShowParameter);
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		String actionId = evt.getActionId();
		Object returnData = evt.getReturnData();
		// Return data is null when the list is closed without a pick, and the field is then left
		// as it was.
		if (returnData == null) {
			return;
		}
		ListSelectedRowCollection list = (ListSelectedRowCollection)returnData;
		// The list was opened single-select, so only the first selected row's bill number is
		// written into the field named by the action id.
		getModel().setValue(actionId, list.get(0).getBillNo());
	}

	@Override
	public void beforeQuery(ReportQueryParam queryParam) {
		// The query side reads the order entity and this report's form id from these custom
		// parameters.
		queryParam.getCustomParam().put("order", getOrderEntity());
		queryParam.getCustomParam().put("reportentity", this.getView().getFormShowParameter().getFormId());
	}

	@Override
	public boolean verifyQuery(ReportQueryParam queryParam) {
		return verifyQueryImp(queryParam);
	}

	/**
	 * Collects every failed check into one message instead of stopping at the first, and returns
	 * false if any text was gathered.
	 */
	private boolean verifyQueryImp(ReportQueryParam queryParam) {
		FilterInfo filter = queryParam.getFilter();
		StringBuilder sb = new StringBuilder();
		if (filter.getValue("org") == null) {
			sb.append(ResManager.loadKDString("“生产组织”不能为空。\n", "ReqOutGroupRptPlugin_13", "bd-mpdm-report", new Object[0]));
		}
		boolean flag = true;
		// The planned-start range must have both bounds; when either is missing, the finish-range
		// comparisons below are skipped because they need both start dates.
		if (filter.getValue("begintime") == null || filter.getValue("endtime") == null) {
			sb.append(ResManager.loadKDString("“计划开工日期”不能为空。\n", "ReqOutGroupRptPlugin_14", "bd-mpdm-report", new Object[0]));
			flag = false;
		}
		if (flag) {
			Date begintime = filter.getDate("begintime");
			Date endtime = filter.getDate("endtime");
			if (filter.getValue("finishbegin") != null || filter.getValue("finishend") != null) {
				Date finishbegin = filter.getDate("finishbegin");
				Date finishend = filter.getDate("finishend");
				// Each finish bound is compared with the matching start bound and may be null on
				// its own; for example, a start range beginning on the 1st with a finish range
				// beginning on the 30th of the previous month adds the first message.
				if (finishbegin != null && finishbegin.before(begintime)) {
					sb.append(ResManager.loadKDString("最早计划完工日期不能早于最早计划开工日期。\n", "ReqOutGroupRptPlugin_15", "bd-mpdm-report", new Object[0]));
				}
				if (finishend != null && finishend.before(endtime)) {
					sb.append(ResManager.loadKDString("最晚计划完工日期不能早于最晚计划开工日期。\n", "ReqOutGroupRptPlugin_16", "bd-mpdm-report", new Object[0]));
				}
			}
		}
		// The status and grouping fields are all mandatory, each adding its own line to the
		// message.
		if (filter.getValue("bizstatus") == null) {
			sb.append(ResManager.loadKDString("“业务状态”不能为空。\n", "ReqOutGroupRptPlugin_17", "bd-mpdm-report", new Object[0]));
		}
		if (filter.getValue("planstatus") == null) {
			sb.append(ResManager.loadKDString("“计划状态”不能为空。\n", "ReqOutGroupRptPlugin_18", "bd-mpdm-report", new Object[0]));
		}
		if (filter.getValue("taskstatus") == null) {
			sb.append(ResManager.loadKDString("“任务状态”不能为空。\n", "ReqOutGroupRptPlugin_19", "bd-mpdm-report", new Object[0]));
		}
		if (filter.getValue("grouptype") == null) {
			sb.append(ResManager.loadKDString("“汇总维度”不能为空。\n", "ReqOutGroupRptPlugin_20", "bd-mpdm-report", new Object[0]));
		}
		if (sb.length() != 0) {
			this.getView().showMessage(ResManager.loadKDString("请填写完整的查询条件。", "ReqOutGroupRptPlugin_21", "bd-mpdm-report", new Object[0]), sb.toString(),
					MessageTypes.Default);
			return false;
		} else {
			return true;
		}
	}

	/**
	 * The organisation lookup is limited by permissions; every other lookup requires an
	 * organisation and is then narrowed per field.
	 */
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		String propertyName = evt.getProperty().getName();
		if ("org".equals(propertyName)) {
			long userID = RequestContext.get().getCurrUserId();
			String appId = this.getView().getFormShowParameter().getAppId();
			// Asks the permission service which organisations the current user may use in this app
			// and report entity for the fixed permission item.
			HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(userID, appId, 
					getModel().getDataEntityType().getName(), "47150e89000000ac");
			// Users with rights to all organisations see the unfiltered list; everyone else is
			// restricted to the permitted ids, with sub-organisations included.
			if (!result.hasAllOrgPerm()) {
				ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
				listShowParameter.getListFilterParameter().getQFilters()
						.add(new QFilter("id", "in", result.getHasPermOrgs()));
				listShowParameter.setCustomParam("isIncludeAllSub", Boolean.TRUE);
			}
		} else {
			// WBS also passes through this branch, so a missing organisation cancels its lookup
			// before wbsFilter runs.
			DynamicObject org = (DynamicObject) getModel().getValue("org");
			if (org == null) {
				evt.setCancel(true);
				getView().showTipNotification(ResManager.loadKDString("请先录入“生产组织”。", "ReqOutGroupRptPlugin_1", "bd-mpdm-report", new Object[0]));
				return;
			}
			Long orgId = (Long) org.getPkValue();
			if ("producedept".equals(propertyName)) {
				beforeProduceDeptSelected(evt, orgId);
			} else if ("transactproduct".equals(propertyName)) {
				ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
				listShowParameter.setF7ClickByFilter(false);
				// Transaction types are filtered by a domain value that depends on whether the
				// report runs on outsourced or production orders.
				if ("om_mftorder".equals(getOrderEntity())) {
					listShowParameter.getListFilterParameter().getQFilters()
							.add(new QFilter("transactiontype.domain", "=", '5'));
				} else {
					listShowParameter.getListFilterParameter().getQFilters()
							.add(new QFilter("transactiontype.domain", "=", '3'));
				}
				// When business types are already chosen, only products of those types are
				// offered; "fbasedataid_id" holds the id of each multi-select row.
				if (getModel().getValue("biztype") != null && ((DynamicObjectCollection) getModel().getValue("biztype")).size() != 0) {
					DynamicObjectCollection col = (DynamicObjectCollection) getModel().getValue("biztype");
					Set<Object> idSet = new HashSet<Object>(col.size());
					col.forEach(obj -> {
						idSet.add(obj.getLong("fbasedataid_id"));
					});
					listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("transactiontype.id", "in", idSet));
				}
			} else if ("biztype".equals(propertyName)) { // 业务类型
				ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
				// Business types use the same domain split as the transaction-type filter above.
				if ("om_mftorder".equals(getOrderEntity())) {
					listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("domain", "=", '5'));
				} else {
					listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("domain", "=", '3'));
				}
			}
		}

		if ("wbs".equals(propertyName)) {
			wbsFilter(evt);
		}
	}

	/**
	 * Limits the WBS lookup to the WBS items of the selected projects, fetched through the "bd"
	 * business service, and always allows multiple selection.
	 */
	private void wbsFilter(BeforeF7SelectEvent e) {
		DynamicObjectCollection bdProject = this.getModel().getDataEntity(true).getDynamicObjectCollection(KEY_BDPROJECT);
		ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
		if (null != bdProject && bdProject.size() > 0) {
			// Project rows whose id is 0 are left out of the request.
			Set<Long> projectIds = bdProject.stream().filter(dynamicObject -> !dynamicObject.get("fbasedataid.id").equals(0L))
					.map(dynamicObject -> dynamicObject.getLong("fbasedataid.id")).collect(Collectors.toSet());
			Set<Long> idset = new HashSet<>(projectIds.size());
			try {
				// The service returns a map holding "success", a "data" list of rows with "wbsId",
				// and "errorMsg" when it reports failure.
				Map<String, Object> resultMap = (Map<String, Object>) DispatchServiceHelper.invokeBizService("bd", "bd", "BdWbsService", "queryBdWbsForProject",
						new Object[] { projectIds, null, null, null, null });
				Boolean isSuccess = (Boolean) resultMap.get("success");
				if (isSuccess) {
					ArrayList<Map<String, Object>> dataList = (ArrayList<Map<String, Object>>) resultMap.get("data");
					for (Map<String, Object> stringObjectMap : dataList) {
						if (stringObjectMap.get("wbsId") != null) {
							idset.add(Long.valueOf(stringObjectMap.get("wbsId").toString()));
						}
					}
				} else {
					this.getView().showErrorNotification(resultMap.get("errorMsg").toString());
				}
			} catch (Exception exception) {
				logger.error("WBS service call failed", exception);
			}
			// setFilter replaces the list filter with the ids gathered above, whatever their
			// number.
			QFilter qFilter = new QFilter("id", "in", idset);
			showParameter.getListFilterParameter().setFilter(qFilter);
		}
		// Multi-select is set even when no project is chosen, in which case no WBS filter is
		// applied.
		showParameter.setMultiSelect(true);
	}

	/**
	 * Restricts the department lookup to the production departments that ProductDeptQueryHelper
	 * returns for the organisation; an empty result adds no id filter, and sub-items are included
	 * either way.
	 */
	private void beforeProduceDeptSelected(BeforeF7SelectEvent evt, Long orgId) {
		Set<Long> idSet = ProductDeptQueryHelper.getProductDeptIds(orgId);
		ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
		if (!idSet.isEmpty()) {
			listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", idSet));
		}
		listShowParameter.setCustomParam("isIncludeAllSub", Boolean.TRUE);
	}

	private String getOrderEntity() {
		// Defaults to production orders (pom_mftorder) when the form was opened without an "order"
		// custom parameter.
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		if (customParams.get("order") != null) {
			return customParams.get("order").toString();
		}
		return "pom_mftorder";
	}

	public void preOpenForm(PreOpenFormEventArgs e) {
		// The caption depends only on the app id: "om" gets the outsourced title, any other app
		// the production title.
		String appId = e.getFormShowParameter().getAppId();
		if ("om".equals(appId)) {
			e.getFormShowParameter().setCaption(ResManager.loadKDString("委外领料汇总表", "ReqOutGroupRptPlugin_22", "bd-mpdm-report", new Object[0]));
		} else {
			e.getFormShowParameter().setCaption(ResManager.loadKDString("生产领料汇总表", "ReqOutGroupRptPlugin_23", "bd-mpdm-report", new Object[0]));
		}
	}

	public void hyperLinkClick(HyperLinkClickEvent e) {
		// Only the "e_order" column opens a form; the clicked cell holds the order's bill number.
		if ("e_order".equals(e.getFieldName())) {
			Map<String, Object> para = new HashMap<>();
			para.put("formId", getOrderEntity());
			// Looks up the order id by bill number; a null result means the order no longer
			// exists, so a tip is shown instead.
			DynamicObject obj = QueryServiceHelper.queryOne(getOrderEntity(), "id",
					new QFilter[] { new QFilter("billno", "=", e.getRowData().get(e.getFieldName())) });
			if (obj == null) {
				getView().showTipNotification(ResManager.loadKDString("工单数据已被删除，请重新查询。", "ReqOutGroupRptPlugin_24", "bd-mpdm-report", new Object[0]));
				return;
			}
			para.put("pkId", obj.getString("id"));
			FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);
			// The order opens in a new main tab, using the order entity as form id and the found
			// id as primary key.
			showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			this.getView().showForm(showParameter);

		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String propertyName = e.getProperty().getName();
		// Choosing products sets the business-type field to their distinct transaction types;
		// clearing the products leaves business types unchanged.
		if ("transactproduct".equals(propertyName)) {
			ChangeData[] changeArr = e.getChangeSet();
			for (int j = 0; j < changeArr.length; j++) {
				ChangeData changedata = changeArr[j];
				DynamicObjectCollection col = (DynamicObjectCollection) changedata.getNewValue();
				if (col != null && col.size() != 0) {
					Set<Object> idSet = new HashSet<Object>(col.size());
					col.forEach(obj -> {
						idSet.add(obj.get("fbasedataid.transactiontype"));
					});
					DynamicObjectCollection co = new DynamicObjectCollection();
					idSet.forEach(o -> {
						co.add((DynamicObject) o);
					});
					getModel().setValue("biztype", co);
				}
			}
		} else if ("material".equals(propertyName)) {
			// The material upper bound follows a single selected material and is disabled for
			// several; one pick sets "materialto" to it and enables it, two picks clear it and
			// disable it.
			ChangeData[] changeArr = e.getChangeSet();
			for (int j = 0; j < changeArr.length; j++) {
				ChangeData changedata = changeArr[j];
				DynamicObjectCollection col = (DynamicObjectCollection) changedata.getNewValue();
				getModel().setValue("materialto", col.size() == 1 ? col.get(0).get("fbasedataid") : null);
				if (col.size() > 1) {
					getView().setEnable(Boolean.FALSE, new String[] { "materialto" });
				} else {
					getView().setEnable(Boolean.TRUE, new String[] { "materialto" });
				}
			}
		}else if(KEY_BDPROJECT.equals(propertyName)){
			// beginInit/endInit suppress change events, so clearing WBS here does not reach the
			// WBS branch and clear the project again; updateView then refreshes the WBS field on
			// screen.
			this.getModel().beginInit();
			//项目发生改变的时候，清空wbs
			this.getModel().setValue(KEY_WBS,null);
			this.getModel().endInit();
			this.getView().updateView(KEY_WBS);
		}else if(KEY_WBS.equals(propertyName)){
			// Choosing WBS items replaces the project selection with their distinct non-null
			// projects.
			ChangeData[] changeArr = e.getChangeSet();
			for (ChangeData changeData : changeArr) {
				DynamicObjectCollection newValue = (DynamicObjectCollection) changeData.getNewValue();
				if (newValue != null&&newValue.size()>0) {
					Set<DynamicObject> dc = newValue.stream().
							map(dynamicObject -> dynamicObject.getDynamicObject("fbasedataid.project"))
							.filter(Objects::nonNull).collect(Collectors.toSet());
					// Rows are rebuilt directly on the data entity, which fires no change event,
					// so the project field must be refreshed by hand.
					DynamicObjectCollection projectdc = this.getModel().getDataEntity(true).getDynamicObjectCollection(KEY_BDPROJECT);
					projectdc.clear();
					dc.forEach(d->projectdc.addNew().set("fbasedataid",d));
					this.getView().updateView(KEY_BDPROJECT);
				}else {
					// Clearing WBS clears the projects through setValue, which runs the project
					// branch and clears WBS again under init.
					this.getModel().setValue(KEY_BDPROJECT,null);
				}
			}
		}
	}

	@Override
	public void setCellStyleRules(List<CellStyleRule> cellStyleRules) {
		// Colours the "e_ratio" cell with the given foreground colour whenever its value is below
		// 100.
		CellStyleRule cellStyleRule = new CellStyleRule();
		cellStyleRule.setFieldKey("e_ratio");
		cellStyleRule.setForeColor("#FD6C6A");
		cellStyleRule.setDegree(100);
		cellStyleRule.setCondition("e_ratio < 100");
		cellStyleRules.add(cellStyleRule);
	}
}
