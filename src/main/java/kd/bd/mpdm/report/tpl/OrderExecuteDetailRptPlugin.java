/*
 * Drives the filter panel and result grid of an order execution detail report that serves both
 * outsourced and in-house work orders. Which order entity applies comes from the form's "order"
 * custom parameter through getOrderEntity, which defaults to pom_mftorder. That choice feeds the
 * field captions, the order picker, the domain filter on business and transaction type lookups,
 * and the custom parameters handed to the query. The org field acts as a gate: the order pickers
 * and every lookup except org itself are refused until an org is chosen, and the chosen org then
 * narrows their lists. Before a query runs, verifyQueryImp gathers every missing or inconsistent
 * filter into one message. Afterwards, hyperlinks on the order column open the matching bill, and
 * style rules colour rate and time-error cells.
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
import java.util.Set;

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
 * @Description 生产工单执行情况表
 */
public class OrderExecuteDetailRptPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener, HyperLinkClickListener {
    /**
     * 初始化日志打印工具
     */
    private final static Log logger = LogFactory.getLog(OrderExecuteDetailRptPlugin.class);

    /**
     * 初始化事件监听
     */
    @Override
    public void registerListener(EventObject e) {
        // Order and orderto are text fields, so picking an order goes through beforeClick rather
        // than an F7 lookup; both share this listener and are told apart by control key.
        TextEdit t = this.getControl("order");
        t.addClickListener(this);
        t = this.getControl("orderto");
        t.addClickListener(this);

        // All lookups share beforeF7Select, which dispatches on the property name and treats org
        // differently from the rest.
        BasedataEdit edit = this.getControl("producedept");// 生产部门
        edit.addBeforeF7SelectListener(this);

        edit = this.getControl("transactproduct"); // 生产交易类型
        edit.addBeforeF7SelectListener(this);

        edit = this.getControl("biztype"); // 业务类型
        edit.addBeforeF7SelectListener(this);

        edit = this.getControl("org");
        edit.addBeforeF7SelectListener(this);

        // Only wbs is null-checked, so the form can run without that field; the other controls
        // must exist or registration throws a NullPointerException.
        BasedataEdit wbs = this.getControl("wbs");
        if (wbs != null) {
            wbs.addBeforeF7SelectListener(this);
        }
        // Hyperlink clicks on report cells go to hyperLinkClick, which reacts only to the e_order
        // column.
        ReportList reportList = getControl("reportlistap");
        reportList.addHyperClickListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        // Captions prefix each field's own display name with a localized word chosen by order
        // entity, so one form layout serves both order kinds.
        if ("om_mftorder".equals(getOrderEntity())) {
            TextEdit control = getControl("order");
            control.setCaption(new LocaleString(String.format(ResManager.loadKDString("委外%s", "OrderExecuteDetailRptPlugin_0", "bd-mpdm-report"), control.getDisplayName().getLocaleValue())));

            control = getControl("orderto");
            control.setCaption(new LocaleString(String.format(ResManager.loadKDString("委外%s", "OrderExecuteDetailRptPlugin_0", "bd-mpdm-report"), control.getDisplayName().getLocaleValue())));
        } else {
            TextEdit control = getControl("order");
            control.setCaption(new LocaleString(String.format(ResManager.loadKDString("生产%s", "OrderExecuteDetailRptPlugin_2", "bd-mpdm-report"), control.getDisplayName().getLocaleValue())));

            control = getControl("orderto");
            control.setCaption(new LocaleString(String.format(ResManager.loadKDString("生产%s", "OrderExecuteDetailRptPlugin_2", "bd-mpdm-report"), control.getDisplayName().getLocaleValue())));

            // Supplier is hidden for every order entity other than om_mftorder.
            getView().setVisible(false, "supplier");
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The default head org is resolved from this app id and the report's entity name.
        getModel().setItemValueByID("org", ReportUtils.getDefaultHeadOrg(getView().getFormShowParameter().getAppId(),
                getModel().getDataEntityType().getName()));

        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MONTH, 0);
        // Only the day is changed, so begintime is the first of the current month at the current
        // time of day; run on the 17th, the planned-start range covers the 1st through now.
        cal.set(Calendar.DATE, 1);
        getModel().setValue("begintime", cal.getTime());

        getModel().setValue("endtime", new Date());

        // The same calendar is reused, so finishbegin equals begintime and finishend is also now,
        // which satisfies the ordering checks in verifyQueryImp by default.
        getModel().setValue("finishbegin", cal.getTime());
        getModel().setValue("finishend", new Date());
    }

