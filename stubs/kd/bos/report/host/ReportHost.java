// Stand-in for the host platform's report runtime: opens a report form from its description in
// src/main/resources/forms and drives its plug-ins as the user acts, telling the user what shows.
package kd.bos.report.host;

import java.io.InputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.algo.DataSet;
import kd.bos.algo.Expr;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulComboEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.events.CellStyleRule;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;

public class ReportHost {

    /** A report's description: its plug-ins, default custom params and filter fields. */
    public record FormDesc(String formId, String appId, String caption, String formPlugin, String dataPlugin,
            Map<String, Object> params, List<FieldDesc> fields) {
    }

    /** A filter field: kind text, date, decimal, checkbox, combo, mulcombo, basedata or mulbasedata. */
    public record FieldDesc(String key, String kind, String entity, String caption) {
    }

    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private final PrintStream out;
    private final View view = new View();
    private final Model model = new Model();
    private FormDesc desc;
    private final Map<String, FieldDesc> fields = new LinkedHashMap<>();
    private final Map<String, Control> controls = new HashMap<>();
    private FormShowParameter showParameter;
    private AbstractReportFormPlugin plugin;
    private DynamicObject data;
    private boolean init;
    private ListShowParameter shownList;
    private final List<ReportColumn> columns = new ArrayList<>();
    private final List<DynamicObject> rows = new ArrayList<>();
    private final List<Map<String, String>> colors = new ArrayList<>();

    public ReportHost(PrintStream out) {
        this.out = out;
    }

    /** Runs one console command: open, set, click, pick, f7, query or link. */
    public void run(String line) throws Throwable {
        String[] words = line.trim().split("\\s+");
        List<String> args = Arrays.asList(words).subList(1, words.length);
        switch (words[0]) {
            case "open":
                Map<String, String> params = new LinkedHashMap<>();
                args.subList(1, args.size()).forEach(a -> params.put(a.split("=", 2)[0], a.split("=", 2)[1]));
                open(args.get(0), params);
                break;
            case "set":
                set(args.get(0), String.join(" ", args.subList(1, args.size())));
                break;
            case "click":
                click(args.get(0));
                break;
            case "pick":
                pick(args);
                break;
            case "f7":
                f7(args.get(0));
                break;
            case "query":
                query(String.join(" ", args));
                break;
            case "link":
                link(args.get(0), Integer.parseInt(args.get(1)));
                break;
            default:
                throw new IllegalArgumentException("unknown command " + words[0]);
        }
    }

    private void open(String formId, Map<String, String> params) throws Exception {
        try (InputStream in = ReportHost.class.getResourceAsStream("/forms/" + formId + ".json")) {
            if (in == null) {
                throw new IllegalArgumentException("no form " + formId);
            }
            desc = MAPPER.readValue(in, FormDesc.class);
        }
        fields.clear();
        desc.fields().forEach(field -> fields.put(field.key(), field));
        controls.clear();
        shownList = null;
        columns.clear();
        rows.clear();
        showParameter = new FormShowParameter();
        showParameter.setFormId(formId);
        showParameter.setAppId(params.getOrDefault("app", desc.appId()));
        showParameter.setCaption(desc.caption());
        desc.params().forEach(showParameter::setCustomParam);
        params.forEach((key, value) -> {
            if (!"app".equals(key)) {
                showParameter.setCustomParam(key, value);
            }
        });
        data = new DynamicObject();
        fields.values().forEach(field -> data.set(field.key(), initial(field)));
        init = false;
        plugin = (AbstractReportFormPlugin) Class.forName(desc.formPlugin()).getDeclaredConstructor().newInstance();
        plugin.setView(view);
        plugin.preOpenForm(new PreOpenFormEventArgs(showParameter));
        out.println("form " + formId + ": " + showParameter.getCaption());
        plugin.registerListener(new EventObject(view));
        plugin.afterCreateNewData(new EventObject(view));
        // Unlike the platform, which raises beforeBindData ahead of afterBindData, this stub goes
        // straight from afterCreateNewData to afterBindData.
        plugin.afterBindData(new EventObject(view));
        printChanges(Map.of());
    }

    /** Sets a field as the user would: a date yyyy-MM-dd, base data by id, several ids as 1,2, items as A,C. */
    private void set(String key, String text) {
        FieldDesc field = field(key);
        Map<String, String> before = snapshot();
        boolean empty = text == null || text.isEmpty();
        switch (field.kind()) {
            case "basedata":
                model.setItemValueByID(key, empty ? null : Long.valueOf(text));
                break;
            case "mulbasedata":
                model.setValue(key, empty ? null : Arrays.stream(text.split(","))
                        .map(id -> load(field.entity(), Long.valueOf(id.trim())))
                        .collect(Collectors.toCollection(DynamicObjectCollection::new)));
                break;
            case "mulcombo":
                model.setValue(key, empty ? null : "," + text + ",");
                break;
            case "date":
                model.setValue(key, empty ? null : parseDate(text));
                break;
            case "decimal":
                model.setValue(key, empty ? null : new BigDecimal(text));
                break;
            case "checkbox":
                model.setValue(key, Boolean.valueOf(text));
                break;
            default:
                model.setValue(key, empty ? "" : text);
        }
        printChanges(before);
    }

