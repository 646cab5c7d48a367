/*
 * Drives the filter panel of a manufacturing-order requirement detail report. It fills default
 * filter values when the form opens and registers click and F7 listeners on header fields. It
 * restricts the lookups those listeners open and validates the filter before the query runs. The
 * two order-number text fields open a pom_mftorder list limited to the chosen production
 * organization, and closedCallBack writes the picked bill number back into whichever field opened
 * it. The project and WBS fields are kept in step, and the WBS lookup is limited to the WBS of the
 * chosen projects through a remote service. Most lookups need head_org to be filled first.
 */
package kd.bd.mpdm.report.tpl;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.business.productdept.ProductDeptQueryHelper;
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
import kd.bos.report.events.CellStyleRule;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 制造订单需求明细表
 */

public class MftOrderRequireDetailRptPlugin  extends AbstractReportFormPlugin implements BeforeF7SelectListener {

    /**
     * Used only when the WBS service call throws.
     */
    private static final Log logger = LogFactory.getLog(MftOrderRequireDetailRptPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        // The order-number fields get click listeners so beforeClick can swap typing for a list
        // pick. Org, WBS and production-department fields route their lookups to beforeF7Select.
        // WBS and department are null-checked because the form may not contain them, while the org
        // and order fields are assumed present.
        super.registerListener(e);
        TextEdit orderEdit = this.getControl("head_orderfrom");
        orderEdit.addClickListener(this);
        orderEdit = this.getControl("head_orderto");
        orderEdit.addClickListener(this);
        BasedataEdit edit = this.getControl("head_org");
        edit.addBeforeF7SelectListener(this);
        BasedataEdit wbs = this.getControl("head_wbs");
        if (wbs != null) {
            wbs.addBeforeF7SelectListener(this);
        }
        BasedataEdit dept = this.getControl("head_producedept");
        if (dept != null) {
            dept.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);
        // Hands the id of the form being shown to the query side under the key reportentity.
        queryParam.getCustomParam().put("reportentity", this.getView().getFormShowParameter().getFormId());
    }

    public void afterCreateNewData(EventObject e) {
        // The default organization is looked up from the app id and the entity name of this
        // report.
        this.getModel().setItemValueByID("head_org", ReportUtils.getDefaultHeadOrg(this.getView().getFormShowParameter().getAppId(), this.getModel().getDataEntityType().getName()));
        Calendar cal = Calendar.getInstance();
        // Adding zero months leaves the month unchanged, so setting day 1 gives the first day of
        // the current month with the current time of day kept; opening on the 15th at 10:30 gives
        // the 1st at 10:30 as the earliest start and finish dates.
        cal.add(Calendar.MONTH, 0 );
        cal.set(Calendar.DAY_OF_MONTH, 1 );
        this.getModel().setValue("begintime", cal.getTime());
        this.getModel().setValue("endtime", new Date());
        this.getModel().setValue("finishbegin", cal.getTime());
        this.getModel().setValue("finishend", new Date());

    }

    /**
     * Adds one rule per stock quantity column, painting the value red only on rows whose
     * stock_iscannegative flag is true.
     */
    public void setCellStyleRules(List<CellStyleRule> cellStyleRules) {
        Set<String> needModifyCellStyleFields = Sets.newHashSet();
        needModifyCellStyleFields.add("stock_standqty");
        needModifyCellStyleFields.add("stock_demandqty");
        needModifyCellStyleFields.add("stock_actissueqty");
        Iterator<String> fieldIterator = needModifyCellStyleFields.iterator();

        while(fieldIterator.hasNext()) {
            String needModifyCellStyleField = fieldIterator.next();
            CellStyleRule cellStyleRule = new CellStyleRule();
            cellStyleRule.setFieldKey(needModifyCellStyleField);
            cellStyleRule.setForeColor("#FF0000");
            cellStyleRule.setDegree(100);
            cellStyleRule.setCondition("stock_iscannegative = true");
            cellStyleRules.add(cellStyleRule);
        }
    }