    /**
     * 点击工单字段，弹出工单列表选择
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        // The event source is the text control, so its key tells which of the two order bounds was
        // clicked.
        Control source = (Control) evt.getSource();
        String fieldKey = source.getKey();
        if ("order".equals(fieldKey) || "orderto".equals(fieldKey)) {
            DynamicObject org = (DynamicObject) getModel().getValue("org");
            // Without an org the list cannot be restricted to it, so the click is cancelled and a
            // tip is shown instead of opening the list.
            if (org == null) {
                evt.setCancel(true);
                getView().showTipNotification(ResManager.loadKDString("请先录入“生产组织”。", "OrderExecuteDetailRptPlugin_4", "bd-mpdm-report"));
                return;
            }

            // 只显示已审核且属于当前组织的工单
            ListShowParameter listShowParameter = ShowFormHelper.createShowListForm(getOrderEntity(), false);
            // The field key becomes the close-callback action id, which closedCallBack then uses
            // as the model property that receives the chosen bill number.
            listShowParameter.setCloseCallBack(new CloseCallBack(this, fieldKey));
            List<QFilter> filters = listShowParameter.getListFilterParameter().getQFilters();
            filters.add(new QFilter("billstatus", "=", "C"));
            filters.add(new QFilter("org", "=", org.getPkValue()));

            getView().showForm(listShowParameter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        // 点击返回值回调
        String actionId = evt.getActionId();
        // A null return means the list was closed without choosing, and the field keeps its
        // current value.
        Object returnData = evt.getReturnData();
        if (returnData == null) {
            return;
        }
        // 返回一条数据，也只能是一条
        ListSelectedRowCollection list = (ListSelectedRowCollection) returnData;
        // Only the first selected row is read; the action id is order or orderto as set in
        // beforeClick.
        getModel().setValue(actionId, list.get(0).getBillNo());
    }

    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        // The query side receives the order entity to query and the form id of the report being
        // run under these two keys.
        queryParam.getCustomParam().put("order", getOrderEntity()); // 工单实体
        queryParam.getCustomParam().put("reportentity", getView().getFormShowParameter().getFormId()); // 当前报表
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        // Returning false stops the query; every check lives in verifyQueryImp.
        return verifyQueryImp(queryParam);
    }

    private boolean verifyQueryImp(ReportQueryParam queryParam) {
        FilterInfo filter = queryParam.getFilter();

        // Messages are appended rather than returned at the first failure, so the user sees every
        // problem in one dialog.
        StringBuilder sb = new StringBuilder();
        if (filter.getValue("org") == null) {
            sb.append(ResManager.loadKDString("“生产组织”不能为空。", "OrderExecuteDetailRptPlugin_5", "bd-mpdm-report"));
        }

        // flag guards the date comparison below, which needs both planned-start bounds to be
        // non-null.
        boolean flag = true;
        if (filter.getValue("begintime") == null || filter.getValue("endtime") == null) {
            sb.append(ResManager.loadKDString("“计划开工日期”不能为空。", "OrderExecuteDetailRptPlugin_6", "bd-mpdm-report"));
            flag = false;
        }
        /**
         * 计划完工日期不能早于对应的计划开工日期
         */
        if (flag) {
            Date begintime = filter.getDate("begintime");
            Date endtime = filter.getDate("endtime");

            // Finish bounds are optional and each is compared only when set; with begintime on the
            // 1st and finishbegin on the previous month's 28th the early-bound message is added,
            // while finishend equal to endtime passes because before is strict.
            if (filter.getValue("finishbegin") != null || filter.getValue("finishend") != null) {
                Date finishbegin = filter.getDate("finishbegin");
                Date finishend = filter.getDate("finishend");
                // 最早计划完工日期应晚于等于最早计划开工日期
                if (finishbegin != null && finishbegin.before(begintime)) {
                    sb.append(ResManager.loadKDString("最早计划完工日期应晚于等于最早计划开工日期。", "OrderExecuteDetailRptPlugin_7", "bd-mpdm-report"));
                }
                // 最晚计划完工日期应晚于等于最晚计划开工日期
                if (finishend != null && finishend.before(endtime)) {
                    sb.append(ResManager.loadKDString("最晚计划完工日期应晚于等于最晚计划开工日期。", "OrderExecuteDetailRptPlugin_8", "bd-mpdm-report"));
                }
            }
        }
        // Each of the six status filters is required, and each missing one adds its own message.
        if (filter.getValue("billstatus") == null) {
            sb.append(ResManager.loadKDString("“单据状态”不能为空。", "OrderExecuteDetailRptPlugin_9", "bd-mpdm-report"));
        }

