/*
 * Describes an enumeration column (type 3). The model stores a label index, the grid shows and
 * edits it through enumVals, and getRealObject turns an index into its label.
 */
package DataGrid;

import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

public class GridTableHeaderCellEnum extends GridTableHeaderCell {
    public String enumVals[];

    public GridTableHeaderCellEnum setEnumVals(String values[]) {
        enumVals = values;
        return this;
    }

    public GridTableHeaderCellEnum(int gravity, String title) {
        super(3, gravity, title);
    }

    @Override
    Object getObject(Object o) {
        // Byte, Integer and Long values become an Integer; any other non-null type becomes index
        // 0.
        Integer ret = 0;

        if (o == null) {
            return null;
        }
        if (o instanceof Byte) ret = ((Byte) o).intValue();
        if (o instanceof Integer) ret = (Integer) o;
        if (o instanceof Long) ret = ((Long) o).intValue();

        return ret;
    }

    TableCellEditor getEditor() {
        return new GridTableEnumCellEditor(enumVals);
    }

    TableCellRenderer getRenderer() {
        EnumTableCellRenderer columnRenderer = new EnumTableCellRenderer(this);
        columnRenderer.setHorizontalAlignment(gravity);
        return columnRenderer;
    }


    /**
     * Gives the label for the stored index instead of the number; an empty cell gives null.
     */
    Object getRealObject(Object o) {
        Object index = getObject(o);
        return index == null ? null : getEnumString((Integer) index);
    }

    String getEnumString(int i) {
        // An index past the end of the labels, or no labels at all, gives null: with {"Off","On"},
        // 1 gives "On" and 5 gives null.
        if (enumVals == null || enumVals.length <= i) return null;
        return enumVals[i];
    }
}