    public void beforeClick(BeforeClickEvent evt){
        Control source = (Control)evt.getSource();
        String fieldKey = source.getKey();
        // Only the two order-number fields are handled; any other clicked control passes through
        // untouched.
        if ("head_orderfrom".equals(fieldKey) || "head_orderto".equals(fieldKey)) {
            DynamicObject org = (DynamicObject)this.getModel().getValue("head_org");
            // The order list is filtered by organization, so without one the click is cancelled
            // and the user is prompted.
            if (org == null) {
                evt.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("请先录入“生产组织”。", "MftOrderRequireDetailRptPlugin_0", "bd-mpdm-report", new Object[0]));
                return;
            }

            ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("pom_mftorder", false);
            // The field key is passed as the callback action id so closedCallBack knows which of
            // the two fields to fill.
            listShowParameter.setCloseCallBack(new CloseCallBack(this,fieldKey));
            List<QFilter> filters = listShowParameter.getListFilterParameter().getQFilters();
            filters.add(new QFilter("org", "=", org.getPkValue()));
            this.getView().showForm(listShowParameter);
        }
    }

    public void closedCallBack(ClosedCallBackEvent evt) {
        String actionId = evt.getActionId();
        Object returnData = evt.getReturnData();
        // Null return data means the list was closed without a selection, so the field keeps its
        // value.
        if (returnData == null) {
            return;
        }

        ListSelectedRowCollection list = (ListSelectedRowCollection) returnData;
        // Only the first selected row is used, and its bill number, not its id, is stored in the
        // text field.
        getModel().setValue(actionId, list.get(0).getBillNo());
    }

    public boolean verifyQuery(ReportQueryParam queryParam) {
        return this.verifyQueryImp(queryParam);
    }

    private boolean verifyQueryImp(ReportQueryParam queryParam) {
        FilterInfo filter = queryParam.getFilter();
        // Every failed check appends to one builder, so the user sees all missing conditions in a
        // single message instead of one at a time.
        StringBuilder sb = new StringBuilder();
        if (filter.getValue("head_org") == null) {
            sb.append(ResManager.loadKDString("“生产组织”不能为空。", "MftOrderRequireDetailRptPlugin_1", "bd-mpdm-report", new Object[0]));
        }

        // The flag keeps the date comparisons below from running when either planned start date is
        // missing.
        boolean flag = true;
        if (filter.getValue("begintime") == null || filter.getValue("endtime") == null) {
            sb.append(ResManager.loadKDString("“计划开工日期”不能为空。", "MftOrderRequireDetailRptPlugin_2", "bd-mpdm-report", new Object[0]));
            flag = false;
        }

        if (flag) {
            Date begintime = filter.getDate("begintime");
            Date endtime = filter.getDate("endtime");
            // Finish dates are optional and each is compared only when set. Because before() is
            // strict, equal dates pass; a start of day 5 with an earliest finish of day 3 fails,
            // while day 5 with day 5 passes.
            if (filter.getValue("finishbegin") != null || filter.getValue("finishend") != null) {
                Date finishbegin = filter.getDate("finishbegin");
                Date finishend = filter.getDate("finishend");
                if (finishbegin != null && finishbegin.before(begintime)) {
                    sb.append(ResManager.loadKDString("最早计划完工日期应晚于等于最早计划开工日期。", "MftOrderRequireDetailRptPlugin_3", "bd-mpdm-report", new Object[0]));
                }

                if (finishend != null && finishend.before(endtime)) {
                    sb.append(ResManager.loadKDString("最晚计划完工日期应晚于等于最晚计划开工日期。", "MftOrderRequireDetailRptPlugin_4", "bd-mpdm-report", new Object[0]));
                }
            }
        }

        // All five status filters are required regardless of the dates.
        if (filter.getValue("head_billstatus") == null) {
            sb.append(ResManager.loadKDString("“单据状态”不能为空。", "MftOrderRequireDetailRptPlugin_9", "bd-mpdm-report", new Object[0]));
        }

        if (filter.getValue("head_bizstatus") == null) {
            sb.append(ResManager.loadKDString("“业务状态”不能为空。", "MftOrderRequireDetailRptPlugin_5", "bd-mpdm-report", new Object[0]));
        }

        if (filter.getValue("head_planstatus") == null) {
            sb.append(ResManager.loadKDString("“计划状态”不能为空。", "MftOrderRequireDetailRptPlugin_6", "bd-mpdm-report", new Object[0]));
        }

        if (filter.getValue("head_taskstatus") == null) {
            sb.append(ResManager.loadKDString("“任务状态”不能为空。", "MftOrderRequireDetailRptPlugin_7", "bd-mpdm-report", new Object[0]));
        }

        if (filter.getValue("head_pickstatus") == null) {
            sb.append(ResManager.loadKDString("“领料状态”不能为空。", "MftOrderRequireDetailRptPlugin_10", "bd-mpdm-report", new Object[0]));
        }

        // Returning false stops the query; the collected messages are shown as the detail of one
        // dialog.
        if (sb.length() != 0) {
            this.getView().showMessage(ResManager.loadKDString("请填写完整的查询条件。", "MftOrderRequireDetailRptPlugin_8", "bd-mpdm-report", new Object[0]), sb.toString(), MessageTypes.Default);
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        // Changes whose first new value is null are ignored, so clearing head_wbs at the next
        // branch does not re-enter this method and rewrite the project.
        if (changeSet.length >= 1 && changeSet[0].getNewValue() != null) {
            Object newValue = changeSet[0].getNewValue();
            if ("head_bdproject".equals(propertyName)) {
                getModel().setValue("head_wbs", null);
            } else if ("head_wbs".equals(propertyName)) {
                // The project list is rebuilt from each chosen WBS's project reference, skipping
                // WBS that have none.
                DynamicObjectCollection headWbs = (DynamicObjectCollection) getModel().getValue("head_wbs");
                if (headWbs.size() > 0) {
                    DynamicObjectCollection projects = new DynamicObjectCollection();
                    headWbs.stream().filter(x -> x.get("fbasedataid.project") != null).forEach(x -> projects.add(x.getDynamicObject("fbasedataid.project")));
                    // Init mode keeps this programmatic project change from firing the
                    // head_bdproject branch above, which would clear the WBS just chosen; the view
                    // then has to be refreshed by hand.
                    getModel().beginInit();
                    getModel().setValue("head_bdproject", projects);
                    getModel().endInit();
                    getView().updateView("head_bdproject");
                }
            } else if ("head_productfrom".equals(propertyName) || "head_materialfrom".equals(propertyName)) {
                // When exactly one item is picked in the multi-select from field, the matching to
                // field gets that item's fbasedataid and stays enabled. With two or more items,
                // the to field is cleared and locked. An empty selection clears the to field but
                // leaves it enabled.
                DynamicObjectCollection materials = (DynamicObjectCollection)newValue;
                getView().getModel().setValue("head_productfrom".equals(propertyName) ? "head_productto" : "head_materialto", materials.size() == 1 ? materials.get(0).get("fbasedataid") : null);
                ReportUtils.setFieldEnable(getView(), !(materials.size() > 1), "head_productfrom".equals(propertyName) ? "head_productto" : "head_materialto");
            }

        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String propertyName = evt.getProperty().getName();
        if ("head_org".equals(propertyName)) {
            long userID = RequestContext.get().getCurrUserId();
            String appId = getView().getFormShowParameter().getAppId();
            HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(userID, appId, getModel().getDataEntityType().getName(), "47150e89000000ac");
            // Users without rights on every organization see only their permitted organizations in
            // the lookup, with subordinate organizations included.
            if (!result.hasAllOrgPerm()) {
                ListShowParameter listShowParameter = (ListShowParameter)evt.getFormShowParameter();
                listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", result.getHasPermOrgs()));
                listShowParameter.setCustomParam("isIncludeAllSub", Boolean.TRUE);
            }
        }
        if ("head_wbs".equals(propertyName)) {
            wbsBeforeF7Select(evt);
        }
        if ("head_producedept".equals(propertyName)) {
            productDeptBeforeF7Sel(evt);
        }
    }

    private void productDeptBeforeF7Sel(BeforeF7SelectEvent evt){
        DynamicObject org = (DynamicObject)this.getModel().getValue("head_org");
        // Departments depend on the organization, so the lookup is cancelled until one is chosen.
        if (org == null) {
            evt.setCancel(true);
            this.getView().showTipNotification(ResManager.loadKDString("请先录入“生产组织”。", "OrderExecuteDetailRptPlugin_4", "bd-mpdm-report", new Object[0]));
            return;
        }
        Long orgId = (Long)org.getPkValue();
        Set<Long> idSet = ProductDeptQueryHelper.getProductDeptIds(orgId);
        ListShowParameter listShowParameter = (ListShowParameter)evt.getFormShowParameter();
        // An empty id set adds no filter, so the lookup then lists departments without an
        // organization restriction.
        if (!idSet.isEmpty()) {
            listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", idSet));
        }
        listShowParameter.setCustomParam("isIncludeAllSub", Boolean.TRUE);
    }

    private void wbsBeforeF7Select(BeforeF7SelectEvent e) {
        ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
        // Project ids are gathered from the multi-select project field; with none selected, the
        // WBS lookup is left unfiltered.
        DynamicObjectCollection headProject = (DynamicObjectCollection)this.getModel().getValue("head_bdproject");
        Set<Long> projectSet = new HashSet<>();
        headProject.forEach(x -> projectSet.add((Long)x.get("fbasedataid.id")));
        if (projectSet.size() > 0) {
            ArrayList<Long> idList = new ArrayList<>();

            try {
                // The service gets the project id set and four null arguments and answers with a
                // map holding success, data and errorMsg.
                Map<String, Object> resultMap = (Map)DispatchServiceHelper.invokeBizService("bd", "bd", "BdWbsService", "queryBdWbsForProject", new Object[]{projectSet, null, null, null, null});
                Boolean isSuccess = (Boolean)resultMap.get("success");
                if (isSuccess) {
                    ArrayList<Map<String, Object>> dataList = (ArrayList)resultMap.get("data");
                    Iterator<Map<String, Object>> dataIterator = dataList.iterator();

                    while(dataIterator.hasNext()) {
                        Map<String, Object> stringObjectMap = dataIterator.next();
                        if (stringObjectMap.get("wbsId") != null) {
                            // Each wbsId is parsed through toString, so numeric ids of any boxed
                            // type become Long; rows without one are skipped.
                            idList.add(Long.valueOf(stringObjectMap.get("wbsId").toString()));
                        }
                    }
                } else {
                    this.getView().showErrorNotification(resultMap.get("errorMsg").toString());
                }
            } catch (Exception exception) {
                // A thrown exception is only logged; ids gathered before it still go into the
                // filter.
                logger.error("WBS service call failed", exception);
            }

            // When the call failed or returned no ids, the filter is built from an empty id list.
            QFilter qFilter = new QFilter("id", "in", idList);
            showParameter.getListFilterParameter().setFilter(qFilter);
        }

    }
}
