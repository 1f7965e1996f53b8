/*
 * Shows a cell as a centred check box, ticked when the value is a nonzero Integer or Long or a
 * true Boolean. The same JCheckBox instance is returned for every cell, so each call resets its
 * colours, its state and its alignment.
 */
package DataGrid;

import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

public class CheckboxTableCellRenderer extends JCheckBox implements TableCellRenderer {



  @Override
  public Component getTableCellRendererComponent(JTable table, Object value,
                boolean isSelected, boolean hasFocus, int row, int column) {
    if (isSelected) {
      setForeground(table.getSelectionForeground());
      setBackground(table.getSelectionBackground());
    } else {
      setForeground(table.getForeground());
      setBackground(table.getBackground());
    }
    // Null and any other type keep 0, so the box shows unticked. A Long is narrowed with intValue,
    // so 4294967296L becomes 0 and also shows unticked.
    int selected = 0;
    if (value != null) {
      if (value instanceof Integer) {
        selected = (Integer) value;
      }
      else if (value instanceof Boolean) {
        selected = (Boolean) value ? 1 : 0;
      }
      else if (value instanceof Long) {
        selected = ((Long)value).intValue();
      }
    }

    setSelected((selected != 0));
    setHorizontalAlignment(SwingConstants.CENTER);
    return this;
  }
  
}
