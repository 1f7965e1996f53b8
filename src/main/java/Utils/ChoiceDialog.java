package Utils;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.util.Arrays;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * A modal list of choices with OK and Cancel. getSelected gives the chosen key, or the current one
 * when the dialog is cancelled or closed.
 */
class ChoiceDialog extends JDialog {

    private final String[] keys;
    private String selected;

    ChoiceDialog(Frame parent, boolean modal, String title, String[] keys, String[] labels, String current) {
        super(parent, title, modal);
        this.keys = keys;
        selected = current;
        JList<String> list = new JList<>(labels);
        list.setName("choices");
        list.setSelectedIndex(Arrays.asList(keys).indexOf(current));
        JButton ok = new JButton(LngLoader.getText("OK", "OK"));
        ok.addActionListener(e -> {
            if (list.getSelectedIndex() >= 0) {
                selected = this.keys[list.getSelectedIndex()];
            }
            dispose();
        });
        JButton cancel = new JButton(LngLoader.getText("Cancel", "Cancel"));
        cancel.addActionListener(e -> dispose());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(ok);
        buttons.add(cancel);
        getContentPane().add(new JScrollPane(list), BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        setSize(300, 350);
        setLocationRelativeTo(parent);
    }

    public String getSelected() {
        return selected;
    }
}
