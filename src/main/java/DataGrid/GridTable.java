/*
 * A JTable on a GridTableModel whose columns are rebuilt by hand on each setTableContent, with
 * column i bound to header i. Edits, deletions and the grey painting depend on wheres: when they
 * are given, each edit stores the model's row under that row's where string in dirty.
 * deleteSelected and undoDeleteSelected pass selected model rows to the model, and getDirty and
 * getDeletedWheres hand the results back. export2Excel writes the model's values to a new POI
 * workbook and leaves out deleted rows.
 */
package DataGrid;

import java.awt.Color;
import java.awt.Component;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.util.WorkbookUtil;

/**
 * The data grid: a table on a GridTableModel with one column per header, in header order. It keeps
 * the rows edited since the last load, and draws rows marked deleted in grey.
 */
public class GridTable extends JTable {

    private final GridTableModel model = new GridTableModel();
    private final HashMap<String, Object[]> dirty = new HashMap<>();
    private boolean hasWheres;

    public GridTable() {
        setModel(model);
        // Automatic column creation is off so that model updates do not replace the hand-built
        // columns, which would lose their renderers, editors and widths.
        setAutoCreateColumnsFromModel(false);
    }

    public void setTableContent(List<GridTableHeaderCell> head, Object[][] data, String[] wheres, boolean useDB) {
        // An open edit is cancelled, not committed, so its value never lands in the newly loaded
        // data.
        if (isEditing()) {
            getCellEditor().cancelCellEditing();
        }
        // Without wheres (null), edits are not recorded, deleted rows are not painted grey, and
        // export skips nothing.
        hasWheres = wheres != null;
        model.setTableData(head, data, wheres);
        // dirty holds only edits made since this load.
        dirty.clear();
        // Column 0 is removed until none are left, which drops every old column.
        while (getColumnCount() > 0) {
            removeColumn(getColumnModel().getColumn(0));
        }
        for (int i = 0; i < head.size(); i++) {
            GridTableHeaderCell h = head.get(i);
            // Model index i binds this column to header i; a width of 0 or less falls back to 75.
            TableColumn col = new TableColumn(i, h.width > 0 ? h.width : 75, h.getRenderer(), h.getEditor());
            col.setHeaderValue(h.title);
            // Max width 0 keeps a hidden column closed against user resizing, and
            // TableColumnAdjuster skips columns with that max width.
            if (h.hidden) {
                col.setMinWidth(0);
                col.setMaxWidth(0);
                col.setPreferredWidth(0);
            }
            addColumn(col);
        }
    }

    public void setEditable(boolean editable) {
        // Turning editing off commits an open edit first, so its value still passes through
        // setValueAt and is recorded.
        if (!editable && isEditing()) {
            getCellEditor().stopCellEditing();
        }
        model.setEditable(editable);
    }

    @Override
    public void setValueAt(Object value, int row, int column) {
        super.setValueAt(value, row, column);
        if (hasWheres) {
            // The view row is converted to a model row because sorting can reorder the view. Later
            // edits of the same row overwrite its single map entry.
            int r = convertRowIndexToModel(row);
            dirty.put(model.getRowWhere(r), model.getRow(r));
        }
    }

    @Override
    public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
        Component c = super.prepareRenderer(renderer, row, column);
        // Renderer components are reused, so unselected rows must reset to the table background
        // here, or one grey row would tint later cells.
        if (hasWheres && !isRowSelected(row)) {
            c.setBackground(model.isDeleted(convertRowIndexToModel(row)) ? Color.LIGHT_GRAY : getBackground());
        }
        return c;
    }

    /**
     * A sheet with a title row, then every row not marked deleted, each column styled by its header.
     */
    public HSSFWorkbook export2Excel(String sheetName) {
        HSSFWorkbook workbook = new HSSFWorkbook();
        // A null name becomes an empty string before WorkbookUtil turns it into a valid sheet
        // name.
        HSSFSheet sheet = workbook.createSheet(WorkbookUtil.createSafeSheetName(sheetName == null ? "" : sheetName));
        List<GridTableHeaderCell> head = model.getHeaders();
        HSSFCellStyle[] styles = new HSSFCellStyle[head.size()];
        HSSFRow titleRow = sheet.createRow(0);
        for (int c = 0; c < head.size(); c++) {
            titleRow.createCell(c).setCellValue(head.get(c).title);
            // Each column gets one style, created once and shared by all of its cells.
            styles[c] = workbook.createCellStyle();
            head.get(c).setupStyle(workbook, styles[c]);
        }
        // rowNum grows only for exported rows, so deleted rows leave no gaps. Example: with model
        // row 1 deleted, rows 0 and 2 go to sheet rows 1 and 2.
        int rowNum = 1;
        for (int r = 0; r < model.getRowCount(); r++) {
            if (hasWheres && model.isDeleted(r)) {
                continue;
            }
            HSSFRow row = sheet.createRow(rowNum++);
            for (int c = 0; c < head.size(); c++) {
                Object v = model.getRealValueAt(r, c);
                // Null values create no cell, so they stay blank in the sheet.
                if (v == null) {
                    continue;
                }
                org.apache.poi.hssf.usermodel.HSSFCell cell = row.createCell(c);
                cell.setCellStyle(styles[c]);
                // For date columns, a value that GridTableDate.getDate turns into null leaves a
                // styled cell with no value.
                if (head.get(c) instanceof GridTableHeaderCellDate) {
                    Date d = GridTableDate.getDate(v);
                    if (d != null) {
                        cell.setCellValue(d);
                    }
                } else if (v instanceof Number) {
                    // Numbers are written as doubles, and any other value as its toString text.
                    cell.setCellValue(((Number) v).doubleValue());
                } else {
                    cell.setCellValue(v.toString());
                }
            }
        }
        return workbook;
    }

    public void deleteSelected() {
        model.deleteRows(selectedModelRows());
    }

    public void undoDeleteSelected() {
        model.undodeleteRows(selectedModelRows());
    }

    /**
     * getSelectedRows gives view indexes, which are converted in place to the model indexes the
     * model methods use.
     */
    private int[] selectedModelRows() {
        int[] rows = getSelectedRows();
        for (int i = 0; i < rows.length; i++) {
            rows[i] = convertRowIndexToModel(rows[i]);
        }
        return rows;
    }

    public List<GridTableHeaderCell> getHeaders() {
        return model.getHeaders();
    }

    public HashMap<String, Object[]> getDirty() {
        // The live map is returned, not a copy, and the next setTableContent empties it.
        return dirty;
    }

    public List<String> getDeletedWheres() {
        return model.getDeleted();
    }
}
