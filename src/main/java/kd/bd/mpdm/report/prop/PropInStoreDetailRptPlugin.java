/*
 * Drives the report form for the production warehouse-receipt detail. It defaults the production
 * organization and a month-to-date range, and limits the organization picker to organizations the
 * user is permitted to use. The production-order bounds are plain text fields: clicking one opens
 * a prop_mftorder list for the chosen organization, and closedCallBack writes the picked bill
 * number back using the field key as the action id. It blocks queries without an organization, and
 * opens a production order in a new tab from a report hyperlink.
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
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.report.ReportList;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class PropInStoreDetailRptPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener,
        HyperLinkClickListener {

    @Override
    public void registerListener(EventObject e) {
        // Both order bound fields get click listeners rather than an F7 picker, so beforeClick
        // must open the order list itself.
        TextEdit t = this.getControl("head_orderfrom");
        t.addClickListener(this);
        t = this.getControl("head_orderto");
        t.addClickListener(this);
        BasedataEdit edit = this.getControl("head_org");
        edit.addBeforeF7SelectListener(this);
        ReportList reportList = this.getControl("reportlistap");
        reportList.addHyperClickListener(this);
    }

    // 设置查询过滤条件
    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);
        // 来源标识
        queryParam.getCustomParam().put("reportentity", getView().getFormShowParameter().getFormId());
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 预设默认组织
        this.getModel().setItemValueByID("head_org",
                ReportUtils.getDefaultHeadOrg(getView().getFormShowParameter().getAppId(), getModel().getDataEntityType().getName()));
        // 默认从本月1号开始
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MONTH, 0);
        // The begin time is the 1st of the current month at the current time of day, and the end
        // time is now. For example, a form opened on the 17th at 09:30 gets a begin time of the
        // 1st at 09:30, which the query side truncates to midnight.
        cal.set(Calendar.DATE, 1);
        this.getModel().setValue("begintime", cal.getTime());
        this.getModel().setValue("endtime", new Date());
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        Control source = (Control) evt.getSource();
        String fieldKey = source.getKey();
        // Both bound fields share this handler. The field key becomes the callback action id, so
        // the chosen order lands in the field that was clicked.
        if ("head_orderfrom".equals(fieldKey) || "head_orderto".equals(fieldKey)) {
            DynamicObject org = (DynamicObject) getModel().getValue("head_org");
            // The order list is filtered by the production organization, so the click is cancelled
            // and a tip is shown until one is entered.
            if (org == null) {
                evt.setCancel(true);
                this.getView().showTipNotification(
                        ResManager.loadKDString("请先录入“生产组织”。", "PropInStoreDetailRptPlugin_0", "bd-mpdm-report", new Object[0]));
                return;
            }
            ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("prop_mftorder", false);
            listShowParameter.setCloseCallBack(new CloseCallBack(this, fieldKey));
            List<QFilter> filters = listShowParameter.getListFilterParameter().getQFilters();
            // The list offers only billstatus C orders that belong to the selected organization.
            filters.add(new QFilter("billstatus", "=", "C"));
            filters.add(new QFilter("org", "=", org.getPkValue()));
            this.getView().showForm(listShowParameter);
        }
    }

    /**
     * Keeps head_materialto consistent with the from-selection. With exactly one material,
     * head_materialto takes its fbasedataid and stays editable. With several, it is cleared and
     * disabled; for example, picking 3 materials leaves it null and locked. With none, it is
     * cleared and re-enabled.
     */
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        if ("head_materialfrom".equals(propertyName)) {
            for (ChangeData changedata : e.getChangeSet()) {
                DynamicObjectCollection col = (DynamicObjectCollection) changedata.getNewValue();
                this.getModel().setValue("head_materialto", col.size() == 1 ? col.get(0).get("fbasedataid") : null);
                if (col.size() > 1) {
                    getView().setEnable(false, new String[] { "head_materialto" });
                } else {
                    getView().setEnable(true, new String[] { "head_materialto" });
                }
            }
        }
    }

    /**
     * When the user lacks permission on all organizations, the organization picker's list is
     * limited to the permitted org ids and the isIncludeAllSub custom parameter is set. Otherwise
     * the picker is left unchanged.
     */
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String propertyName = evt.getProperty().getName();
        if ("head_org".equals(propertyName)) {
            long userID = RequestContext.get().getCurrUserId();
            String appId = getView().getFormShowParameter().getAppId();
            String entityNum = getModel().getDataEntityType().getName();
            HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(userID, "04", appId, entityNum,
                    "47150e89000000ac");
            if (!result.hasAllOrgPerm()) {
                ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
                listShowParameter.getListFilterParameter().getQFilters()
                        .add(new QFilter("id", "in", result.getHasPermOrgs()));
                listShowParameter.setCustomParam("isIncludeAllSub", Boolean.TRUE);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        String actionId = evt.getActionId();
        Object returnData = evt.getReturnData();
        // A null return means the list was closed without a selection, so the field keeps its
        // value.
        if (returnData == null) {
            return;
        }
        ListSelectedRowCollection list = (ListSelectedRowCollection) returnData;
        // Only the first selected row's bill number is written, into the field named by the action
        // id.
        getModel().setValue(actionId, list.get(0).getBillNo());
    }

    // 查询前的校验
    public boolean verifyQuery(ReportQueryParam queryParam) {
        FilterInfo filter = queryParam.getFilter();
        // A missing production organization stops the query with a message. Otherwise validation
        // passes on to the superclass.
        if (filter.getValue("head_org") == null) {
            this.getView().showMessage(
                    ResManager.loadKDString("请填写完整的查询条件。", "PropInStoreDetailRptPlugin_1", "bd-mpdm-report", new Object[0]),
                    ResManager.loadKDString("请填写“生产组织”。", "PropInStoreDetailRptPlugin_2", "bd-mpdm-report", new Object[0]),
                    MessageTypes.Default);
            return false;
        }
        return super.verifyQuery(queryParam);
    }

    // 需要隐藏字段，虚拟列字段id的集合
    public Set<String> getHideFileds() {
        // The keys match id-type columns that the query selects alongside their name columns, such
        // as productionorg next to productionorgname.
        Set<String> hideSet = new HashSet<String>(16);
        hideSet.add("productionorg");  // 生产组织
        hideSet.add("customer");       // 客户
        hideSet.add("currency");       // 币别
        hideSet.add("productline");    // 生产线
        hideSet.add("storeorg");       // 库存组织
        hideSet.add("transaction");    // 事务类型
        hideSet.add("material");       // 物料
        hideSet.add("unit");           // 单位
        hideSet.add("baseunit");       // 基本单位
        hideSet.add("assistantunit");  // 辅助单位
        hideSet.add("warehouse");      // 仓库
        hideSet.add("location");       // 仓位
        return hideSet;
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent e) {
        // The clicked cell's value is matched against billno of prop_mftorder. If no order is
        // found, for example because it was deleted after the query ran, a tip is shown and
        // nothing opens. Otherwise the order form opens by its id in a new main tab.
        if ("mftorder".equals(e.getFieldName())) {
            Map<String, Object> para = new HashMap<>();
            para.put("formId", "prop_mftorder");
            DynamicObject obj = QueryServiceHelper.queryOne("prop_mftorder", "id", new QFilter[] {
                            new QFilter("billno", "=", e.getRowData().get(e.getFieldName()))});
            if (obj == null) {
                this.getView().showTipNotification(ResManager.loadKDString("工单数据已被删除，请重新查询。",
                        "OrderExecuteDetailRptPlugin_16",
                        "bd-mpdm-report", new Object[0]));
                return;
            }
            para.put("pkId", obj.getString("id"));
            FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(showParameter);
        }
    }

}
