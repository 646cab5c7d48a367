// Stand-in for the host platform's report grid control.
package kd.bos.report;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.form.control.Control;
import kd.bos.form.events.HyperLinkClickListener;

public class ReportList extends Control {

    private final List<HyperLinkClickListener> hyperLinkListeners = new ArrayList<>();

    public ReportList(String key, Consumer<String> screen) {
        super(key, screen);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperLinkListeners.add(listener);
    }

    public List<HyperLinkClickListener> getHyperLinkClickListeners() {
        return hyperLinkListeners;
    }
}