    private void click(String key) {
        Control control = view.getControl(key);
        BeforeClickEvent evt = new BeforeClickEvent(control);
        Map<String, String> before = snapshot();
        control.getClickListeners().forEach(listener -> listener.beforeClick(evt));
        if (evt.isCancel()) {
            out.println("cancelled");
        }
        printChanges(before);
    }

    /** Closes the shown list with the rows of those bill numbers; none closes it without a choice. */
    private void pick(List<String> billNos) {
        if (shownList == null) {
            throw new IllegalStateException("no list is shown");
        }
        ListShowParameter list = shownList;
        shownList = null;
        ListSelectedRowCollection selected = null;
        if (!billNos.isEmpty()) {
            selected = new ListSelectedRowCollection();
            List<DynamicObject> offered = listRows(list);
            for (String billNo : billNos) {
                if (offered.stream().noneMatch(row -> billNo.equals(row.getString("billno")))) {
                    throw new IllegalArgumentException(billNo + " is not in the list");
                }
                selected.add(new ListSelectedRow(billNo));
            }
        }
        Map<String, String> before = snapshot();
        CloseCallBack callBack = list.getCloseCallBack();
        ((AbstractReportFormPlugin) callBack.getPlugin())
                .closedCallBack(new ClosedCallBackEvent(list, callBack.getActionId(), selected));
        printChanges(before);
    }

    private void f7(String key) {
        FieldDesc field = field(key);
        ListShowParameter list = ShowFormHelper.createShowListForm(field.entity(), "mulbasedata".equals(field.kind()));
        BasedataEdit edit = view.getControl(key);
        BeforeF7SelectEvent evt = new BeforeF7SelectEvent(edit, () -> key, list);
        edit.getBeforeF7SelectListeners().forEach(listener -> listener.beforeF7Select(evt));
        if (evt.isCancel()) {
            out.println("cancelled");
        } else {
            printList(list);
        }
    }

    private void query(String sortInfo) throws Throwable {
        Map<String, Object> values = new HashMap<>();
        fields.values().forEach(field -> values.put(field.key(), filterValue(field)));
        ReportQueryParam param = new ReportQueryParam(new FilterInfo(values), sortInfo.isEmpty() ? null : sortInfo);
        param.getCustomParam().putAll(showParameter.getCustomParams());
        if (!plugin.verifyQuery(param)) {
            return;
        }
        plugin.beforeQuery(param);
        AbstractReportListDataPlugin dataPlugin = (AbstractReportListDataPlugin) Class.forName(desc.dataPlugin())
                .getDeclaredConstructor().newInstance();
        dataPlugin.setQueryParam(param);
        DataSet result = dataPlugin.query(param, null);
        String[] names = result.getRowMeta().getFieldNames();
        // This stub builds the columns from the DataSet's field names, each captioned with its own
        // name. On the platform, getColumns receives the columns designed on the report form
        // instead.
        List<AbstractReportColumn> made = new ArrayList<>();
        for (String name : names) {
            ReportColumn column = new ReportColumn();
            column.setFieldKey(name);
            column.setCaption(new LocaleString(name));
            made.add(column);
        }
        columns.clear();
        dataPlugin.getColumns(made).stream().filter(c -> c instanceof ReportColumn)
                .forEach(c -> columns.add((ReportColumn) c));
        List<CellStyleRule> rules = new ArrayList<>();
        plugin.setCellStyleRules(rules);
        rows.clear();
        colors.clear();
        for (Row row : result) {
            DynamicObject rowData = new DynamicObject();
            Map<String, Object> byName = new HashMap<>();
            for (int i = 0; i < names.length; i++) {
                rowData.set(names[i], row.get(i));
                byName.put(names[i].toLowerCase(), row.get(i));
            }
            Map<String, String> rowColors = new HashMap<>();
            for (CellStyleRule rule : rules) {
                if (Boolean.TRUE.equals(Expr.parse(rule.getCondition()).eval(n -> byName.get(n.toLowerCase())))) {
                    rowColors.put(rule.getFieldKey(), rule.getForeColor());
                }
            }
            rows.add(rowData);
            colors.add(rowColors);
        }
        printResult();
    }

