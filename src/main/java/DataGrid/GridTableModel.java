/*
 * Table model for the grid. Raw cell values sit in a row array, and a parallel where array holds
 * one key string per row. Reads pass each value through its column header, which wraps it for
 * display; writes unwrap date and float wrappers back to raw values. Deleting a row only records
 * its key, which blocks edits to that row until the deletion is undone.
 */
package DataGrid;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

public class GridTableModel extends AbstractTableModel {

    private boolean isTableEditable = false;
    private List<GridTableHeaderCell> header = new ArrayList<>();
    private Object[][] data = new Object[0][];
    private String[] where;
    private ArrayList<String> deleted = new ArrayList<>();

    public void setTableData(List<GridTableHeaderCell> header, Object[][] data, String[] where) {
        this.where = where;
        this.header = header;
        if (data == null) {
            this.data = new Object[0][header.size()];
        } else {
            this.data = data;
        }
        deleted.clear();
        fireTableStructureChanged();
        fireTableDataChanged();
    }

    public List<String> getDeleted() {
        return deleted;
    }

    public void deleteRows(int[] rows) {
        for (int i : rows) {
            // Rows are recorded by key, so every row sharing that key counts as deleted. Deleting
            // a row twice adds its key twice, and one undo then still leaves it deleted.
            deleted.add(where[i]);
        }
        fireTableDataChanged();
    }

    void undodeleteRows(int[] rows) {
        for (int i : rows) {
            deleted.remove(where[i]);
        }
        fireTableDataChanged();
    }

    public void setEditable(boolean editable) {
        isTableEditable = editable;
        fireTableDataChanged();
    }

    public int getColumnCount() {
        return header.size();
    }

    public int getRowCount() {
        return data.length;
    }

    public Object[] getRow(int rowNum) {
        if (data.length > rowNum)
            return data[rowNum];
        return null;
    }

    public String getColumnName(int col) {
        return header.get(col).title;
    }

    public Object getValueAt(int row, int col) {

        Object o = data[row][col];
        return header.get(col).getObject(o);
    }

    public Object getRealValueAt(int row, int col) {
        Object o = data[row][col];
        return header.get(col).getRealObject(o);
    }

    public Class getColumnClass(int c) {
        // With rows present, the class comes from the column's default value, for example Date for
        // date columns; with no rows, every column reports String.
        if(getRowCount()>0)
            return header.get(c).getDefaultValue().getClass();
        else
            return String.class;
    }


    public boolean isCellEditable(int row, int col) {
        // Because of the short-circuit, isDeleted, and so where, is consulted only when the table
        // is editable.
        if (isTableEditable == false || isDeleted(row) == true) return false;
        return header.get(col).editable;
    }

    public void setValueAt(Object value, int row, int col) {
        // Unwrapping keeps the raw Date or Float in data, so later reads wrap it again through the
        // column header.
        if(value instanceof GridTableDate){
            data[row][col] = ((GridTableDate)value).getDateObject();
            fireTableCellUpdated(row, col);
        }else if(value instanceof GridTableFloat){
            data[row][col] = ((GridTableFloat)value).getFloatObject();
            fireTableCellUpdated(row, col);
        }else{
            data[row][col] = value;
            fireTableCellUpdated(row, col);
        }

    }


    public List<GridTableHeaderCell> getHeaders() {
        return header;
    }

    String getRowWhere(int rowNum) {
        return where[rowNum];
    }

    boolean isDeleted(int row) {
        return deleted.contains(where[row]);
    }

}
