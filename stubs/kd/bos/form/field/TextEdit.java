// Stand-in for the host platform's text field control.
package kd.bos.form.field;

import java.util.function.Consumer;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;

public class TextEdit extends Control {

    private final LocaleString displayName;

    public TextEdit(String key, String displayName, Consumer<String> screen) {
        super(key, screen);
        this.displayName = new LocaleString(displayName);
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    /**
     * This stub only writes the new caption to the screen consumer and keeps nothing, while the
     * platform changes the caption the control shows.
     */
    public void setCaption(LocaleString caption) {
        screen.accept("caption " + getKey() + ": " + caption.getLocaleValue());
    }
}
