package DataGrid;

import java.awt.Component;

import javax.swing.AbstractCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

public class GridTableBitCellEditor extends AbstractCellEditor implements TableCellEditor{
        // This is the component that will handle the editing of the cell value
        private JCheckBox checkBox = new JCheckBox();
       
        // This is the method that returns the value of the cell
        @Override
        public Object getCellEditorValue() {
            return new Integer( checkBox.isSelected() ? 1 : 0);
        }
       
        // This is the method that returns the component used for editing the cell
        @Override
        public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
       
            checkBox.setHorizontalAlignment(JLabel.CENTER);
            checkBox.setSelected(false);
            if (value instanceof Integer)
                checkBox.setSelected(((Integer) value) != 0);
            if (value instanceof Long)
                checkBox.setSelected(((Long) value) != 0);
            if (value instanceof Boolean)
                checkBox.setSelected( (Boolean)value);
            
            return checkBox;
        }
    }
