// Stand-in for the host platform's form control.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.form.control.events.ClickListener;

public class Control {

    private final String key;
    private final List<ClickListener> clickListeners = new ArrayList<>();
    /** Where the control tells the user what changed on screen. */
    protected final Consumer<String> screen;

    public Control(String key, Consumer<String> screen) {
        this.key = key;
        this.screen = screen;
    }

    public String getKey() {
        return key;
    }

    public void addClickListener(ClickListener listener) {
        clickListeners.add(listener);
    }

    public List<ClickListener> getClickListeners() {
        return clickListeners;
    }
}