    /** Clicks the hyperlink of a field in a shown row, counted from 1. */
    private void link(String key, int row) {
        ReportList list = view.getControl("reportlistap");
        HyperLinkClickEvent evt = new HyperLinkClickEvent(list, key, rows.get(row - 1));
        list.getHyperLinkClickListeners().forEach(listener -> listener.hyperLinkClick(evt));
    }

    public Object value(String key) {
        return data.get(key);
    }

    public List<ReportColumn> columns() {
        return columns;
    }

    public List<DynamicObject> rows() {
        return rows;
    }

    /** The colour of a shown cell, row counted from 1, or null. */
    public String color(int row, String key) {
        return colors.get(row - 1).get(key);
    }

    private void printResult() {
        out.println("columns: " + columns.stream().map(c -> c.getFieldKey()
                + (c.getFieldKey().equals(c.getCaption().getLocaleValue()) ? "" : " (" + c.getCaption() + ")")
                + (c.isHide() ? " hidden" : "")).collect(Collectors.joining(", ")));
        List<String> shown = columns.stream().filter(c -> !c.isHide()).map(ReportColumn::getFieldKey)
                .collect(Collectors.toList());
        out.println("rows: " + rows.size());
        out.println("  # | " + String.join(" | ", shown));
        for (int i = 0; i < rows.size(); i++) {
            StringBuilder line = new StringBuilder("  " + (i + 1));
            for (String key : shown) {
                String color = colors.get(i).get(key);
                line.append(" | ").append(format(rows.get(i).get(key))).append(color == null ? "" : "[" + color + "]");
            }
            out.println(line);
        }
    }

    private void printList(ListShowParameter list) {
        out.println("list " + list.getFormId() + (list.isMultiSelect() ? " (multi)" : "") + " filters "
                + filters(list) + " params " + list.getCustomParams());
        Set<String> lines = new LinkedHashSet<>();
        listRows(list).forEach(row -> lines.add(row.get("billno") != null ? row.getString("billno")
                : row.getPkValue() + " " + row.getString("number") + " " + row.getString("name")));
        lines.forEach(line -> out.println("  " + line));
    }

    private List<QFilter> filters(ListShowParameter list) {
        List<QFilter> filters = new ArrayList<>(list.getListFilterParameter().getQFilters());
        filters.add(list.getListFilterParameter().getFilter());
        filters.removeIf(Objects::isNull);
        return filters;
    }

    private List<DynamicObject> listRows(ListShowParameter list) {
        return QueryServiceHelper.find(list.getFormId(), filters(list).toArray(new QFilter[0]));
    }

    private void printChanges(Map<String, String> before) {
        snapshot().forEach((key, value) -> {
            if (!value.equals(before.getOrDefault(key, ""))) {
                out.println("  " + key + " = " + value);
            }
        });
    }

    private Map<String, String> snapshot() {
        Map<String, String> values = new LinkedHashMap<>();
        fields.keySet().forEach(key -> values.put(key, format(data.get(key))));
        return values;
    }

    private FieldDesc field(String key) {
        FieldDesc field = fields.get(key);
        if (field == null) {
            throw new IllegalArgumentException("no field " + key);
        }
        return field;
    }

    private static Object initial(FieldDesc field) {
        switch (field.kind()) {
            case "text":
                return "";
            case "mulbasedata":
                return new DynamicObjectCollection();
            case "checkbox":
                return Boolean.FALSE;
            default:
                return null;
        }
    }

    /** A field's value as the report's filter holds it. */
    private Object filterValue(FieldDesc field) {
        Object value = data.get(field.key());
        switch (field.kind()) {
            case "mulbasedata":
                DynamicObjectCollection objects = new DynamicObjectCollection();
                ((DynamicObjectCollection) value).forEach(row -> objects.add(row.getDynamicObject("fbasedataid")));
                return objects.isEmpty() ? null : objects;
            case "mulcombo":
                return value == null || value.toString().replace(",", "").isEmpty() ? null : value;
            case "text":
                return value == null ? "" : value;
            default:
                return value;
        }
    }

    private static DynamicObject load(String entity, Object id) {
        return QueryServiceHelper.find(entity, new QFilter("id", "=", id).toArray()).stream().findFirst()
                .orElseThrow(() -> new IllegalArgumentException("no " + entity + " " + id));
    }

