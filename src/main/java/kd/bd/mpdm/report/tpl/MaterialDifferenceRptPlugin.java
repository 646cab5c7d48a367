/*
 * Drives the query form of a material-difference report that serves both production work orders
 * and outsourced work orders (om_mftorder). The order and stock entity names come from the form's
 * custom parameters "order" and "stock", defaulting to pom_mftorder and pom_mftstock. That choice
 * decides the field captions, the combo items, the F7 filters, the order picker and the hyperlink
 * target, and beforeQuery passes it on to the query side. The usual order of events is this:
 * registerListener wires the controls, afterCreateNewData sets default filters, and
 * beforeClick/closedCallBack pick order numbers. Then beforeF7Select narrows pickers to the chosen
 * org, propertyChanged keeps linked fields in step, verifyQuery gates the query, and
 * hyperLinkClick opens a result's work order.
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
 * Acts as the form plugin and also as its own F7 and hyperlink listener, so every picker and link
 * event of the controls registered below comes back into this one instance.
 */
public class MaterialDifferenceRptPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener, HyperLinkClickListener {

    /**
     * Used only in wbsFilter, when the WBS service call throws.
     */
    private static Log logger = LogFactory.getLog(MaterialDifferenceRptPlugin.class);
    // 项目
    public static final String KEY_BDPROJECT = "bdproject";
    // wbs
    public static final String KEY_WBS = "wbs";

    /**
     * Hooks every interactive control to this plugin. The order text fields get click listeners so
     * that beforeClick can open a list picker. The base data fields get F7 listeners so that
     * beforeF7Select can filter their pickers. The result grid gets a hyperlink listener for
     * hyperLinkClick.
     */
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

    /**
     * Prefixes both order field captions with an outsourced or a production label placed in front
     * of the field's own display name, so a display name X becomes 委外X or 生产X. Only the production
     * branch replaces the grouptype combo items and hides the supplier and purchase fields. In
     * outsourced mode both stay as the form defines them.
     */
    @Override
    public void afterBindData(EventObject e) {
        if ("om_mftorder".equals(this.getOrderEntity())) {
            TextEdit control = this.getControl("order");
            control.setCaption(new LocaleString(String.format(ResManager
                .loadKDString("委外%s", "MaterialDifferenceRptPlugin_0", "bd-mpdm-report"), control.getDisplayName().getLocaleValue())));
            control = this.getControl("orderto");
            control.setCaption(new LocaleString(String.format(ResManager
                .loadKDString("委外%s", "MaterialDifferenceRptPlugin_0", "bd-mpdm-report"), control.getDisplayName().getLocaleValue())));
        } else {
            TextEdit control = this.getControl("order");
            control.setCaption(new LocaleString(
                String.format(ResManager.loadKDString("生产%s", "MaterialDifferenceRptPlugin_2", "bd-mpdm-report"), control.getDisplayName().getLocaleValue())));
            control = this.getControl("orderto");
            control.setCaption(new LocaleString(
                String.format(ResManager.loadKDString("生产%s", "MaterialDifferenceRptPlugin_2", "bd-mpdm-report"), control.getDisplayName().getLocaleValue())));

            // The combo's items are swapped for the list from getComboItem, so the summary
            // dimensions offered in production mode are exactly those built there.
            MulComboEdit mol = this.getControl("grouptype");
            mol.setComboItems(getComboItem());
            this.getView().setVisible(Boolean.FALSE, "supplier", "purchase");
        }
    }

