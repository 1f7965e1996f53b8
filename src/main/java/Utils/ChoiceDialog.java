package Utils;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * A modal list of choices with OK and Cancel. getSelected gives the chosen key, or the current one
 * when the dialog is cancelled or closed.
 */
public class ChoiceDialog extends JDialog {

    private final String[] keys;
    private String selected;

    ChoiceDialog(Frame parent, boolean modal, String title, String[] keys, String[] labels, String current) {
        super(parent, title, modal);
        this.keys = keys;
        selected = current;
        JList<String> list = new JList<>(labels);
        list.setName("choices");
        list.setSelectedIndex(Arrays.asList(keys).indexOf(current));
        getContentPane().add(new JScrollPane(list), BorderLayout.CENTER);
        addOkCancel(this, () -> {
            if (list.getSelectedIndex() >= 0) {
                selected = this.keys[list.getSelectedIndex()];
            }
            return true;
        });
        setSize(300, 350);
        setLocationRelativeTo(parent);
    }

    public String getSelected() {
        return selected;
    }

    /**
     * Puts OK and Cancel at the foot of the dialog; OK closes it when ok gives true.
     */
    public static void addOkCancel(JDialog dialog, BooleanSupplier ok) {
        JButton okButton = new JButton(LngLoader.getText("OK", "OK"));
        okButton.setName("ok");
        okButton.addActionListener(e -> {
            if (ok.getAsBoolean()) {
                dialog.dispose();
            }
        });
        JButton cancel = new JButton(LngLoader.getText("Cancel", "Cancel"));
        cancel.addActionListener(e -> dialog.dispose());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(okButton);
        buttons.add(cancel);
        dialog.getRootPane().setDefaultButton(okButton);
        dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
    }
}
