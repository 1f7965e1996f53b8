/*
 * Edits an enumeration column with a combo box of labels, while the table model stores the chosen
 * position as an Integer. Each edit start builds a fresh combo preset to the stored index. Picking
 * an item ends the edit at once, and closing the popup fires a cancel. A flag set by the popup
 * listener lets stopCellEditing tell an open popup from a closed one.
 */
package DataGrid;

import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.AbstractCellEditor;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.table.TableCellEditor;

public class GridTableEnumCellEditor extends AbstractCellEditor implements TableCellEditor{
    private JComboBox jComboBox = new JComboBox();
    boolean cellEditingStopped=false;
    String[] values;
    public GridTableEnumCellEditor(String[] values) {
        this.values=values;
    }

    @Override
    public Object getCellEditorValue() {
        // Maps the selected label back to its position by equals, so with duplicate labels the
        // first one wins, and no match gives 0. Example: values {"Low","High"} with "High"
        // selected returns 1.
        for(int i=0;i<values.length;i++){
            if(jComboBox.getSelectedItem().equals( values[i])){
                return i;
            }
        }
        return 0;
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {

        if(values!=null){
                jComboBox = new JComboBox(values);
        }
        jComboBox.setSelectedIndex((Integer)value);
        // Added after the initial selection is set, so presetting the stored index does not end
        // the edit by itself.
        jComboBox.addItemListener(new ItemListener() {//stop after item selected
            @Override
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    GridTableEnumCellEditor.this.fireEditingStopped();
                }
            }
        });


        jComboBox.addPopupMenuListener(new PopupMenuListener() {
            @Override
            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                cellEditingStopped=false;
            }

            @Override
            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
                // Flags the popup as closed, so later stopCellEditing calls are no longer refused.
                cellEditingStopped=true;
                fireEditingCanceled();
            }

            @Override
            public void popupMenuCanceled(PopupMenuEvent e) {
            }
        });

        return jComboBox;
    }

    /**
     * Refuses while the popup is open; otherwise ends the edit, so the table takes the value and
     * removes the combo.
     */
    @Override
    public boolean stopCellEditing() {
        if (!cellEditingStopped && jComboBox.isPopupVisible()) return false;
        fireEditingStopped();
        return true;
    }
}
