package DataGrid;

import java.awt.Container;
import javax.swing.AbstractListModel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;

/**
 * Row numbers shown as the row header of the table's scroll pane.
 */
public class TableRowUtilities {

    /**
     * Puts numbers from first on, one per row, as the row header, replacing any earlier one. When
     * selectable, a click on a number selects that row of the table.
     */
    public static void addNumberColumn(final JTable table, final int first, boolean selectable) {
        Container p = table.getParent() == null ? null : table.getParent().getParent();
        if (!(p instanceof JScrollPane)) {
            return;
        }
        JList<Integer> numbers = new JList<>(new AbstractListModel<Integer>() {
            @Override
            public int getSize() {
                return table.getRowCount();
            }

            @Override
            public Integer getElementAt(int i) {
                return first + i;
            }
        });
        numbers.setFixedCellHeight(table.getRowHeight());
        numbers.setFixedCellWidth(50);
        numbers.setBackground(UIManager.getColor("TableHeader.background"));
        numbers.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        numbers.setEnabled(selectable);
        if (selectable) {
            numbers.addListSelectionListener(e -> {
                int r = numbers.getSelectedIndex();
                if (r >= 0 && r < table.getRowCount()) {
                    table.setRowSelectionInterval(r, r);
                }
            });
        }
        ((JScrollPane) p).setRowHeaderView(numbers);
    }
}
