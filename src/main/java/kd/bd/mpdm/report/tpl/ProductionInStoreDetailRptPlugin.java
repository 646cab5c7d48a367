/*
 * Drives the filter panel of the production in-store detail report: it sets defaults, checks the
 * input, and narrows pickers before the query plugin reads the filter. Clicking the order from or
 * to field opens a production order list limited to the chosen production organisation.
 * closedCallBack then writes the picked bill number back into the field that opened the list.
 * Project and WBS choices are kept consistent with each other, and a single chosen material is
 * copied into the matching "to" field. head_org must be filled both before the order list opens
 * and before a query runs.
 */
package kd.bd.mpdm.report.tpl;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.mftorder.utils.ReportUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class ProductionInStoreDetailRptPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener {
	private static final Log logger = LogFactory.getLog(ProductionInStoreDetailRptPlugin.class);

	/**
	 * head_wbs is null-checked because the form may not have that field; the other controls are
	 * used directly.
	 */
	public void registerListener(EventObject e) {
		// Click listeners on both order fields lead to beforeClick. F7 listeners lead head_org and
		// head_wbs to beforeF7Select.
		TextEdit t = getControl("head_orderfrom");
		t.addClickListener(this);
		t = getControl("head_orderto");
		t.addClickListener(this);
		BasedataEdit edit = getControl("head_org");
		edit.addBeforeF7SelectListener(this);
		BasedataEdit wbs = getControl("head_wbs");
		if (wbs != null) {
			wbs.addBeforeF7SelectListener(this);
		}

	}

	public void beforeQuery(ReportQueryParam queryParam) {
		super.beforeQuery(queryParam);
		// Passes the report's form id to the query plugin under the custom parameter reportentity.
		queryParam.getCustomParam().put("reportentity", this.getView().getFormShowParameter().getFormId());
	}

	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// The default production organisation comes from ReportUtils for this app and entity.
		this.getModel().setItemValueByID("head_org",
				ReportUtils.getDefaultHeadOrg(
				this.getView().getFormShowParameter().getAppId(),
				this.getModel().getDataEntityType().getName()));
		Calendar cal = Calendar.getInstance();
		// The default range runs from day 1 of the current month, keeping the current time of
		// day, up to now.
		cal.add(Calendar.MONTH, 0);
		cal.set(Calendar.DAY_OF_MONTH, 1);
		this.getModel().setValue("begintime", cal.getTime());
		this.getModel().setValue("endtime", new Date());
	}

	public void beforeClick(BeforeClickEvent evt) {
		Control source = (Control)evt.getSource();
		String fieldKey = source.getKey();
		// The field key doubles as the callback action id, so closedCallBack knows which field to
		// fill.
		if ("head_orderfrom".equals(fieldKey) || "head_orderto".equals(fieldKey)) {
			DynamicObject org = (DynamicObject)this.getModel().getValue("head_org");
			if (org == null) {
				evt.setCancel(true);
				this.getView().showTipNotification(
						ResManager.loadKDString(
						"“生产组织”不能为空。",
						"ProductionInStoreDetailRptPlugin_0",
						"bd-mpdm-report",
						new Object[0]));
				return;
			}

			// closedCallBack uses only the first selected row, and the list shows only orders with
			// billstatus C in the chosen organisation.
			ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("pom_mftorder", false);
			listShowParameter
					.setCloseCallBack(new CloseCallBack(this, fieldKey));
			List<QFilter> filters = listShowParameter.getListFilterParameter()
					.getQFilters();
			filters.add(new QFilter("billstatus", "=", "C"));
			filters.add(new QFilter("org", "=", org.getPkValue()));
			this.getView().showForm(listShowParameter);
		}

	}

	public void propertyChanged(PropertyChangedArgs e) {
		String propertyName = e.getProperty().getName();
		ChangeData[] changeSet = e.getChangeSet();
		// Changes whose first new value is null stop here.
		if (changeSet.length < 1 || changeSet[0].getNewValue() == null) {
			return;
		}

		Object newValue = changeSet[0].getNewValue();
		if ("head_bdproject".equals(propertyName)) {
			// Changing projects clears any chosen WBS, because those may belong to the old
			// projects.
			this.getModel().setValue("head_wbs", null);
		} else if ("head_wbs".equals(propertyName)) {
			DynamicObjectCollection headWbs = (DynamicObjectCollection)this.getModel().getValue("head_wbs");
			// Copies the projects of the chosen WBS entries into head_bdproject and skips entries
			// without a project. The value is set between beginInit and endInit, so it is not
			// handled by the head_bdproject branch above, which would clear head_wbs again.
			// updateView then refreshes the field.
			if (headWbs.size() > 0) {
				DynamicObjectCollection projects = new DynamicObjectCollection();
				headWbs.stream()
						.filter((x) -> x.get("fbasedataid.project") != null)
						.forEach((x) -> projects.add(x.getDynamicObject("fbasedataid.project")));
				this.getModel().beginInit();
				this.getModel().setValue("head_bdproject", projects);
				this.getModel().endInit();
				this.getView().updateView("head_bdproject");
			}
		} else if ("head_productfrom".equals(propertyName) || "head_materialfrom".equals(propertyName)) {
			DynamicObjectCollection materials = (DynamicObjectCollection)newValue;
			// Example: picking one material copies its fbasedataid into the "to" field and leaves
			// that field enabled. Picking three clears the "to" field and disables it.
			this.getView().getModel().setValue("head_productfrom".equals(propertyName) ? "head_productto" : "head_materialto", materials.size() == 1 ? materials.get(0).get("fbasedataid") : null);
			ReportUtils.setFieldEnable(this.getView(),
					materials.size() <= 1,
					"head_productfrom".equals(propertyName) ? "head_productto" : "head_materialto");
		}

	}

	public void beforeF7Select(BeforeF7SelectEvent evt) {
		String propertyName = evt.getProperty().getName();

		if ("head_org".equals(propertyName)) {
			long userID = RequestContext.get().getCurrUserId();
			String appId = this.getView().getFormShowParameter().getAppId();
			// A user without rights to every organisation sees only the permitted org ids in the
			// picker, with isIncludeAllSub set. The permission item id is passed as a literal.
			HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(
					userID, appId,
					this.getModel().getDataEntityType().getName(),
					"47150e89000000ac");
			if (!result.hasAllOrgPerm()) {
				ListShowParameter listShowParameter = (ListShowParameter)evt.getFormShowParameter();
				listShowParameter.getListFilterParameter().getQFilters()
						.add(new QFilter("id", "in", result.getHasPermOrgs()));
				listShowParameter.setCustomParam("isIncludeAllSub",
						Boolean.TRUE);
			}
		}

		if ("head_wbs".equals(propertyName)) {
			this.wbsBeforeF7Select(evt);
		}

	}

	// 按已选项目限定可选的WBS
	private void wbsBeforeF7Select(BeforeF7SelectEvent e) {
		ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
		DynamicObjectCollection headProject = (DynamicObjectCollection)this.getModel().getValue("head_bdproject");
		Set<Long> projectSet = new HashSet<>();
		headProject.forEach((x) -> projectSet.add((Long)x.get("fbasedataid.id")));
		// With no project chosen, the WBS list keeps its default filter. Otherwise the bd service
		// BdWbsService is asked for the WBS of those projects.
		if (projectSet.size() > 0) {
			ArrayList<Long> idList = new ArrayList<>();

			try {
				Map<String, Object> resultMap = (Map)DispatchServiceHelper.invokeBizService("bd",
						"bd",
						"BdWbsService",
						"queryBdWbsForProject",
						new Object[] { projectSet, null, null, null, null });
				Boolean isSuccess = (Boolean)resultMap.get("success");
				if (isSuccess) {
					ArrayList<Map<String, Object>> dataList = (ArrayList)resultMap.get("data");
					for (Map<String, Object> stringObjectMap : dataList) {
						// Entries without a wbsId are skipped, and each id is parsed from its
						// string form.
						if (stringObjectMap.get("wbsId") != null) {
							idList.add(Long.valueOf(stringObjectMap.get("wbsId").toString()));
						}
					}
				} else {
					this.getView().showErrorNotification(resultMap.get("errorMsg").toString());
				}
			} catch (Exception exception) {
				logger.error("WBS service call failed", exception);
			}

			// The filter is set even after a failed call or an exception, in which case idList is
			// empty. setFilter replaces the list's filter rather than adding to it.
			QFilter qFilter = new QFilter("id", "in", idList);
			showParameter.getListFilterParameter().setFilter(qFilter);
		}

	}

	public void closedCallBack(ClosedCallBackEvent evt) {
		String actionId = evt.getActionId();
		Object returnData = evt.getReturnData();
		// A picker closed without a selection returns null, and the field is left as it was.
		if (returnData == null) {
			return;
		}

		ListSelectedRowCollection list = (ListSelectedRowCollection)returnData;
		// actionId is the field key given in beforeClick, so the bill number goes back into
		// head_orderfrom or head_orderto.
		this.getModel().setValue(actionId, list.get(0).getBillNo());
	}

	public boolean verifyQuery(ReportQueryParam queryParam) {
		FilterInfo filter = queryParam.getFilter();

		// The query is refused without a production organisation. Otherwise the parent class's
		// checks decide.
		if (filter.getValue("head_org") == null) {
			this.getView().showMessage(
					ResManager.loadKDString(
					"请填写完整的查询条件。",
					"ProductionInStoreDetailRptPlugin_1",
					"bd-mpdm-report",
					new Object[0]),
					ResManager.loadKDString(
					"“生产组织”不能为空。",
					"ProductionInStoreDetailRptPlugin_2",
					"bd-mpdm-report",
					new Object[0]),
					MessageTypes.Default);
			return false;
		} else {
			return super.verifyQuery(queryParam);
		}
	}
}