        if (filter.getValue("bizstatus") == null) {
            sb.append(ResManager.loadKDString("“业务状态”不能为空。", "OrderExecuteDetailRptPlugin_10", "bd-mpdm-report"));
        }

        if (filter.getValue("planstatus") == null) {
            sb.append(ResManager.loadKDString("“计划状态”不能为空。", "OrderExecuteDetailRptPlugin_11", "bd-mpdm-report"));
        }

        if (filter.getValue("taskstatus") == null) {
            sb.append(ResManager.loadKDString("“任务状态”不能为空。", "OrderExecuteDetailRptPlugin_12", "bd-mpdm-report"));
        }

        if (filter.getValue("inwarehousestatus") == null) {
            sb.append(ResManager.loadKDString("入库状态不能为空。", "OrderExecuteDetailRptPlugin_13", "bd-mpdm-report"));
        }

        if (filter.getValue("pickstatus") == null) {
            sb.append(ResManager.loadKDString("“领料状态”不能为空。", "OrderExecuteDetailRptPlugin_14", "bd-mpdm-report"));
        }

        // Any accumulated text fails validation; the joined messages appear as detail under a
        // general prompt.
        if (sb.length() != 0) {
            getView().showMessage(ResManager.loadKDString("请填写完整的查询条件。", "OrderExecuteDetailRptPlugin_15", "bd-mpdm-report"), sb.toString(), MessageTypes.Default);
            return false;
        }
        return true;
    }

    /**
     * 指定字段打开生产工单详情
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent e) {
        // Only the order number column acts as a link; other hyperlink fields are ignored.
        if ("e_order".equals(e.getFieldName())) {
            Map<String, Object> para = new HashMap<>();
            para.put("formId", getOrderEntity());
            // The grid row holds the bill number, not the id, so the id is looked up by billno in
            // the current order entity; no match means the bill is gone and the user is told to
            // query again.
            DynamicObject obj = QueryServiceHelper.queryOne(getOrderEntity(), "id",
                    new QFilter[] { new QFilter("billno", "=", e.getRowData().get(e.getFieldName())) });
            if (obj == null) {
                getView().showTipNotification(
                        ResManager.loadKDString("工单数据已被删除，请重新查询。", "OrderExecuteDetailRptPlugin_16", "bd-mpdm-report"));
                return;
            }
            // formId and pkId make the parameter open that entity's bill form on the found record,
            // shown in a new main tab.
            para.put("pkId", obj.getString("id"));
            FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            getView().showForm(showParameter);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // The property name picks the branch: org has no prerequisite, while every other lookup
        // needs an org first.
        String propertyName = evt.getProperty().getName();
        if ("org".equals(propertyName)) {
            long userID = RequestContext.get().getCurrUserId();
            String appId = getView().getFormShowParameter().getAppId();
            // Fetches the orgs this user may access for this app and report entity; the last
            // argument is passed through as given.
            HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(userID, appId,
                    getModel().getDataEntityType().getName(), "47150e89000000ac");
            // With rights to all orgs no filter is added; otherwise the org list is limited to the
            // permitted ids and isIncludeAllSub is set only in that case.
            if (!result.hasAllOrgPerm()) {
                ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
                listShowParameter.getListFilterParameter().getQFilters()
                        .add(new QFilter("id", "in", result.getHasPermOrgs()));
                listShowParameter.setCustomParam("isIncludeAllSub",true);
            }

        } else {
            DynamicObject org = (DynamicObject) getModel().getValue("org");
            if (org == null) {
                evt.setCancel(true);
                getView().showTipNotification(ResManager.loadKDString("请先录入“生产组织”。", "OrderExecuteDetailRptPlugin_4", "bd-mpdm-report"));
                return;
            }
            // The org's primary key is cast to Long, so a non-Long key would throw
            // ClassCastException here.
            Long orgId = (Long) org.getPkValue();

            if ("producedept".equals(propertyName)) {
                beforeProduceDeptSelected(evt, orgId);
            } else if ("transactproduct".equals(propertyName)) {
                ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
                listShowParameter.setF7ClickByFilter(false);
                // The transaction-type domain code differs between om_mftorder and every other
                // order entity, the same split used in the biztype branch.
                if ("om_mftorder".equals(getOrderEntity())) {
                    listShowParameter.getListFilterParameter().getQFilters()
                            .add(new QFilter("transactiontype.domain", "=", '5'));
                } else {
                    listShowParameter.getListFilterParameter().getQFilters()
                            .add(new QFilter("transactiontype.domain", "=", '3'));
                }

                // When business types are already chosen, the transaction-type list is narrowed to
                // types whose transactiontype id is among them; a null or empty selection adds no
                // restriction.
                if (getModel().getValue("biztype") != null
                        && ((DynamicObjectCollection) getModel().getValue("biztype")).size() != 0) {
                    DynamicObjectCollection col = (DynamicObjectCollection) getModel().getValue("biztype");
                    Set<Object> idSet = new HashSet<>(col.size());
                    // fbasedataid_id reads the id of each selected base-data row in the
                    // multi-select collection.
                    col.forEach(obj -> idSet.add(obj.getLong("fbasedataid_id")));

                    listShowParameter.getListFilterParameter().getQFilters()
                            .add(new QFilter("transactiontype.id", "in", idSet));
                }
            } else if ("biztype".equals(propertyName)) {
                ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
                if ("om_mftorder".equals(getOrderEntity())) {
                    listShowParameter.getListFilterParameter().getQFilters()
                            .add(new QFilter("domain", "=", '5'));
                } else {
                    listShowParameter.getListFilterParameter().getQFilters()
                            .add(new QFilter("domain", "=", '3'));
                }
            } else if ("wbs".equals(propertyName)) {
                // WBS needs an org like the other lookups, but its filtering depends only on the
                // chosen projects.
                wbsBeforeF7Select(evt);
            }
        }
    }

    /**
     * @param e
     *            WBS F7
     */
    private void wbsBeforeF7Select(BeforeF7SelectEvent e) {
        // Limits the WBS list to the elements of the chosen bdproject values via the bd
        // BdWbsService; with no project chosen the list is left unfiltered.
        ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
        DynamicObjectCollection headProject = (DynamicObjectCollection)getModel().getValue("bdproject");
        Set<Long> projectSet = new HashSet<>();
        // fbasedataid.id reads each selected project's id from the multi-select bdproject field.
        headProject.forEach(x -> projectSet.add((Long)x.get("fbasedataid.id")));
        if (projectSet.size() > 0) {
            ArrayList<Long> idList = new ArrayList<>();
            try {
                Map<String, Object> resultMap =
                    (Map)DispatchServiceHelper.invokeBizService("bd", "bd", "BdWbsService", "queryBdWbsForProject",
                        new Object[]{projectSet, null, null, null, null});
                Boolean isSuccess = (Boolean)resultMap.get("success");
                if (isSuccess) {
                    ArrayList<Map<String, Object>> dataList = (ArrayList)resultMap.get("data");
                    for (Map<String, Object> stringObjectMap : dataList) {
                        // Rows without wbsId are skipped, and the id is parsed through toString so
                        // both numeric and string values become Long.
                        if (stringObjectMap.get("wbsId") != null) {
                            idList.add(Long.valueOf(stringObjectMap.get("wbsId").toString()));
                        }
                    }
                } else {
                    getView().showErrorNotification(resultMap.get("errorMsg").toString());
                }
            } catch (Exception exception) {
                // On a thrown exception idList keeps whatever was collected so far, and the filter
                // below is still applied.
                logger.error("WBS service call failed", exception);
            }
            // Even after a failure reported by the service, the id filter is set from the possibly
            // empty idList.
            QFilter qFilter = new QFilter("id", "in", idList);
            showParameter.getListFilterParameter().setFilter(qFilter);
        }

    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        String appId = e.getFormShowParameter().getAppId();
        // The caption depends on the app id the form is opened from, while afterBindData decides
        // by the order custom param; the two are computed independently.
        if ("om".equals(appId)) {
            e.getFormShowParameter()
                    .setCaption(ResManager.loadKDString("委外工单执行明细表", "OrderExecuteDetailRptPlugin_17", "bd-mpdm-report"));
        } else {
            e.getFormShowParameter()
                    .setCaption(ResManager.loadKDString("生产工单执行明细表", "OrderExecuteDetailRptPlugin_18", "bd-mpdm-report"));
        }
    }

    private void beforeProduceDeptSelected(BeforeF7SelectEvent evt, Long orgId) { // 生产部门
        // Departments are resolved for the chosen org; when none are found no id filter is added,
        // but isIncludeAllSub is set either way.
        Set<Long> idSet = ProductDeptQueryHelper.getProductDeptIds(orgId);

        ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
        if (!idSet.isEmpty()) {
            listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", idSet));
        }
        listShowParameter.setCustomParam("isIncludeAllSub", true);
    }

    private String getOrderEntity() {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        // Without the order custom param orders are treated as pom_mftorder; any other value, not
        // only om_mftorder, is returned as given.
        if (customParams.get("order") != null) {
            return customParams.get("order").toString();
        }
        return "pom_mftorder";
    }

    /**
     * 过滤字段联动：交易类型带出业务类型，物料带出转产后物料，项目与WBS互相联动
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {

        String propertyName = e.getProperty().getName();
        // Each selected transaction type's own business type is written into biztype, the reverse
        // of the narrowing in beforeF7Select; clearing transactproduct leaves biztype as it was.
        if ("transactproduct".equals(propertyName)) {
            ChangeData[] changeArr = e.getChangeSet();
            for (int j = 0; j < changeArr.length; j++) {
                ChangeData changedata = changeArr[j];
                DynamicObjectCollection col = (DynamicObjectCollection)changedata.getNewValue();
                if(col !=null && col.size() != 0){
                    Set<Object> idSet = new HashSet<Object>(col.size());
                    col.forEach(obj -> idSet.add(obj.get("fbasedataid.transactiontype")));
                    DynamicObjectCollection co = new  DynamicObjectCollection();
                    idSet.forEach( o ->{
                        co.add((DynamicObject)o);
                    } );
                    this.getModel().setValue("biztype", co);
                }
                
            }

        } else if ("material".equals(propertyName)) { // 只选一个物料时带出为转产后物料，多选时转产后物料不可编辑
            ChangeData[] changeArr = e.getChangeSet();
            for (int j = 0; j < changeArr.length; j++) {
                ChangeData changedata = changeArr[j];
                DynamicObjectCollection col = (DynamicObjectCollection) changedata.getNewValue();
                // Exactly one material copies its base data into materialto, while zero or several
                // clear it; two materials clear and lock materialto, one fills and unlocks it.
                getModel().setValue("materialto", col.size() == 1 ? col.get(0).get("fbasedataid") : null);

                if (col.size() > 1) {
                    getView().setEnable(false, "materialto");
                } else {
                    getView().setEnable(true, "materialto");
                }
            }

        } else if ("bdproject".equals(propertyName)) {
            // Changing projects clears wbs, since the selected WBS elements were chosen from the
            // previous projects' list.
            this.getModel().setValue("wbs", null);
        } else if ("wbs".equals(propertyName)) {
            DynamicObjectCollection headWbs = (DynamicObjectCollection)getModel().getValue("wbs");
            // Only WBS rows with a project contribute, and an empty WBS selection leaves bdproject
            // as it was.
            if (headWbs.size() > 0) {
                DynamicObjectCollection projects = new DynamicObjectCollection();
                headWbs.stream().filter(x -> x.get("fbasedataid.project") != null)
                    .forEach(x -> projects.add(x.getDynamicObject("fbasedataid.project")));
                // Writing bdproject inside beginInit and endInit keeps its change from firing
                // propertyChanged, which would otherwise clear wbs through the bdproject branch;
                // updateView then refreshes the field on screen.
                getModel().beginInit();
                getModel().setValue("bdproject", projects);
                getModel().endInit();
                getView().updateView("bdproject");
            }
        }
    }

    /**
     * @Description 报表字段样式指定
     */
    @Override
    public void setCellStyleRules(List<CellStyleRule> cellStyleRules) {
        // Every rule applies the same foreground colour to its column when its condition holds:
        // the two rate columns below 100 and the two time-error columns above 0.
        CellStyleRule cellStyleRule = new CellStyleRule();
        cellStyleRule.setFieldKey("e_finishrate");
        cellStyleRule.setForeColor("#FD6C6A");
        cellStyleRule.setDegree(100);
        cellStyleRule.setCondition("e_finishrate < 100");
        cellStyleRules.add(cellStyleRule);

        CellStyleRule cellStyleRule1 = new CellStyleRule();
        cellStyleRule1.setFieldKey("e_conversionrate");
        cellStyleRule1.setForeColor("#FD6C6A");
        cellStyleRule1.setDegree(100);
        cellStyleRule1.setCondition("e_conversionrate < 100");
        cellStyleRules.add(cellStyleRule1);

        CellStyleRule cellStyleRule2 = new CellStyleRule();
        cellStyleRule2.setFieldKey("e_starterrortime");
        cellStyleRule2.setForeColor("#FD6C6A");
        cellStyleRule2.setDegree(100);
        cellStyleRule2.setCondition("e_starterrortime > 0");
        cellStyleRules.add(cellStyleRule2);

        CellStyleRule cellStyleRule3 = new CellStyleRule();
        cellStyleRule3.setFieldKey("e_finisherrortime");
        cellStyleRule3.setForeColor("#FD6C6A");
        cellStyleRule3.setDegree(100);
        cellStyleRule3.setCondition("e_finisherrortime > 0");
        cellStyleRules.add(cellStyleRule3);
    }
}
