/*
 * Drives a report form of manufacturing-order execution details. It fills default filter values
 * when the form is created and limits every lookup to the chosen "org": the two order-number
 * pickers and the F7 base-data selectors. It also checks the filter before each query and passes
 * the form id to the query as a custom parameter. The org value is the shared precondition: order
 * pickers and every non-org F7 are cancelled with a tip until it is set. Picked order numbers
 * return through closedCallBack, keyed by the field that opened the list. Grid hyperlinks open the
 * matching order in a new tab, and style rules colour overdue or below-target cells.
 */
package kd.bd.mpdm.report.prop;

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
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.report.ReportList;
import kd.bos.report.events.CellStyleRule;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 工单执行明细报表
 */
public class PropOrderExecuteDetailRptPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener, HyperLinkClickListener {

    /**
     * Wires clicks on the two order-number text fields to beforeClick, F7 opening on four
     * base-data fields to beforeF7Select, and result-grid hyperlinks to hyperLinkClick, so this
     * plugin instance handles all three event kinds.
     */
    @Override
    public void registerListener(EventObject e) {

        TextEdit t = this.getControl("order");
        t.addClickListener(this);
        t = this.getControl("orderto");
        t.addClickListener(this);

        // 添加查询动态列表下，所有下拉字段过滤权限的监听器列表:
        BasedataEdit edit = this.getControl("producedept");
        edit.addBeforeF7SelectListener(this);
        edit = this.getControl("transactproduct");
        edit.addBeforeF7SelectListener(this);
        edit = this.getControl("biztype");
        edit.addBeforeF7SelectListener(this);
        edit = this.getControl("org");
        edit.addBeforeF7SelectListener(this);
        ReportList reportList = this.getControl("reportlistap");
        reportList.addHyperClickListener(this);
    }

    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);
        // super runs first, then the opening form's id is stored under "reportentity" in the
        // custom params that travel with this query.
        queryParam.getCustomParam().put("reportentity", this.getView().getFormShowParameter().getFormId());
    }

    /**
     * Intentionally empty; nothing runs after data binding.
     */
    @Override
    public void afterBindData(EventObject e) {

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The org defaults to the value ReportUtils.getDefaultHeadOrg returns for this app and
        // entity, and it is set by id.
        this.getModel().setItemValueByID("org", ReportUtils.getDefaultHeadOrg(getView().getFormShowParameter().getAppId(), getModel().getDataEntityType().getName()));
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MONTH, 0);
        // Setting the day to 1 moves to the first of the current month and keeps the current time
        // of day; for example, running at 10:30 on the 17th gives the 1st at 10:30.
        cal.set(Calendar.DAY_OF_MONTH, 1);
        // The same cal instance feeds the finish range below, so the default start and finish
        // bounds are equal and pass verifyQueryImp, because equal dates are not "before" each
        // other.
        getModel().setValue("begintime", cal.getTime());
        getModel().setValue("endtime", new Date());
        // 默认计划完工日期为当月1号至当日
        getModel().setValue("finishbegin", cal.getTime());
        getModel().setValue("finishend", new Date());
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        Control source = (Control) evt.getSource();
        String fieldKey = source.getKey();
        // Both order fields share one list picker, and fieldKey becomes the callback action id so
        // closedCallBack knows which field to fill.
        if ("order".equals(fieldKey) || "orderto".equals(fieldKey)) {
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            // Without an org the order list cannot be narrowed, so the click is cancelled and a
            // tip is shown instead.
            if (org == null) {
                evt.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("请先录入“生产组织”。", "PropOrderExecuteDetailRptPlugin_4",
                        "bd-mpdm-report", new Object[0]));
                return;
            }
            ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("prop_mftorder", false);
            // closedCallBack later reads only the first selected row of this list.
            listShowParameter.setCloseCallBack(new CloseCallBack(this, fieldKey));
            List<QFilter> filters = listShowParameter.getListFilterParameter().getQFilters();
            // The two filters are combined, so only orders of the chosen org with billstatus "C"
            // are listed.
            filters.add(new QFilter("billstatus", QCP.equals, "C"));
            filters.add(new QFilter("org", QCP.equals, org.getPkValue()));
            this.getView().showForm(listShowParameter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        // actionId is the field key set in beforeClick, either "order" or "orderto".
        String actionId = evt.getActionId();
        Object returnData = evt.getReturnData();
        // A null return means the list closed without a selection, and the field keeps its current
        // value.
        if (returnData == null) {
            return;
        }
        ListSelectedRowCollection list = (ListSelectedRowCollection) returnData;
        // Only the bill number of the first selected row is written into the field.
        getModel().setValue(actionId, list.get(0).getBillNo());
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        return this.verifyQueryImp(queryParam);
    }

    /**
     * Gathers every missing or inconsistent condition into one buffer so the user sees all
     * problems at once, and returns false to block the query if any was found.
     */
    private boolean verifyQueryImp(ReportQueryParam queryParam) {
        FilterInfo filter = queryParam.getFilter();
        StringBuilder sb = new StringBuilder();

        if (filter.getValue("org") == null) {
            sb.append(ResManager.loadKDString("“生产组织”不能为空。", "PropOrderExecuteDetailRptPlugin_5",
                    "bd-mpdm-report", new Object[0]));
        }
        // flag keeps the date comparisons from running when a start bound is missing, because
        // begintime or endtime would then be null inside before().
        boolean flag = true;
        if (filter.getValue("begintime") == null || filter.getValue("endtime") == null) {
            sb.append(ResManager.loadKDString("“计划开工日期”不能为空。", "PropOrderExecuteDetailRptPlugin_6",
                    "bd-mpdm-report", new Object[0]));
            flag = false;
        }
        if (flag) {
            Date begintime = filter.getDate("begintime");
            Date endtime = filter.getDate("endtime");
            // The finish checks run only if at least one finish bound is set, and each bound is
            // compared with its start counterpart separately. Example: a start range of the 1st to
            // the 20th with a finish range of the 5th to the 15th fails the second check, because
            // the 15th is before the 20th.
            if (filter.getValue("finishbegin") != null || filter.getValue("finishend") != null) {
                Date finishbegin = filter.getDate("finishbegin");
                Date finishend = filter.getDate("finishend");
                if (finishbegin != null && finishbegin.before(begintime)) {
                    sb.append(ResManager.loadKDString("最早计划完工日期须晚于等于最早计划开工日期。", "PropOrderExecuteDetailRptPlugin_7",
                            "bd-mpdm-report", new Object[0]));
                }
                if (finishend != null && finishend.before(endtime)) {
                    sb.append(ResManager.loadKDString("最晚计划完工日期须晚于等于最晚计划开工日期。", "PropOrderExecuteDetailRptPlugin_8",
                            "bd-mpdm-report", new Object[0]));
                }
            }
        }

        // Each of the six status filters must carry a value; every null one adds its own line to
        // the message.
        if (filter.getValue("billstatus") == null) {
            sb.append(ResManager.loadKDString("“单据状态”不能为空。", "PropOrderExecuteDetailRptPlugin_9",
                    "bd-mpdm-report", new Object[0]));
        }
        if (filter.getValue("bizstatus") == null) {
            sb.append(ResManager.loadKDString("“业务状态”不能为空。", "PropOrderExecuteDetailRptPlugin_10",
                    "bd-mpdm-report", new Object[0]));
        }
        if (filter.getValue("planstatus") == null) {
            sb.append(ResManager.loadKDString("“计划状态”不能为空。", "PropOrderExecuteDetailRptPlugin_11",
                    "bd-mpdm-report", new Object[0]));
        }
        if (filter.getValue("taskstatus") == null) {
            sb.append(ResManager.loadKDString("“任务状态”不能为空。", "PropOrderExecuteDetailRptPlugin_12",
                    "bd-mpdm-report", new Object[0]));
        }
        if (filter.getValue("inwarehousestatus") == null) {
            sb.append(ResManager.loadKDString("入库状态不能为空。", "PropOrderExecuteDetailRptPlugin_13",
                    "bd-mpdm-report", new Object[0]));
        }
        if (filter.getValue("pickstatus") == null) {
            sb.append(ResManager.loadKDString("“领料状态”不能为空。", "PropOrderExecuteDetailRptPlugin_14",
                    "bd-mpdm-report", new Object[0]));
        }

        // The title asks for complete conditions and the concatenated details form the body; any
        // text in the buffer stops the query.
        if (sb.length() != 0) {
            this.getView().showMessage(ResManager.loadKDString("请填写完整的查询条件。", "PropOrderExecuteDetailRptPlugin_15",
                    "bd-mpdm-report", new Object[0]), sb.toString(), MessageTypes.Default);
            return false;
        }
        return true;
    }


    @Override
    public void hyperLinkClick(HyperLinkClickEvent e) {

        // Only the e_order column is handled. Its cell holds a bill number, so the order id is
        // looked up by billno before the form is opened.
        if ("e_order".equals(e.getFieldName())) {
            Map<String, Object> para = new HashMap<>();
            // pkId参数 FormShowParameter对应的打开的单据界面所对应的元数据id
            para.put("formId", "prop_mftorder");
            DynamicObject obj = QueryServiceHelper.queryOne("prop_mftorder", "id", new QFilter[]{new QFilter("billno", QCP.equals, e.getRowData().get(e.getFieldName()))});
            // A null result means no order with that bill number exists any more, so the user is
            // told to query again instead of opening a form.
            if (obj == null) {
                this.getView().showTipNotification(ResManager.loadKDString("工单数据已被删除，请重新查询。", "PropOrderExecuteDetailRptPlugin_16",
                        "bd-mpdm-report", new Object[0]));
                return;
            }
            para.put("pkId", obj.getString("id"));
            // 弹出新页面打开
            FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);
            // The order opens as a new tab in the main page and does not replace the report.
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);

            this.getView().showForm(showParameter);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // The property name picks the filter: org is narrowed by user permission, and every other
        // lookup first requires an org.
        String propertyName = evt.getProperty().getName();
        if ("org".equals(propertyName)) {
            long userID = RequestContext.get().getCurrUserId();
            String appId = this.getView().getFormShowParameter().getAppId();
            // 获取当前实体编码
            String entityNum = getModel().getDataEntityType().getName();
            // 获取当前用户有使用权的组织
            HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(userID, "04", appId, entityNum, "47150e89000000ac");
            // Users with permission on all orgs get the unfiltered list; otherwise the list is
            // limited to the permitted ids and isIncludeAllSub is set.
            if (!result.hasAllOrgPerm()) {
                ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
                listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", result.getHasPermOrgs()));
                listShowParameter.setCustomParam("isIncludeAllSub", Boolean.TRUE);
            }
        } else {

            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            if (org == null) {
                evt.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("请先录入“生产组织”。", "PropOrderExecuteDetailRptPlugin_4",
                        "bd-mpdm-report", new Object[0]));
                return;
            }

            Long orgId = (Long) org.getPkValue();
            // "producedept" is handled here, then falls into the chain below, which matches
            // neither remaining key, so exactly one branch applies per field.
            if ("producedept".equals(propertyName)) {
                // 生产部门
                beforeProduceDeptSelected(evt, orgId);
            }
            if ("transactproduct".equals(propertyName)) {
                // 交易产品
                ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
                // 过滤，交易产品是混合的的时候会出现数据已被删除的问题
                listShowParameter.setF7ClickByFilter(false);
                // Products must have a transaction type whose domain is '9' and must have been
                // created by the chosen org.
                listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("transactiontype.domain", QCP.equals, '9'));
                listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("createorg", QCP.equals, orgId));

                // If business types are already picked, products are limited to those type ids,
                // read from each multi-select row's fbasedataid_id. Otherwise every bd_biztype id
                // with domain '9' is queried and used instead.
                if (this.getModel().getValue("biztype") != null && ((DynamicObjectCollection) this.getModel().getValue("biztype")).size() != 0) {
                    DynamicObjectCollection col = (DynamicObjectCollection) this.getModel().getValue("biztype");
                    Set<Object> idSet = new HashSet<>(col.size());
                    col.forEach(obj -> idSet.add(obj.getLong("fbasedataid_id")));
                    listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("transactiontype.id", QCP.in, idSet));

                } else {

                    // 业务类型未填写时，生产域
                    QFilter biztypeqf = new QFilter("domain", QCP.equals, '9');
                    DynamicObjectCollection query = QueryServiceHelper.query("bd_biztype", "id", biztypeqf.toArray());

                    Set<Object> idSet = new HashSet<>(query.size());
                    query.forEach(obj -> idSet.add(obj.getLong("id")));
                    // When no business type matches, no id filter is added and only the domain and
                    // org filters apply.
                    if (!idSet.isEmpty()) {
                        listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("transactiontype.id", QCP.in, idSet));
                    }
                }
            } else if ("biztype".equals(propertyName)) {
                // 业务类型
                ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
                // The business-type list is limited by domain only, with no org filter.
                listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("domain", QCP.equals, '9'));
            }
        }
    }

    /**
     * Limits the department F7 to ids returned for the org. If none come back, no id filter is
     * added, and isIncludeAllSub is set in both cases.
     */
    private void beforeProduceDeptSelected(BeforeF7SelectEvent evt, Long orgId) {
        // 根据当前录入数据的所在组织过滤
        Set<Long> idSet = ProductDeptQueryHelper.getProductDeptIds(orgId);
        ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
        if (!idSet.isEmpty()) {
            listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", QCP.in, idSet));
        }
        // 将过滤参数设置为true，会过滤出当前行所对应的所属组织及所有下级组织的生产部门
        listShowParameter.setCustomParam("isIncludeAllSub", Boolean.TRUE);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Picking products back-fills the business types, and picking materials keeps "materialto"
        // in step.
        String propertyName = e.getProperty().getName();
        if ("transactproduct".equals(propertyName)) {
            ChangeData[] changeArr = e.getChangeSet();
            for (int j = 0; j < changeArr.length; j++) {
                ChangeData changedata = changeArr[j];
                DynamicObjectCollection col = (DynamicObjectCollection) changedata.getNewValue();
                // An empty or cleared product selection is skipped, so biztype keeps its previous
                // value.
                if (col == null || col.size() == 0) {
                    continue;
                }
                Set<Object> idSet = new HashSet<>(col.size());
                // Each selected product's fbasedataid.transactiontype goes into a HashSet, so a
                // repeated type object is added once before the set becomes the new biztype value.
                col.forEach(obj -> idSet.add(obj.get("fbasedataid.transactiontype")));
                DynamicObjectCollection co = new DynamicObjectCollection();
                idSet.forEach(o -> {
                    co.add((DynamicObject) o);
                });
                this.getModel().setValue("biztype", co);
            }
        } else if ("material".equals(propertyName)) {
            ChangeData[] changeArr = e.getChangeSet();
            for (int j = 0; j < changeArr.length; j++) {
                ChangeData changedata = changeArr[j];
                DynamicObjectCollection col = (DynamicObjectCollection) changedata.getNewValue();
                // One material is copied into materialto and the field stays editable; several
                // materials clear and lock it; none clears it and leaves it editable. Example:
                // picking two materials sets materialto to null and disables it.
                this.getModel().setValue("materialto", col.size() == 1 ? col.get(0).get("fbasedataid") : null);
                if (col.size() > 1) {
                    getView().setEnable(Boolean.FALSE, new String[]{"materialto"});
                } else {
                    getView().setEnable(Boolean.TRUE, new String[]{"materialto"});
                }
            }
        }
    }

    /**
     * Adds four rules with the same text colour: the two rates are highlighted when below 100, and
     * the two overdue-day columns when above 0.
     */
    @Override
    public void setCellStyleRules(List<CellStyleRule> cellStyleRules) {

        //完工达成率的字段颜色变红
        CellStyleRule cellStyleRule = new CellStyleRule();
        cellStyleRule.setFieldKey("e_finishrate");
        cellStyleRule.setForeColor("#FD6C6A");
        cellStyleRule.setDegree(100);
        cellStyleRule.setCondition("e_finishrate < 100");
        cellStyleRules.add(cellStyleRule);

        //转换达成率
        CellStyleRule cellStyleRule1 = new CellStyleRule();
        cellStyleRule1.setFieldKey("e_conversionrate");
        cellStyleRule1.setForeColor("#FD6C6A");
        cellStyleRule1.setDegree(100);
        cellStyleRule1.setCondition("e_conversionrate < 100");
        cellStyleRules.add(cellStyleRule1);

        //开工逾期天数
        CellStyleRule cellStyleRule2 = new CellStyleRule();
        cellStyleRule2.setFieldKey("e_starterrortime");
        cellStyleRule2.setForeColor("#FD6C6A");
        cellStyleRule2.setDegree(100);
        cellStyleRule2.setCondition("e_starterrortime > 0");
        cellStyleRules.add(cellStyleRule2);

        //完工逾期天数
        CellStyleRule cellStyleRule3 = new CellStyleRule();
        cellStyleRule3.setFieldKey("e_finisherrortime");
        cellStyleRule3.setForeColor("#FD6C6A");
        cellStyleRule3.setDegree(100);
        cellStyleRule3.setCondition("e_finisherrortime > 0");
        cellStyleRules.add(cellStyleRule3);
    }

    /**
     * 返回需要隐藏的字段
     */
    public Set<String> getHideFileds() {
        // A new set of eleven result-column keys is built on every call, so a caller can change
        // the returned set without affecting later calls.
        Set<String> hideSet = new HashSet<>(16);
        hideSet.add("e_transactproduct");
        hideSet.add("e_org");
        hideSet.add("e_biztype");
        hideSet.add("e_material");
        hideSet.add("e_producedept");
        hideSet.add("e_unit");
        hideSet.add("e_baseunit");
        hideSet.add("e_auxptyunit");
        hideSet.add("e_creator");
        hideSet.add("e_modifier");
        hideSet.add("e_auditor");
        return hideSet;
    }
}
