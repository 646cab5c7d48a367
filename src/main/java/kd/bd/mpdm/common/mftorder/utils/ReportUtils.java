package kd.bd.mpdm.common.mftorder.utils;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * Helpers shared by the report plug-ins: the orgs a report may use, date bounds, and columns
 * converted or added after a report's DataSet is built.
 */
public class ReportUtils {

    private static final String PERM_ITEM = "47150e89000000ac";

    /**
     * The signed-in user's current org when the user may use it for this app and report, else the
     * first org the user may use, else null.
     */
    public static Long getDefaultHeadOrg(String appId, String entityName) {
        Long orgId = RequestContext.get().getOrgId();
        HasPermOrgResult result = getAllPermOrgs(appId, entityName);
        List<Long> orgs = result.getHasPermOrgs();
        if (result.hasAllOrgPerm() || orgs.contains(orgId)) {
            return orgId;
        }
        return orgs.isEmpty() ? null : orgs.get(0);
    }

    /**
     * 当前用户有使用权的组织
     */
    public static HasPermOrgResult getAllPermOrgs(String appId, String entityName) {
        return PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), appId, entityName,
                PERM_ITEM);
    }

    public static void setFieldEnable(IFormView view, boolean enable, String field) {
        view.setEnable(enable, field);
    }

    /**
     * Midnight of the first day of the current month.
     */
    public static Date firstDayOfTheMonth() {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.DAY_OF_MONTH, 1);
        return getBeginTime(cal.getTime());
    }

    /**
     * Midnight of the last day of the current month.
     */
    public static Date lastDayOfTheMonth() {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
        return getBeginTime(cal.getTime());
    }

    /**
     * The start of the day, for a ">=" bound.
     */
    public static Date getBeginTime(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    /**
     * The last moment of the day, for a "<=" bound.
     */
    public static Date getEndTime(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(getBeginTime(date));
        cal.add(Calendar.DAY_OF_MONTH, 1);
        cal.add(Calendar.MILLISECOND, -1);
        return cal.getTime();
    }

    /**
     * The named whole-number columns as text, for example row numbers; names and order stay.
     */
    public static DataSet fieldTypeIntToString(DataSet dataSet, String[] fields) {
        Set<String> names = new HashSet<>(Arrays.asList(fields));
        String[] items = Arrays.stream(dataSet.getRowMeta().getFieldNames())
                .map(name -> names.contains(name) ? "cast(" + name + " as STRING) " + name : name)
                .toArray(String[]::new);
        return dataSet.select(items);
    }

    /**
     * Adds textField, the name of the auxiliary property whose id idField holds; null where there
     * is none.
     */
    public static DataSet joinAuxProperty(DataSet dataSet, String idField, String textField) {
        Set<Object> ids = new HashSet<>();
        dataSet.copy().forEach(row -> ids.add(row.get(idField)));
        DataSet auxProperty = QueryServiceHelper.queryDataSet(ReportUtils.class.getName(), "bd_auxproperty",
                "id AS auxid,name AS " + textField, new QFilter("id", "in", ids).toArray(), null);
        return dataSet.leftJoin(auxProperty).on(idField, "auxid")
                .select(dataSet.getRowMeta().getFieldNames(), new String[] { textField }).finish();
    }
}
