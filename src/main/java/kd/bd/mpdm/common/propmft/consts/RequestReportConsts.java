package kd.bd.mpdm.common.propmft.consts;

import java.util.Set;

/**
 * Column keys of the production-order request detail report.
 */
public class RequestReportConsts {

    /**
     * Quantity columns shown red on rows that allow negative stock.
     */
    public static final String[] NEED_MODIFY_FIELDS = { "standqty", "demandqty", "actissueqty" };

    /**
     * Rate columns shown red when not 100.
     */
    public static final String[] NEED_MODIFY_FIELDS_2 = { "completerate", "issuerate" };

    /**
     * Columns the report keeps but hides: the raw references and the order entry id.
     */
    public static final Set<String> HIDE_FIELDS = Set.of("hide_org", "hide_material", "hide_measureunitp",
            "hide_baseunitp", "hide_auxproperty", "hide_module", "hide_measureunit", "hide_baseunit",
            "hide_assistunitp", "mftentryid");
}
