/*
 * Drives the filter panel of the report: it fills defaults, opens pickers, keeps paired from/to
 * fields consistent and validates before a query runs. afterCreateNewData sets the default
 * organisation and month dates. registerListener sends clicks on the bill-number text fields to
 * beforeClick and the organisation field's F7 event to beforeF7Select. beforeClick opens an order
 * list whose selection returns through closedCallBack as a semicolon-joined string, which
 * propertyChanged then inspects to enable or disable the to field. verifyQuery blocks the query
 * until the organisation and four status fields are filled and the planned dates are in order.
 */
package kd.bd.mpdm.report.prop;

import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringJoiner;

import kd.bd.mpdm.common.mftorder.utils.ReportUtils;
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
import kd.bos.report.plugin.AbstractReportFormPlugin;

/**
 * 生产订单在制品报表表单插件
 */
public class PropOrderProdWIPRptPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 生产订单-单据编号从
        TextEdit textEditFrom = this.getControl("head_orderfrom");
        // Routes clicks on the two bill-number fields to beforeClick, which opens the order list.
        textEditFrom.addClickListener(this);
        // 生产订单-单据编号到
        TextEdit textEditTo = this.getControl("head_orderto");
        textEditTo.addClickListener(this);

        // 注册生产组织事件
        BasedataEdit basedataEdit = this.getControl("head_org");
        // Lets beforeF7Select narrow the organisation picker by permission.
        basedataEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);
        // Passes this form's id to the data side under the key reportentity.
        queryParam.getCustomParam().put("reportentity", getView().getFormShowParameter().getFormId());
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The default organisation is looked up by app id and this form's entity name, the same
        // pair that beforeF7Select uses for permissions.
        super.afterCreateNewData(e);
        // 生产组织默认值
        getModel().setItemValueByID("head_org",
            ReportUtils.getDefaultHeadOrg(getView().getFormShowParameter().getAppId(),
                getModel().getDataEntityType().getName()));
        // 日期从到，默认当月
        this.initDate();
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // Only the organisation field is handled; other F7 fields open unchanged.
        String key = evt.getProperty().getName();
        // 生产组织
        if ("head_org".equals(key)) {
            HasPermOrgResult orgResult = ReportUtils.getAllPermOrgs(getView().getFormShowParameter().getAppId(),
                getModel().getDataEntityType().getName());
            // Users with permission on all organisations see the picker unfiltered. Others see
            // only organisations that are producing (fisproduce "1") and in their permitted set,
            // and isIncludeAllSub is set on the list.
            if (!orgResult.hasAllOrgPerm()) {
                ListShowParameter listShowParameter = (ListShowParameter)evt.getFormShowParameter();
                QFilter fisFilter = new QFilter("fisproduce", "=", "1")
                    .and(new QFilter("id", "in", orgResult.getHasPermOrgs()));
                listShowParameter.getListFilterParameter().getQFilters().add(fisFilter);
                listShowParameter.setCustomParam("isIncludeAllSub", Boolean.TRUE);
            }
        }
    }

    @Override
    public void beforeClick(BeforeClickEvent e) {
        super.beforeClick(e);
        Control source = (Control)e.getSource();
        String fieldKey = source.getKey();
        // Both bill-number fields share this handler. The field key also becomes the callback
        // action id, so closedCallBack knows which field to fill.
        if ("head_orderfrom".equals(fieldKey) || "head_orderto".equals(fieldKey)) {
            DynamicObject orgf = (DynamicObject)this.getModel().getValue("head_org");
            // The order list is filtered by organisation, so the click is cancelled with a tip
            // until an organisation is chosen.
            if (orgf == null) {
                e.setCancel(true);
                this.getView().showTipNotification(
                    ResManager.loadKDString("请先录入“生产组织”。", "PropOrderProdWIPRptPlugin_1", "bd-mpdm-report", new Object[0]));
                return;
            }
            // 弹出列表界面
            ListShowParameter listShowParameter =
                ShowFormHelper.createShowListForm("prop_mftorder", "head_orderfrom".equals(fieldKey));
            listShowParameter.setCloseCallBack(new CloseCallBack(this, fieldKey));
            List<QFilter> filters = listShowParameter.getListFilterParameter().getQFilters();
            filters.add(new QFilter("org.id", "=", orgf.getPkValue()));
            // Orders are limited to the chosen organisation, which must also be a producing one.
            filters.add(new QFilter("org.fisproduce", "=", Boolean.TRUE));
            this.getView().showForm(listShowParameter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        Object returnData = e.getReturnData();
        // A picker closed with no selection leaves the field unchanged.
        if (returnData == null) {
            return;
        }
        if ("head_orderfrom".equals(actionId) || "head_orderto".equals(actionId)) {

            ListSelectedRowCollection lists = (ListSelectedRowCollection)returnData;
            // Selected rows are reduced to distinct bill numbers, so two rows of the same bill
            // give one number, and HashSet order is not kept in the joined text. The semicolon
            // matches the split in the list plugin's from-filter.
            Set<String> billNos = new HashSet<String>();
            lists.forEach(row -> {
                billNos.add(row.getBillNo());
            });
            StringJoiner sJoinerBillno = new StringJoiner(";");
            billNos.forEach(t -> sJoinerBillno.add(t));
            this.getModel().setValue("head_orderfrom".equals(actionId) ? "head_orderfrom" : "head_orderto",
                sJoinerBillno.toString());
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String field = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        // Only the first change entry is examined. Clearing a field, which makes the new value
        // null, does nothing here, so a to field disabled earlier stays as it was.
        if (changeSet.length < 1) {
            return;
        }
        if (changeSet[0].getNewValue() == null) {
            return;
        }
        Object newValue = changeSet[0].getNewValue();
        // 生产订单=单据编号
        if ("head_orderfrom".equals(field)) {
            String billNo = (String)newValue;
            String[] billNos = billNo.split(";");
            // Several semicolon-separated numbers disable the to field; one number keeps it
            // enabled as the upper bound.
            ReportUtils.setFieldEnable(this.getView(), billNos.length <= 1, "head_orderto");
        }
        // 产品、物料编码
        else if ("head_productfrom".equals(field) || "head_materialfrom".equals(field)) {
            DynamicObjectCollection products = (DynamicObjectCollection)newValue;
            // Exactly one selected product or material is copied into the matching to field
            // through its fbasedataid. Any other count clears that field, and more than one also
            // disables it; for example, picking two materials sets head_materialto to null and
            // greys it out.
            getView().getModel().setValue("head_productfrom".equals(field) ? "head_productto" : "head_materialto",
                products.size() == 1 ? products.get(0).get("fbasedataid") : null);
            ReportUtils.setFieldEnable(this.getView(), products.size() <= 1,
                "head_productfrom".equals(field) ? "head_productto" : "head_materialto");
        }
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        // The base result is ignored; the outcome depends only on the checks below, each of which
        // appends a line to one message.
        super.verifyQuery(queryParam);
        FilterInfo filter = queryParam.getFilter();
        // 保存提示信息
        StringBuilder sb = new StringBuilder();
        // 生产组织
        if (filter.getValue("head_org") == null)
            sb.append(
                ResManager.loadKDString("“生产组织”不能为空。\r\n", "PropOrderProdWIPRptPlugin_2", "bd-mpdm-report", new Object[0]));
        // 业务状态
        if (filter.getValue("head_bizstatus") == null)
            sb.append(
                ResManager.loadKDString("“业务状态”不能为空。\r\n", "PropOrderProdWIPRptPlugin_3", "bd-mpdm-report", new Object[0]));
        // 计划状态
        if (filter.getValue("head_planstatus") == null)
            sb.append(
                ResManager.loadKDString("“计划状态”不能为空。\r\n", "PropOrderProdWIPRptPlugin_4", "bd-mpdm-report", new Object[0]));
        // 任务状态
        if (filter.getValue("head_taskstatus") == null)
            sb.append(
                ResManager.loadKDString("“任务状态”不能为空。\r\n", "PropOrderProdWIPRptPlugin_5", "bd-mpdm-report", new Object[0]));
        // 领料状态
        if (filter.getValue("head_pickstatus") == null)
            sb.append(
                ResManager.loadKDString("“领料状态”不能为空。\r\n", "PropOrderProdWIPRptPlugin_6", "bd-mpdm-report", new Object[0]));

        // Date order is checked only when both planned start bounds are present, and each finish
        // bound is compared with the start bound on the same side. For example, a start range of
        // the 1st to the 31st with a finish range of the 1st to the 20th fails the second rule,
        // because the 20th is before the 31st.
        if (filter.getValue("pbtbegin") != null && filter.getValue("pbtend") != null) {
            Date begintime = filter.getDate("pbtbegin");
            Date endtime = filter.getDate("pbtend");
            if (filter.getValue("petbegin") != null || filter.getValue("petend") != null) {
                Date finishbegin = filter.getDate("petbegin");
                Date finishend = filter.getDate("petend");
                if (finishbegin != null && finishbegin.before(begintime)) {
                    sb.append(ResManager.loadKDString("最早计划完工日期须晚于等于最早计划开工日期。\r\n",
                        "PropOrderProdWIPRptPlugin_7", "bd-mpdm-report", new Object[0]));
                }
                if (finishend != null && finishend.before(endtime)) {
                    sb.append(ResManager.loadKDString("最晚计划完工日期须晚于等于最晚计划开工日期。", "PropOrderProdWIPRptPlugin_8",
                        "bd-mpdm-report", new Object[0]));
                }
            }
        }

        // All problems are shown together in one message and the query is refused; an empty
        // message lets the query run.
        if (sb.length() != 0) {
            this.getView().showMessage(ResManager.loadKDString("请填写完整的查询条件。", "PropOrderProdWIPRptPlugin_9", "bd-mpdm-report", new Object[0]),
                sb.toString(), MessageTypes.Default);
            return false;
        }
        return true;
    }

    /**
     * 初始化日期范围，默认当月
     */
    private void initDate() {
        // The same month bounds go into the creation, planned start and planned finish ranges, so
        // the defaults pass the date checks in verifyQuery.
        Date begin = ReportUtils.firstDayOfTheMonth();
        Date end = ReportUtils.lastDayOfTheMonth();
        this.getModel().setValue("bctbegin", begin);
        this.getModel().setValue("bctend", end);
        this.getModel().setValue("pbtbegin", begin);
        this.getModel().setValue("pbtend", end);
        this.getModel().setValue("petbegin", begin);
        this.getModel().setValue("petend", end);
    }
}
