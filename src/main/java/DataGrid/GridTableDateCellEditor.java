package DataGrid;

import java.awt.Component;
import java.text.ParseException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractCellEditor;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.TableCellEditor;

/**
 * Edits a date cell as text in the default locale's short date, medium time format.
 */
public class GridTableDateCellEditor extends AbstractCellEditor implements TableCellEditor{

    GridTableDate mDate;
    JComponent component = new JTextField();

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int rowIndex, int vColIndex) {
            // The object is the cell's value from the model. It wraps the stored Date without
            // copying it, so the edit below also changes the model's Date.
            mDate = (GridTableDate) value;
            component = new JTextField();
            ((JTextField)component).getText();
            ((JTextField)component).setText(((GridTableDate)value).toString());
        return component;
    }

    @Override
    public Object getCellEditorValue() {
        String value = ((JTextField)component).getText();
        // On a parse error the error is logged and the unchanged date is returned.
        try {
            mDate.setDateByModifiedString(value);
        } catch (ParseException ex) {
            Logger.getLogger(GridTableDateCellEditor.class.getName()).log(Level.SEVERE, null, ex);
        }
        return mDate;
    }

}
