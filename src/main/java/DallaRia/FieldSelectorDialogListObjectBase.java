/*
 * Builds one bordered entry of a field selector list, with a title label above the wrapped
 * component unless that component is itself a JLabel. The panel and the wrapped component share
 * one mouse listener, so a click on either flips the selection, repaints the background from the
 * look-and-feel colours, and then fires an ActionEvent to every registered listener. The event's
 * command is the entry's key. setPSize fixes the entry's height while leaving its width free to
 * stretch.
 */
package DallaRia;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.event.EventListenerList;

/**
 * One entry of a field selector list: a title over the wrapped component. A click toggles the
 * entry's selection, shown by its background, and tells the action listeners.
 */
public class FieldSelectorDialogListObjectBase extends JPanel {

    protected Component component;
    private final String title;
    private final String key;
    private boolean selected;
    private final EventListenerList actionListeners = new EventListenerList();

    public FieldSelectorDialogListObjectBase(Component component, String title, String key) {
        super(new BorderLayout());
        this.component = component;
        this.title = title;
        this.key = key;
        setBorder(BorderFactory.createEtchedBorder());
        // A JLabel component gets no extra title label above it, so the title text is not shown
        // twice.
        if (!(component instanceof JLabel)) {
            add(new JLabel(title), BorderLayout.NORTH);
        }
        add(component, BorderLayout.CENTER);
        MouseAdapter click = new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // The selection flips before any listener runs, so isSelected called inside a
                // listener already gives the new state.
                setSelected(!selected);
                // The key becomes the action command, so one listener shared by many entries can
                // tell which entry was clicked.
                ActionEvent ae = new ActionEvent(FieldSelectorDialogListObjectBase.this, ActionEvent.ACTION_PERFORMED, key);
                for (ActionListener l : actionListeners.getListeners(ActionListener.class)) {
                    l.actionPerformed(ae);
                }
            }
        };
        addMouseListener(click);
        // The listener is also added to the wrapped component, because clicks over a child reach
        // the child's listeners, not the panel's.
        component.addMouseListener(click);
    }

    public void setPSize(Dimension d) {
        setPreferredSize(d);
        // Any width is allowed but the height is capped at d.height, so a layout that honours
        // maximum sizes stretches the entry sideways only.
        setMaximumSize(new Dimension(Integer.MAX_VALUE, d.height));
        if (getParent() != null) {
            // The parent is revalidated so its layout picks up the new sizes at once.
            getParent().revalidate();
        }
    }

    public void addActionListener(ActionListener l) {
        actionListeners.add(ActionListener.class, l);
    }

    public void removeActionListener(ActionListener l) {
        actionListeners.remove(ActionListener.class, l);
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
        setBackground(selected ? UIManager.getColor("List.selectionBackground") : UIManager.getColor("Panel.background"));
    }

    public String getTitle() {
        return title;
    }

    public String getKey() {
        return key;
    }
}
