/*
 * Drives the filter panel of a production-order request detail report and checks it before the
 * query runs. Listeners registered up front send order-number field clicks to beforeClick and org
 * or department lookups to beforeF7Select. New data gets a default org and the current month for
 * both date ranges. Order pickers return their selection through closedCallBack as ';'-joined bill
 * numbers, which propertyChanged then uses to enable or disable the matching "to" field.
 * Department lookups and order pickers both depend on head_org being filled first; verifyQuery
 * blocks the query while required filters are empty or the date ranges are out of order.
 */
package kd.bd.mpdm.report.prop;

import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringJoiner;

import kd.bd.mpdm.business.productdept.ProductDeptQueryHelper;
import kd.bd.mpdm.common.mftorder.utils.ReportUtils;
import kd.bd.mpdm.common.propmft.consts.RequestReportConsts;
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
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.report.events.CellStyleRule;
import kd.bos.report.plugin.AbstractReportFormPlugin;

public class PropOrderRequestDetailRptPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener {

    /**
     * Listeners must be attached here, or beforeClick and beforeF7Select never fire; both
     * order-number text fields share this plugin as click handler, and the org and department
     * fields share it as F7 listener.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TextEdit textEditFrom = this.getControl("head_orderfrom");
        textEditFrom.addClickListener(this);
        TextEdit textEditTo = this.getControl("head_orderto");
        textEditTo.addClickListener(this);
        BasedataEdit basedataEdit = this.getControl("head_org");
        basedataEdit.addBeforeF7SelectListener(this);
        basedataEdit = this.getControl("head_producedept");
        basedataEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);
        // Passes the form id as the "reportentity" custom parameter, so the query side receives
        // which report entity issued the query.
        queryParam.getCustomParam().put("reportentity", this.getView().getFormShowParameter().getFormId());
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The default org comes from ReportUtils, keyed by app id and entity name; initDate runs
        // afterwards to fill both date ranges.
        this.getModel().setItemValueByID("head_org", ReportUtils.getDefaultHeadOrg(this.getView().getFormShowParameter().getAppId(), this.getModel().getDataEntityType().getName()));
        this.initDate();
    }

    /**
     * Adds two groups of red, degree-100 foreground rules on top of whatever the parent
     * registered.
     */
    @Override
    public void setCellStyleRules(List<CellStyleRule> cellStyleRules) {
        super.setCellStyleRules(cellStyleRules);

        for (String needModifyField : RequestReportConsts.NEED_MODIFY_FIELDS) {
            CellStyleRule cellStyleRule = new CellStyleRule();
            cellStyleRule.setFieldKey(needModifyField);
            cellStyleRule.setForeColor("#FF0000");
            cellStyleRule.setDegree(100);
            // Fields in the first group turn red only on rows whose iscannegative flag is true.
            cellStyleRule.setCondition("iscannegative = true");
            cellStyleRules.add(cellStyleRule);
        }

        for (String needModifyField : RequestReportConsts.NEED_MODIFY_FIELDS_2) {
            CellStyleRule cellStyleRule = new CellStyleRule();
            cellStyleRule.setFieldKey(needModifyField);
            cellStyleRule.setForeColor("#FF0000");
            cellStyleRule.setDegree(100);
            // For a field X this builds "X < 100 or X > 100", so a value of 99 or 101 shows red
            // while exactly 100 keeps the default colour.
            cellStyleRule.setCondition(needModifyField + " < 100 or " + needModifyField + " > 100");
            cellStyleRules.add(cellStyleRule);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String propertyName = evt.getProperty().getName();
        if ("head_org".equals(propertyName)) {
            HasPermOrgResult orgResult =
                ReportUtils.getAllPermOrgs(this.getView().getFormShowParameter().getAppId(), this.getModel().getDataEntityType().getName());
            // With permission on all orgs no filter is added; otherwise the list is narrowed to
            // orgs whose fisproduce is "1" and whose id is among the permitted ones.
            if (!orgResult.hasAllOrgPerm()) {
                ListShowParameter listShowParameter = (ListShowParameter)evt.getFormShowParameter();
                QFilter fisFilter = new QFilter("fisproduce", "=", "1").and(new QFilter("id", "in", orgResult.getHasPermOrgs()));
                listShowParameter.getListFilterParameter().getQFilters().add(fisFilter);
                listShowParameter.setCustomParam("isIncludeAllSub", Boolean.TRUE);
            }
        }

        if ("head_producedept".equals(propertyName)) {
            productDeptBeforeF7Sel(evt);
        }
    }

    /**
     * Cancels the lookup with a tip asking for the production org when head_org is empty;
     * otherwise limits the list to the department ids ProductDeptQueryHelper returns for that org.
     */
    private void productDeptBeforeF7Sel(BeforeF7SelectEvent evt) {
        DynamicObject org = (DynamicObject)this.getModel().getValue("head_org");
        if (org == null) {
            evt.setCancel(true);
            this.getView().showTipNotification(ResManager.loadKDString("请先录入“生产组织”。", "OrderExecuteDetailRptPlugin_4",
                "bd-mpdm-report", new Object[0]));
        } else {
            Long orgId = (Long)org.getPkValue();
            Set<Long> idSet = ProductDeptQueryHelper.getProductDeptIds(orgId);

            ListShowParameter listShowParameter = (ListShowParameter)evt.getFormShowParameter();
            // An empty id set adds no id filter, so the list is then not narrowed by department at
            // all.
            if (!idSet.isEmpty()) {
                listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", idSet));
            }
            listShowParameter.setCustomParam("isIncludeAllSub", Boolean.TRUE);
        }
    }

    @Override
    public void beforeClick(BeforeClickEvent e) {
        super.beforeClick(e);
        Control source = (Control)e.getSource();
        String fieldKey = source.getKey();

        if ("head_orderfrom".equals(fieldKey) || "head_orderto".equals(fieldKey)) {
            DynamicObject orgf = (DynamicObject)this.getModel().getValue("head_org");
            // Without an org the click is cancelled and a tip shown, since the list filter below
            // needs the org's primary key.
            if (orgf == null) {
                e.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("请先录入“生产组织”。", "PropOrderProdWIPRptPlugin_1", "bd-mpdm-report", new Object[0]));
                return;
            }
            // The boolean argument is true only for head_orderfrom, so the two fields open the
            // list with different settings.
            ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("prop_mftorder", "head_orderfrom".equals(fieldKey));
            // The field key doubles as the callback action id, which is how closedCallBack knows
            // which field to write.
            listShowParameter.setCloseCallBack(new CloseCallBack(this, fieldKey));
            List<QFilter> filters = listShowParameter.getListFilterParameter().getQFilters();
            filters.add(new QFilter("org.id", "=", orgf.getPkValue()));
            filters.add(new QFilter("org.fisproduce", "=", Boolean.TRUE));
            this.getView().showForm(listShowParameter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        Object returnData = e.getReturnData();
        // Ignores callbacks with no return data, such as a cancelled list, and callbacks from any
        // other action.
        if (returnData != null && ("head_orderfrom".equals(actionId) || "head_orderto".equals(actionId))) {
            ListSelectedRowCollection lists = (ListSelectedRowCollection)returnData;
            // A HashSet drops duplicate bill numbers but also loses selection order: rows A, B, A
            // join to "A;B" or "B;A".
            Set<String> billNos = new HashSet<>();
            lists.forEach(row -> billNos.add(row.getBillNo()));
            StringJoiner sJoinerBillno = new StringJoiner(";");
            billNos.forEach(sJoinerBillno::add);
            this.getModel().setValue("head_orderfrom".equals(actionId) ? "head_orderfrom" : "head_orderto", sJoinerBillno.toString());
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String field = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        // Only the first change entry is read, and a null new value is skipped, so clearing a
        // field leaves the dependent field's enabled state unchanged.
        if (changeSet.length >= 1 && changeSet[0].getNewValue() != null) {
            Object newValue = changeSet[0].getNewValue();

            if ("head_orderfrom".equals(field)) {
                // For example, "MO1;MO2" splits into 2 parts and disables head_orderto, while a
                // single number keeps it enabled.
                String[] billNos = ((String)newValue).split(";");
                ReportUtils.setFieldEnable(this.getView(), billNos.length <= 1, "head_orderto");
            } else if ("head_productfrom".equals(field) || "head_materialfrom".equals(field)) {
                // With exactly one selected item its fbasedataid is copied into the matching "to"
                // field; with any other count the "to" field is cleared. It stays enabled only for
                // at most one item, so 3 materials leave it null and disabled.
                DynamicObjectCollection materials = (DynamicObjectCollection)newValue;
                this.getView().getModel().setValue("head_productfrom".equals(field) ? "head_productto" : "head_materialto",
                    materials.size() == 1 ? materials.get(0).get("fbasedataid") : null);
                ReportUtils.setFieldEnable(this.getView(), materials.size() <= 1, "head_productfrom".equals(field) ? "head_productto" : "head_materialto");
            }
        }
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        super.verifyQuery(queryParam);
        FilterInfo filter = queryParam.getFilter();
        // Each failed check appends its message, ending in \r\n, so all problems show together in
        // one dialog instead of one at a time.
        StringBuilder sb = new StringBuilder();
        if (filter.getValue("head_org") == null) {
            sb.append(ResManager.loadKDString("“生产组织”不能为空。\r\n", "PropOrderProdWIPRptPlugin_2", "bd-mpdm-report", new Object[0]));
        }

        if (filter.getValue("head_billstatus") == null) {
            sb.append(ResManager.loadKDString("“单据状态”不能为空。\r\n", "PropOrderRequestDetailRptPlugin_10", "bd-mpdm-report", new Object[0]));
        }

        if (filter.getValue("head_bizstatus") == null) {
            sb.append(ResManager.loadKDString("“业务状态”不能为空。\r\n", "PropOrderProdWIPRptPlugin_3", "bd-mpdm-report", new Object[0]));
        }

        if (filter.getValue("head_planstatus") == null) {
            sb.append(ResManager.loadKDString("“计划状态”不能为空。\r\n", "PropOrderProdWIPRptPlugin_4", "bd-mpdm-report", new Object[0]));
        }

        if (filter.getValue("head_taskstatus") == null) {
            sb.append(ResManager.loadKDString("“任务状态”不能为空。\r\n", "PropOrderProdWIPRptPlugin_5", "bd-mpdm-report", new Object[0]));
        }

        if (filter.getValue("head_pickstatus") == null) {
            sb.append(ResManager.loadKDString("“领料状态”不能为空。\r\n", "PropOrderProdWIPRptPlugin_6", "bd-mpdm-report", new Object[0]));
        }

        // Dates are compared only when both planned-start bounds are filled and at least one
        // planned-finish bound is filled.
        if (filter.getValue("pbtbegin") != null && filter.getValue("pbtend") != null) {
            Date begintime = filter.getDate("pbtbegin");
            Date endtime = filter.getDate("pbtend");


            if(filter.getValue("petbegin") != null || filter.getValue("petend") != null){
                Date finishbegin = filter.getDate("petbegin");
                Date finishend = filter.getDate("petend");


                // Date.before is strict, so a finish bound equal to the matching start bound
                // passes; only an earlier one appends the message.
                if (finishbegin != null && finishbegin.before(begintime)) {
                    sb.append(ResManager.loadKDString("最早计划完工日期须晚于等于最早计划开工日期。\r\n", "PropOrderProdWIPRptPlugin_7", "bd-mpdm-report", new Object[0]));
                }

                if (finishend != null && finishend.before(endtime)) {
                    sb.append(ResManager.loadKDString("最晚计划完工日期须晚于等于最晚计划开工日期。", "PropOrderProdWIPRptPlugin_8", "bd-mpdm-report", new Object[0]));
                }

            }



        }

        // Any appended message shows the combined text under a fill-in-all-conditions title, and
        // the false return stops the query.
        if (sb.length() != 0) {
            this.getView().showMessage(ResManager.loadKDString("请填写完整的查询条件。", "PropOrderProdWIPRptPlugin_9", "bd-mpdm-report", new Object[0]),
                sb.toString(), MessageTypes.Default);
            return false;
        }
        return true;

    }

    /**
     * Both the start and finish ranges get the same first and last day of the current month, so
     * the defaults pass verifyQuery's date checks, which accept equal dates.
     */
    private void initDate() {
        Date begin = ReportUtils.firstDayOfTheMonth();
        Date end = ReportUtils.lastDayOfTheMonth();
        this.getModel().setValue("pbtbegin", begin);
        this.getModel().setValue("pbtend", end);
        this.getModel().setValue("petbegin", begin);
        this.getModel().setValue("petend", end);
    }
}