    /**
     * Builds the eight summary-dimension choices with values A, B, D, E, F, G, H and I; no C is
     * created. These values are what the grouptype filter holds once a user ticks them.
     */
    private List<ComboItem> getComboItem(){
        List<ComboItem> items = new ArrayList<>(7);
        ComboItem item1 = new ComboItem();
            item1.setCaption(new LocaleString(ResManager
                                                  .loadKDString("业务类型", "MaterialDifferenceRptPlugin_4", "bd-mpdm-report")));
            item1.setValue("A");
            items.add(item1);
            item1 = new ComboItem();
            item1.setCaption(new LocaleString(ResManager
                                                  .loadKDString("生产事务类型", "MaterialDifferenceRptPlugin_5", "bd-mpdm-report")));
            item1.setValue("B");
            items.add(item1);
            item1 = new ComboItem();
            item1.setCaption(new LocaleString(ResManager.loadKDString("生产部门", "MaterialDifferenceRptPlugin_6", "bd-mpdm-report")));
            item1.setValue("D");
            items.add(item1);
            item1 = new ComboItem();
            item1.setCaption(new LocaleString(ResManager.loadKDString("产品编码", "MaterialDifferenceRptPlugin_7", "bd-mpdm-report")));
            item1.setValue("E");
            items.add(item1);
            item1 = new ComboItem();
            item1.setCaption(new LocaleString(ResManager.loadKDString("组件编码", "MaterialDifferenceRptPlugin_8", "bd-mpdm-report")));
            item1.setValue("F");
            // F, G and H are added but hidden, so users can pick only five dimensions: A, B, D, E
            // and I.
            item1.setItemVisible(false);
            items.add(item1);
            item1 = new ComboItem();
            item1.setCaption(
                new LocaleString(ResManager.loadKDString("计划开工日期", "MaterialDifferenceRptPlugin_9", "bd-mpdm-report")));
            item1.setValue("G");
            item1.setItemVisible(false);
            items.add(item1);
            item1 = new ComboItem();
            item1.setCaption(
                new LocaleString(ResManager.loadKDString("计划完工日期", "MaterialDifferenceRptPlugin_10", "bd-mpdm-report")));
            item1.setValue("H");
            item1.setItemVisible(false);
            items.add(item1);
            item1 = new ComboItem();
            item1.setCaption(new LocaleString(ResManager.loadKDString("生产工单行", "MaterialDifferenceRptPlugin_11", "bd-mpdm-report")));
            item1.setValue("I");
            items.add(item1);

        return items;
    }


