/*
 * Describes a column of bit values (type 4), shown with a checkbox renderer and edited with a bit
 * editor. The renderer's background colour has alpha 0, so it is fully transparent.
 */
package DataGrid;

import java.awt.Color;

import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

public class GridTableHeaderCellBit extends GridTableHeaderCell {

    public GridTableHeaderCellBit(int gravity, String title) {
        super(4, gravity, title);
    }

    TableCellEditor getEditor() {
        return new GridTableBitCellEditor();
    }

    TableCellRenderer getRenderer() {
        CheckboxTableCellRenderer columnRenderer = new CheckboxTableCellRenderer();
        columnRenderer.setBackground(new Color(0, 0, 0, 0));
        return columnRenderer;
    }

}
