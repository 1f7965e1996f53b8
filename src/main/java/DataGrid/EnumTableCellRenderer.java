/*
 * Shows an integer cell value as the text that the header cell's getEnumString gives for it, drawn
 * by the default label renderer.
 */
package DataGrid;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

public class EnumTableCellRenderer extends DefaultTableCellRenderer implements TableCellRenderer {


  GridTableHeaderCellEnum head;
  EnumTableCellRenderer(GridTableHeaderCellEnum head){this.head = head;}
  @Override
  public Component getTableCellRendererComponent(JTable table, Object value,
                boolean isSelected, boolean hasFocus, int row, int column) {
    // A null value is shown as enum value 0. Any other value must be an Integer, or the cast below
    // throws ClassCastException.
    if (value == null) value = new Integer(0);
    return super.getTableCellRendererComponent(table, 
            head.getEnumString((Integer) value),
            isSelected, hasFocus, row, column);
  }
  
}