    /**
     * Fills the defaults for a new query. The org comes from ReportUtils, keyed by the app id and
     * this form's entity name. Both the plan-start range (begintime/endtime) and the plan-finish
     * range (finishbegin/finishend) run from the first of the current month to now.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        this.getModel().setItemValueByID("org", ReportUtils.getDefaultHeadOrg(this.getView().getFormShowParameter().getAppId(), this.getModel().getDataEntityType().getName()));
        
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MONTH, 0);
        // Only the day is reset; the time of day stays the current time. Opened on the 17th at
        // 14:05, the range starts on the 1st at 14:05 and ends on the 17th at 14:05.
        cal.set(Calendar.DAY_OF_MONTH, 1);
        this.getModel().setValue("begintime", cal.getTime());
        this.getModel().setValue("endtime", new Date());
        this.getModel().setValue("finishbegin", cal.getTime());
        this.getModel().setValue("finishend", new Date());

    }

    /**
     * Turns a click on either order number field into a list picker over the current order entity.
     * The picker has its own filters and an org precondition.
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        Control source = (Control)evt.getSource();
        String fieldKey = source.getKey();

        if ("order".equals(fieldKey) || "orderto".equals(fieldKey)) {
            DynamicObject org = (DynamicObject)this.getModel().getValue("org");
            // Without an org the click is cancelled and a tip is shown, because the picker below
            // filters by the org's primary key.
            if (org == null) {
                evt.setCancel(true);
                this.getView().showTipNotification(ResManager
                    .loadKDString("请先录入“生产组织”。", "MaterialDifferenceRptPlugin_12", "bd-mpdm-report"));
                return;
            }

            ListShowParameter listShowParameter =
                ShowFormHelper.createShowListForm(getOrderEntity(), false);
            // The field key is used as the callback action id, so closedCallBack knows whether to
            // fill order or orderto.
            listShowParameter.setCloseCallBack(new CloseCallBack(this, fieldKey));
            List<QFilter> filters = listShowParameter.getListFilterParameter().getQFilters();
            // Offers only orders with billstatus C that belong to the selected org.
            filters.add(new QFilter("billstatus", "=", "C"));
            filters.add(new QFilter("org", "=", org.getPkValue()));
            this.getView().showForm(listShowParameter);
        }
    }

    /**
     * Writes the picked order's bill number into the field named by the action id. A null return,
     * as when the picker is closed without a choice, leaves the field unchanged. Only the first
     * selected row is used.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        String actionId = evt.getActionId();
        Object returnData = evt.getReturnData();
        if (returnData == null) {
            return;
        }
        ListSelectedRowCollection list = (ListSelectedRowCollection)returnData;
        this.getModel().setValue(actionId, list.get(0).getBillNo());
    }

    /**
     * Passes the order entity, the stock entity and this report's form id to the query side
     * through custom params. The data query therefore reads the same entities that the form's
     * pickers use.
     */
    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        queryParam.getCustomParam().put("order", this.getOrderEntity());
        queryParam.getCustomParam().put("stock", this.getStockEntity());
        queryParam.getCustomParam().put("reportentity", this.getView().getFormShowParameter().getFormId());
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        return verifyQueryImp(queryParam);
    }

    /**
     * Collects every missing or inconsistent condition into one text so that the user sees them
     * all at once. It then returns false to stop the query if any were found. The org, both
     * plan-start dates, billstatus, bizstatus, planstatus, taskstatus, pickstatus and grouptype are
     * all required.
     */
    private boolean verifyQueryImp(ReportQueryParam queryParam) {
        FilterInfo filter = queryParam.getFilter();
        StringBuilder sb = new StringBuilder();
        if (filter.getValue("org") == null) {
            sb.append(ResManager.loadKDString("“生产组织”不能为空。\n", "MaterialDifferenceRptPlugin_13", "bd-mpdm-report"));
        }
        boolean flag = true;
        if (filter.getValue("begintime") == null || filter.getValue("endtime") == null) {
            sb.append(ResManager
                .loadKDString("“计划开工日期”不能为空。\n", "MaterialDifferenceRptPlugin_14", "bd-mpdm-report"));
            flag = false;
        }
        // The finish-date checks run only when both plan-start dates passed the null check above.
        // Each bound is compared only when it is set.
        if (flag) {
            Date begintime = filter.getDate("begintime");
            Date endtime = filter.getDate("endtime");
            // 校验计划开工日期 计划完工日期
            if (filter.getValue("finishbegin") != null || filter.getValue("finishend") != null) {
                Date finishbegin = filter.getDate("finishbegin");
                Date finishend = filter.getDate("finishend");
                // The earliest finish may not precede the earliest start. With begintime on the
                // 1st and finishbegin on the 30th of the month before, a message is added. The
                // same rule links finishend to endtime in the next check.
                if (finishbegin != null && finishbegin.before(begintime)) {
                    sb.append(ResManager.loadKDString("最早计划完工日期不能早于最早计划开工日期。\n",
                        "MaterialDifferenceRptPlugin_15", "bd-mpdm-report"));
                }
                if (finishend != null && finishend.before(endtime)) {
                    sb.append(ResManager.loadKDString("最晚计划完工日期不能早于最晚计划开工日期。\n",
                        "MaterialDifferenceRptPlugin_16", "bd-mpdm-report"));
                }
            }
        }
        if (filter.getValue("billstatus") == null) {
            sb.append(ResManager.loadKDString("“单据状态”不能为空。\n", "MaterialDifferenceRptPlugin_25", "bd-mpdm-report"));
        }
        if (filter.getValue("bizstatus") == null) {
            sb.append(ResManager.loadKDString("“业务状态”不能为空。\n", "MaterialDifferenceRptPlugin_17", "bd-mpdm-report"));
        }
        if (filter.getValue("planstatus") == null) {
            sb.append(ResManager
                .loadKDString("“计划状态”不能为空。\n", "MaterialDifferenceRptPlugin_18", "bd-mpdm-report"));
        }
        if (filter.getValue("taskstatus") == null) {
            sb.append(ResManager.loadKDString("“任务状态”不能为空。\n", "MaterialDifferenceRptPlugin_19", "bd-mpdm-report"));
        }
        if (filter.getValue("pickstatus") == null) {
            sb.append(ResManager.loadKDString("“领料状态”不能为空。\n", "MaterialDifferenceRptPlugin_26", "bd-mpdm-report"));
        }
        if (filter.getValue("grouptype") == null) {
            sb.append(ResManager.loadKDString("“汇总维度”不能为空。", "MaterialDifferenceRptPlugin_20", "bd-mpdm-report"));
        }
        // A non-empty builder means at least one rule failed. All the messages appear in a single
        // dialog, and the query is refused.
        if (sb.length() != 0) {
            this.getView().showMessage(ResManager
                .loadKDString("请填写完整的查询条件。", "MaterialDifferenceRptPlugin_21", "bd-mpdm-report"), sb.toString(),
                MessageTypes.Default);
            return false;
        }
        return true;
    }

    /**
     * Narrows each F7 picker before it opens. The org picker is limited to the orgs the current
     * user holds permission for. Every other picker first needs an org, and the transaction-type,
     * business-type and WBS pickers get extra filters.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String propertyName = evt.getProperty().getName();
        if ("org".equals(propertyName)) {
            // 增加组织权限控制
            long userID = RequestContext.get().getCurrUserId();
            String appId = this.getView().getFormShowParameter().getAppId();
            HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(userID, appId,
                getModel().getDataEntityType().getName(), "47150e89000000ac");
            // Users with permission on all orgs see the unfiltered list. Everyone else sees only
            // the org ids returned by the permission service, and the isIncludeAllSub param is set
            // as well.
            if (!result.hasAllOrgPerm()) {
                ListShowParameter listShowParameter = (ListShowParameter)evt.getFormShowParameter();
                listShowParameter.getListFilterParameter().getQFilters()
                    .add(new QFilter("id", "in", result.getHasPermOrgs()));
                listShowParameter.setCustomParam("isIncludeAllSub", Boolean.TRUE);
            }
        } else {
            DynamicObject org = (DynamicObject)this.getModel().getValue("org");
            // Cancels the picker and shows a tip when no org is chosen. This also skips the WBS
            // filter below, because the method returns here.
            if (org == null) {
                evt.setCancel(true);
                this.getView().showTipNotification(ResManager
                    .loadKDString("请先录入“生产组织”。", "MaterialDifferenceRptPlugin_12", "bd-mpdm-report"));
                return;
            }
            // The org's primary key is cast directly to Long, so the org entity must use long
            // keys.
            Long orgId = (Long)org.getPkValue();
            // 生产部门
            if ("producedept".equals(propertyName)) {
                beforeProduceDeptSelected(evt, orgId);
            } else if ("transactproduct".equals(propertyName)) {
                ListShowParameter listShowParameter = (ListShowParameter)evt.getFormShowParameter();
                // The filter's domain value follows the order entity: '5' for om_mftorder and '3'
                // otherwise. The business-type picker below applies the same rule.
                listShowParameter.setF7ClickByFilter(false);
                // 按事务类型的业务领域过滤：委外工单取 5，其他取 3
                if ("om_mftorder".equals(this.getOrderEntity())) {
                    listShowParameter.getListFilterParameter().getQFilters()
                        .add(new QFilter("transactiontype.domain", "=", '5'));
                } else {
                    listShowParameter.getListFilterParameter().getQFilters()
                        .add(new QFilter("transactiontype.domain", "=", '3'));
                }
                // When business types are already chosen, only transaction types among them are
                // offered. The ids are read from each row's fbasedataid_id, because biztype is a
                // multi-select base data collection.
                if (this.getModel().getValue("biztype") != null && ((DynamicObjectCollection)this
                    .getModel().getValue("biztype")).size() != 0) {
                    DynamicObjectCollection col = (DynamicObjectCollection)this.getModel().getValue("biztype");
                    Set<Object> idSet = new HashSet<Object>(col.size());
                    col.forEach(obj -> {
                        idSet.add(obj.getLong("fbasedataid_id"));
                    });
                    listShowParameter.getListFilterParameter().getQFilters()
                        .add(new QFilter("transactiontype.id", "in", idSet));
                }
            } else if ("biztype".equals(propertyName)) {
                ListShowParameter listShowParameter = (ListShowParameter)evt.getFormShowParameter();
                if ("om_mftorder".equals(this.getOrderEntity())) {
                    listShowParameter.getListFilterParameter().getQFilters()
                        .add(new QFilter("domain", "=", '5'));
                } else {
                    listShowParameter.getListFilterParameter().getQFilters()
                        .add(new QFilter("domain", "=", '3'));
                }
            }
        }
        // Runs after the branch above, so the WBS picker gets the org check first. It reaches
        // wbsFilter only when an org is set.
        if (KEY_WBS.equals(propertyName)) {
            wbsFilter(evt);
        }
    }

    /**
     * wbs  filter
     * @param e e
     */
    @SuppressWarnings("unchecked")
    private void wbsFilter(BeforeF7SelectEvent e) {
        // Limits the WBS picker to the WBS of the chosen projects, found through the bd app's
        // BdWbsService. With no projects chosen, no id filter is set. In every case the picker
        // allows several rows to be picked.
        DynamicObjectCollection bdProject = getModel().getDataEntity(true).getDynamicObjectCollection(KEY_BDPROJECT);
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        if (bdProject != null && bdProject.size() > 0) {
            // Project rows whose id is 0 are left out, and duplicate projects collapse into the
            // set.
            Set<Long> projectIds = bdProject.stream()
                    .filter(dynamicObject -> !dynamicObject.get("fbasedataid.id").equals(0L))
                    .map(dynamicObject -> dynamicObject.getLong("fbasedataid.id")).collect(Collectors.toSet());
            // 将项目下的wbsIds作为filter
            Set<Long> idset = new HashSet<>(projectIds.size());
            try {
                Map<String, Object> resultMap = (Map<String, Object>) DispatchServiceHelper
                        .invokeBizService("bd", "bd", "BdWbsService", "queryBdWbsForProject",
                            new Object[] {projectIds, null, null, null, null});
                // The service answers with a map. On success its "data" holds maps whose "wbsId"
                // is collected; on failure "errorMsg" is shown. Projects P1 and P2 answered with
                // wbsId "101" and "102" give the ids {101, 102}, and rows without a wbsId are
                // skipped.
                Boolean isSuccess = (Boolean) resultMap.get("success");
                if (isSuccess) {
                    ArrayList dataList = (ArrayList) resultMap.get("data");
                    for (Object obj : dataList) {
                        Map<String, Object> stringObjectMap = (Map<String, Object>) obj;
                        if (stringObjectMap.get("wbsId") != null) {
                            idset.add(Long.valueOf(stringObjectMap.get("wbsId").toString()));
                        }
                    }
                } else {
                    getView().showErrorNotification(resultMap.get("errorMsg").toString());
                }
            } catch (Exception exception) {
                logger.error("WBS service call failed", exception);
            }
            // The filter is set even when the call failed or threw. In that case idset is empty.
            QFilter qFilter = new QFilter("id", "in", idset);
            showParameter.getListFilterParameter().setFilter(qFilter);
        }
        showParameter.setMultiSelect(true);
    }

    /**
     * Restricts the production-department picker to the departments ProductDeptQueryHelper returns
     * for the org. An empty result adds no id filter, so the list is then unrestricted.
     * isIncludeAllSub is always set.
     */
    private void beforeProduceDeptSelected(BeforeF7SelectEvent evt, Long orgId) {
           Set<Long> idSet = ProductDeptQueryHelper.getProductDeptIds(orgId);
           ListShowParameter listShowParameter = (ListShowParameter) evt
               .getFormShowParameter();
           if (!idSet.isEmpty()) {
               listShowParameter.getListFilterParameter().getQFilters()
                   .add(new QFilter("id", "in", idSet));
           }
           listShowParameter.setCustomParam("isIncludeAllSub", Boolean.TRUE);
       }

    /**
     * Decides the report's mode. Only the value om_mftorder switches on the outsourced captions,
     * domains and combo handling, and a missing param means pom_mftorder.
     */
    private String getOrderEntity() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if (customParams.get("order") != null) {
            return customParams.get("order").toString();
        }
        return "pom_mftorder";
    }

    /**
     * The stock entity is used only to be forwarded in beforeQuery.
     */
    private String getStockEntity() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if (customParams.get("stock") != null) {
            return customParams.get("stock").toString();
        }
        return "pom_mftstock";
    }

    /**
     * Sets the form title from the app id and not from the order param. Opening from the om app
     * gives the outsourced title, and any other app gives the production title.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        String appId = e.getFormShowParameter().getAppId();
        if ("om".equals(appId)) {
            e.getFormShowParameter().setCaption(
                ResManager.loadKDString("委外领料差异表", "MaterialDifferenceRptPlugin_22", "bd-mpdm-report"));
        } else {
            e.getFormShowParameter().setCaption(
                ResManager.loadKDString("生产领料差异表", "MaterialDifferenceRptPlugin_23", "bd-mpdm-report"));
        }
    }

    /**
     * For an e_order cell, the cell holds a bill number. The work order's id is looked up by that
     * number in the current order entity, and the order opens in a new main tab.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent e) {
        if ("e_order".equals(e.getFieldName())) {
            Map<String, Object> para = new HashMap<>();
            para.put("formId", this.getOrderEntity());
            DynamicObject obj = QueryServiceHelper.queryOne(getOrderEntity(), "id", new QFilter[] {
                new QFilter("billno", "=", e.getRowData().get(e.getFieldName()))});
            // The order may have been removed since the report ran. The user is then told to query
            // again and nothing opens.
            if (obj == null) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("工单数据已被删除，请重新查询。", "MaterialDifferenceRptPlugin_24", "bd-mpdm-report"));
                return;
            }
            para.put("pkId", obj.getString("id"));
            FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(showParameter);
        }
    }

    /**
     * Keeps linked filter fields in step after edits.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        // Choosing production transaction types sets biztype to their distinct transaction types.
        // Two products sharing one type give a single biztype entry. An emptied selection leaves
        // biztype as it was.
        if ("transactproduct".equals(propertyName)) {
            ChangeData[] changeArr = e.getChangeSet();
            for (int j = 0; j < changeArr.length; j++) {
                ChangeData changedata = changeArr[j];
                DynamicObjectCollection col = (DynamicObjectCollection)changedata.getNewValue();
                if (col != null && col.size() != 0) {
                    Set<Object> idSet = new HashSet<Object>(col.size());
                    col.forEach(obj -> {
                        idSet.add(obj.get("fbasedataid.transactiontype"));
                    });
                    DynamicObjectCollection co = new DynamicObjectCollection();
                    idSet.forEach(o -> {
                        co.add((DynamicObject)o);
                    });
                    this.getModel().setValue("biztype", co);
                }
            }
        } else if ("product".equals(propertyName)) {
            ChangeData[] changeArr = e.getChangeSet();
            for (int j = 0; j < changeArr.length; j++) {
                ChangeData changedata = changeArr[j];
                DynamicObjectCollection col = (DynamicObjectCollection)changedata.getNewValue();
                this.getView().getModel().setValue("productto",
                    col.size() == 1 ? col.get(0).get("fbasedataid") : null);
                if (col.size() > 1) {
                    this.getView().setEnable(Boolean.FALSE, "productto");
                } else {
                    this.getView().setEnable(Boolean.TRUE, "productto");
                }
            }
        } else if ("material".equals(propertyName)) {
            ChangeData[] changeArr = e.getChangeSet();
            for (int j = 0; j < changeArr.length; j++) {
                ChangeData changedata = changeArr[j];
                DynamicObjectCollection col = (DynamicObjectCollection)changedata.getNewValue();
                this.getView().getModel().setValue("materialto",
                    col.size() == 1 ? col.get(0).get("fbasedataid") : null);
                if (col.size() > 1) {
                    this.getView().setEnable(Boolean.FALSE, "materialto");
                } else {
                    this.getView().setEnable(Boolean.TRUE, "materialto");
                }
            }
        } else if (KEY_BDPROJECT.equals(propertyName)) {
            // The WBS is cleared inside beginInit/endInit, and the view is refreshed by hand
            // afterwards. This keeps the WBS branch below from running on this change and
            // rewriting the projects.
            this.getModel().beginInit();
            this.getModel().setValue(KEY_WBS, null);
            this.getModel().endInit();
            this.getView().updateView(KEY_WBS);
        } else if (KEY_WBS.equals(propertyName)) {
            ChangeData[] changeArr = e.getChangeSet();
            for (ChangeData changeData : changeArr) {
                DynamicObjectCollection newValue = (DynamicObjectCollection) changeData.getNewValue();
                // Replaces the project list with the distinct, non-null projects of the chosen WBS
                // rows. Two WBS rows under one project leave one project row.
                if (newValue != null && newValue.size() > 0) {
                    // 根据所选WBS回填项目
                    Set<DynamicObject> dc = newValue.stream().map(dynamicObject ->
                        dynamicObject.getDynamicObject("fbasedataid.project")).filter(Objects::nonNull).collect(Collectors.toSet());
                    // The collection is edited directly on the data entity and not through
                    // setValue, so the project branch above does not fire and clear the WBS that
                    // was just chosen. The explicit updateView shows the change.
                    DynamicObjectCollection projectdc = this.getModel().getDataEntity(true).
                        getDynamicObjectCollection(KEY_BDPROJECT);
                    projectdc.clear();
                    dc.forEach(d -> projectdc.addNew().set("fbasedataid", d));
                    this.getView().updateView(KEY_BDPROJECT);
                } else {
                    // An emptied WBS selection clears the projects as well.
                    this.getModel().setValue(KEY_BDPROJECT, null);
                }
            }
        }
    }

    /**
     * 设置单元格样式
     */
    @Override
    public void setCellStyleRules(List<CellStyleRule> cellStyleRules) {
        // 差异值大于0 字体颜色红色
        CellStyleRule cellStyleRule = new CellStyleRule();
        // Each rule styles only the column named by its field key. The condition is a text
        // expression on that column's value, and both rules share the same colour and degree.
        cellStyleRule.setFieldKey("e_difference");
        cellStyleRule.setForeColor("#FD6C6A");
        cellStyleRule.setDegree(100);
        cellStyleRule.setCondition("e_difference > 0");
        cellStyleRules.add(cellStyleRule);

        // 差异率大于0 字体颜色红色
        CellStyleRule cellStyleRule1 = new CellStyleRule();
        cellStyleRule1.setFieldKey("e_differenceratio");
        cellStyleRule1.setForeColor("#FD6C6A");
        cellStyleRule1.setDegree(100);
        cellStyleRule1.setCondition("e_differenceratio > 0");
        cellStyleRules.add(cellStyleRule1);
    }

}
