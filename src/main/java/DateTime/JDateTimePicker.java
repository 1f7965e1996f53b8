/*
 * Wraps a JSpinner on a date model, shown with Def.DT_DATETIME_FORMAT. The spinner's change events
 * are passed to one optional listener, with the picker as their source. setCurrent raises
 * settingCurrent while it sets the value, so its own change is not passed on.
 */
package DateTime;

import Def.Def;

import java.awt.BorderLayout;
import java.util.Calendar;
import java.util.Date;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerDateModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Panel that edits a date and a time to the second. It starts at now; the one change listener hears
 * the user's edits, not setCurrent.
 */
public class JDateTimePicker extends JPanel {

    /**
     * A SpinnerDateModel made with no arguments has no bounds and starts at the current time.
     */
    private final JSpinner spinner = new JSpinner(new SpinnerDateModel());
    private ChangeListener changeListener;
    private boolean settingCurrent;

    public JDateTimePicker() {
        super(new BorderLayout());
        spinner.setEditor(new JSpinner.DateEditor(spinner, Def.DT_DATETIME_FORMAT));
        spinner.addChangeListener((ChangeEvent e) -> {
            if (!settingCurrent && changeListener != null) {
                changeListener.stateChanged(new ChangeEvent(this));
            }
        });
        add(spinner, BorderLayout.CENTER);
    }

    public Calendar getCurrent() {
        // A new Calendar is made on each call, so callers can change it without moving the picker.
        Calendar cal = Calendar.getInstance();
        cal.setTime((Date) spinner.getValue());
        return cal;
    }

    public void setCurrent(Calendar cal) {
        // A null calendar leaves the current value unchanged.
        if (cal == null) {
            return;
        }
        // The spinner fires its change during setValue, so the flag must be up before that call.
        // finally clears it even if setValue throws.
        settingCurrent = true;
        try {
            spinner.setValue(cal.getTime());
        } finally {
            settingCurrent = false;
        }
    }

    public void setChangeListener(ChangeListener listener) {
        // Only one listener is kept: a new one replaces the old one, and null stops forwarding.
        changeListener = listener;
    }
}
