/*
 * Each column's width is the widest preferred width among its header component and every cell
 * component, plus padding. Every component comes from the same renderers the table paints with.
 * The loop reads every row, so its cost grows with the row count.
 */
package DataGrid;

import java.awt.Component;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * Widens each visible column to fit its header and its cells. Columns are never narrowed, so a
 * stored width that is wider stays; hidden (zero-width) columns stay hidden.
 */
public class TableColumnAdjuster {

    private static final int SPACING = 6;
    private final JTable table;

    public TableColumnAdjuster(JTable table) {
        this.table = table;
    }

    public void adjustColumns() {
        for (int c = 0; c < table.getColumnCount(); c++) {
            TableColumn col = table.getColumnModel().getColumn(c);
            // Max width 0 marks a hidden column, as GridTable sets them, so it is skipped.
            if (col.getMaxWidth() == 0) {
                continue;
            }
            // The column's own header renderer is used when it has one; otherwise the header's
            // default renderer is used.
            TableCellRenderer hr = col.getHeaderRenderer() != null ? col.getHeaderRenderer()
                    : table.getTableHeader().getDefaultRenderer();
            int width = hr.getTableCellRendererComponent(table, col.getHeaderValue(), false, false, -1, c)
                    .getPreferredSize().width;
            for (int r = 0; r < table.getRowCount(); r++) {
                // prepareRenderer yields the component as the table paints it, including changes
                // made by overrides such as GridTable's.
                Component comp = table.prepareRenderer(table.getCellRenderer(r, c), r, c);
                width = Math.max(width, comp.getPreferredSize().width + table.getIntercellSpacing().width);
            }
            // Example: header 40, widest cell 90 plus intercell spacing 1 gives 91, and adding 6
            // makes 97.
            width += SPACING;
            if (width > col.getPreferredWidth()) {
                // The column is marked as the one being resized so the table's layout applies the
                // new width to it.
                table.getTableHeader().setResizingColumn(col);
                col.setPreferredWidth(width);
                col.setWidth(width);
            }
        }
    }
}
