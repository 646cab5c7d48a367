// Stand-in for the host platform's click listener.
package kd.bos.form.control.events;

public interface ClickListener {

    void beforeClick(BeforeClickEvent evt);
}
