// Stand-in for the host platform's multi-select combo field control.
package kd.bos.form.field;

import java.util.List;
import java.util.function.Consumer;

import kd.bos.form.control.Control;

public class MulComboEdit extends Control {

    public MulComboEdit(String key, Consumer<String> screen) {
        super(key, screen);
    }

    public void setComboItems(List<ComboItem> items) {
        screen.accept("items " + getKey() + ": " + items);
    }
}