    private static Date parseDate(String text) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(text);
        } catch (java.text.ParseException e) {
            throw new IllegalArgumentException("not a date: " + text);
        }
    }

    static String format(Object value) {
        if (value instanceof DynamicObjectCollection) {
            return ((DynamicObjectCollection) value).isEmpty() ? "" : ((DynamicObjectCollection) value).stream()
                    .map(row -> format(row.get("fbasedataid") != null ? row.get("fbasedataid") : row))
                    .collect(Collectors.joining(", ", "[", "]"));
        }
        if (value instanceof DynamicObject) {
            DynamicObject object = (DynamicObject) value;
            return String.valueOf(object.get("number") != null ? object.get("number") : object.getPkValue());
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).stripTrailingZeros().toPlainString();
        }
        if (value instanceof Date) {
            String text = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(value);
            return text.endsWith(" 00:00:00") ? text.substring(0, 10) : text;
        }
        return value == null ? "" : value.toString();
    }

    private class View implements IFormView {

        @Override
        public FormShowParameter getFormShowParameter() {
            return showParameter;
        }

        @Override
        public IDataModel getModel() {
            return model;
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T extends Control> T getControl(String key) {
            if (!"reportlistap".equals(key) && !fields.containsKey(key)) {
                return null;
            }
            return (T) controls.computeIfAbsent(key, k -> {
                String kind = "reportlistap".equals(k) ? "list" : fields.get(k).kind();
                switch (kind) {
                    case "list":
                        return new ReportList(k, out::println);
                    case "text":
                        return new TextEdit(k, fields.get(k).caption(), out::println);
                    case "basedata":
                    case "mulbasedata":
                        return new BasedataEdit(k, out::println);
                    case "mulcombo":
                        return new MulComboEdit(k, out::println);
                    default:
                        return new Control(k, out::println);
                }
            });
        }

        @Override
        public void showTipNotification(String message) {
            out.println("tip: " + message);
        }

        @Override
        public void showErrorNotification(String message) {
            out.println("error: " + message);
        }

        @Override
        public void showMessage(String message, String detail, MessageTypes type) {
            out.println("message: " + message);
            Arrays.stream(detail.split("[\r\n]+")).forEach(line -> out.println("  " + line));
        }

        @Override
        public void showForm(FormShowParameter parameter) {
            if (parameter instanceof ListShowParameter) {
                shownList = (ListShowParameter) parameter;
                printList(shownList);
            } else {
                out.println("show " + parameter.getFormId() + " pkId=" + parameter.getPkId() + " "
                        + parameter.getOpenStyle().getShowType());
            }
        }

        @Override
        public void setEnable(Boolean enable, String... keys) {
            out.println("enable " + String.join(", ", keys) + ": " + enable);
        }

        @Override
        public void setVisible(Boolean visible, String... keys) {
            out.println("visible " + String.join(", ", keys) + ": " + visible);
        }

        /**
         * This stub does nothing here, unlike the platform, where updateView sends the named
         * control's current model value to the client.
         */
        @Override
        public void updateView(String key) {
        }
    }

    private class Model implements IDataModel {

        @Override
        public Object getValue(String key) {
            return data.get(key);
        }

        /** Base data objects given to a multi-select field become its rows; a change fires unless in init. */
        @Override
        @SuppressWarnings("unchecked")
        public void setValue(String key, Object value) {
            FieldDesc field = field(key);
            Object oldValue = data.get(key);
            Object newValue = value;
            if ("mulbasedata".equals(field.kind())) {
                DynamicObjectCollection rows = new DynamicObjectCollection();
                if (value != null) {
                    for (DynamicObject object : (Collection<DynamicObject>) value) {
                        DynamicObject row = rows.addNew();
                        row.set("fbasedataid", object);
                        row.set("fbasedataid_id", object.getPkValue());
                    }
                }
                newValue = rows;
            }
            if (same(oldValue, newValue)) {
                return;
            }
            data.set(key, newValue);
            if (!init) {
                // This stub delivers each change as one ChangeData holding only the new value. The
                // platform's ChangeData also carries the old value, the row index and the data
                // entity.
                plugin.propertyChanged(new PropertyChangedArgs(() -> key,
                        new ChangeData[] { new ChangeData(newValue) }));
            }
        }

        /** Base data compares by pk, multi base data by the pks of its rows, decimals by value. */
        private boolean same(Object a, Object b) {
            if (a instanceof DynamicObjectCollection x && b instanceof DynamicObjectCollection y) {
                return x.stream().map(row -> row.get("fbasedataid")).toList()
                        .equals(y.stream().map(row -> row.get("fbasedataid")).toList());
            }
            if (a instanceof BigDecimal x && b instanceof BigDecimal y) {
                return x.compareTo(y) == 0;
            }
            return Objects.equals(a, b);
        }

        @Override
        public void setItemValueByID(String key, Object id) {
            setValue(key, id == null ? null : load(field(key).entity(), id));
        }

        @Override
        public void beginInit() {
            init = true;
        }

        @Override
        public void endInit() {
            init = false;
        }

        @Override
        public DynamicObject getDataEntity(boolean includeEntry) {
            return data;
        }

        @Override
        public IDataEntityType getDataEntityType() {
            return () -> desc.formId();
        }
    }
}
