/*
 * Edits a float cell as plain text. The wrapper passed in by the table is shown with its rounding,
 * and on commit the typed text is parsed into that same wrapper, which is returned so the model
 * can unwrap the new Float.
 */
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

public class GridTableFloatCellEditor extends AbstractCellEditor implements TableCellEditor {

    GridTableFloat mFloat;
    JComponent component = new JTextField();

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int rowIndex, int vColIndex) {
            mFloat = ((GridTableFloat)value);
            component = new JTextField();
            ((JTextField)component).setText(mFloat.toString());
        return component;
    }


    @Override
    public Object getCellEditorValue() {
        // The field starts with the rounded text, so committing it unchanged stores the rounded
        // number: 3.14159 at 3 places becomes 3.142.
        String value = ((JTextField)component).getText();
        try {
            mFloat.setFloatByModifiedString(value);
        } catch (ParseException ex) {
            Logger.getLogger(GridTableFloatCellEditor.class.getName()).log(Level.SEVERE, null, ex);
        }
        return mFloat;
    }

}
