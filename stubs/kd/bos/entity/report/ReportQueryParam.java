// Stand-in for the host platform's parameters of a report query.
package kd.bos.entity.report;

import java.util.HashMap;
import java.util.Map;

public class ReportQueryParam {

    private final FilterInfo filter;
    private final Map<String, Object> customParam = new HashMap<>();
    private final String sortInfo;

    public ReportQueryParam(FilterInfo filter, String sortInfo) {
        this.filter = filter;
        this.sortInfo = sortInfo;
    }

    public FilterInfo getFilter() {
        return filter;
    }

    public Map<String, Object> getCustomParam() {
        return customParam;
    }

    public String getSortInfo() {
        return sortInfo;
    }
}
