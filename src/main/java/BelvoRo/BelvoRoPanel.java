/*
 * Shows one database table in an editable grid whose column types, titles, order and filters come
 * from saved settings. updateCols comes first: it loads per-field metadata from the FieldTypes
 * table, reads the table's columns from a one-row select, and gives the resulting header cells and
 * sort list to the field chooser. updateData reads the chooser back, builds a select from the
 * visible columns, filters and sort order, and select() passes the rows to the grid on the Swing
 * event thread. writeDirty sends the grid's deletions and edits back as DELETE and UPDATE
 * statements keyed by each row's primary-key where clause, and getSettings gathers column state
 * for storage.
 */
package BelvoRo;

import DataGrid.GridPanel;
import DataGrid.GridTableHeaderCell;
import DataGrid.GridTableHeaderCellBit;
import DataGrid.GridTableHeaderCellDate;
import DataGrid.GridTableHeaderCellEnum;
import DataGrid.GridTableHeaderCellFloat;
import DataGrid.GridTableHeaderCellText;

import Datatable.DbConnection;

import DbSet.DbSet;

import Def.Def;

import DallaRia.FieldSelectorDialog;
import DallaRia.FieldSelectorDialogListObject;

import Log.Log;

import Utils.Settings;

import java.awt.Container;
import java.awt.EventQueue;
import java.io.File;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JInternalFrame;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class BelvoRoPanel extends GridPanel {

    DbConnection con;
    String table;
    FieldSelectorDialog chooser;
    /**
     * Column keys in grid order; updateFromChooser rewrites them from the chooser, and they are
     * stored under "cols_order".
     */
    JSONArray cols_order;
    /**
     * Column names in sort order, used for the order by clause and stored under "cols_order_by".
     */
    JSONArray cols_order_by;
    JSONObject settings;
    String[] cols_by = null;
    /**
     * Translated titles parallel to cols_by, handed to the chooser together with it.
     */
    String[] cols_by_title = null;
    /**
     * Header cells placed by their position in cols_order; replaced from the chooser on each
     * refresh or settings save.
     */
    public GridTableHeaderCell cols[] = null;

    /**
     * Extra where conditions per column key, each value a condition text appended after the key
     * and ANDed with the user's filters.
     */
    HashMap<String, String> extraFilter = new HashMap<String, String>();
    /**
     * Column that writeDirty never copies from the grid but sets to the connection's current time
     * on each UPDATE; null turns this off.
     */
    String dateField = null;

    @Override
    public String getExcelTabName() {
        // Climbs the parent chain to the enclosing internal frame so the sheet is named after its
        // title; outside any such frame a fixed name is used.
        Container parent = this;
        while (!(parent instanceof JInternalFrame) && (parent != null)) {
            parent = parent.getParent();
        }
        if (parent == null) {
            return "Excel_xxx";
        }
        return ((JInternalFrame) parent).getTitle();
    }
    
    /**
     * Copies the chooser's current columns and sort order into cols, cols_order and cols_order_by,
     * so later queries and saved settings follow the user's choice; both lists are cleared and
     * refilled in place, keeping the same array objects.
     */
    private void updateFromChooser() {
        cols = chooser.getCols();

        cols_order.clear();
        for (GridTableHeaderCell cell : cols) {
            cols_order.add(cell.key);
        }
        cols_order_by.clear();
        cols_order_by.addAll(Arrays.asList(chooser.getOrder()));

    }

    /**
     * Per-field metadata read from the FieldTypes table; for enum columns float_prec also gives
     * the number of enum values.
     */
    public static final class FieldTypes {

        public int dataType;
        public int float_prec;
        public String unit;
        public int len;
    }

    /**
     * Maps field name to metadata, filled by updateCols and read by getColoumnType; a name missing
     * here falls back to typing by SQL type name.
     */
    HashMap<String, FieldTypes> fieldTypes = new HashMap<String, FieldTypes>();

    public BelvoRoPanel(DbConnection con, String table, JSONObject settings, Translator translator, String dateField) {
        super(translator, true);
        this.table = table;
        // The settings are cloned so the panel's puts land in its own map; the order arrays read
        // from it are then edited in place.
        this.settings = (JSONObject) settings.clone();
        this.dateField = dateField;
        // Missing order lists start empty; updateCols appends every table column to them.
        this.cols_order = (JSONArray) this.settings.get("cols_order");
        if (cols_order == null) {
            cols_order = new JSONArray();
        }
        this.cols_order_by = (JSONArray) this.settings.get("cols_order_by");
        if (cols_order_by == null) {
            cols_order_by = new JSONArray();
        }
        this.con = con;

        chooser = new FieldSelectorDialog((true));

        setChooserPanel(chooser);
    }

    public void updateCols() {
        // Loads metadata for this table's fields, keyed by field name.
        con.putCommand("SELECT * FROM FieldTypes where tableName = '" + table + "'", new Datatable.DbCommandListener() {
            @Override
            public void onTimeout(String command, Object arg, Exception ex) {
            }

            @Override
            public void onResult(String command, ResultSet rs, Object arg) {

                try {
                    while (rs.next()) {
                        FieldTypes fieldType = new FieldTypes();
                        fieldType.dataType = rs.getInt("dataType");
                        fieldType.float_prec = rs.getInt("float_prec");
                        fieldType.unit = rs.getString("unit");
                        fieldType.len = rs.getInt("len");
                        fieldTypes.put(rs.getString("fieldName"), fieldType);
                    }
                } catch (SQLException ex) {
                    Logger.getLogger(GridPanel.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        },
                con.getSqlTimeOut());

        // A one-row select supplies column names and SQL types through its metadata.
        con.putCommand(con.getSelectTop1Cmd(table), new Datatable.DbCommandListener() {
            @Override
            public void onTimeout(String command, Object arg, Exception ex) {
            }

            @Override
            public void onResult(String command, ResultSet rs, Object arg) {
                try {
                    ResultSetMetaData metaData = rs.getMetaData();
                    int columnCount = metaData.getColumnCount();
                    // Arrays sized to the column count; each column lands at its position in the
                    // saved order, not at its table position.
                    cols = new GridTableHeaderCell[columnCount];
                    cols_by = new String[columnCount];
                    cols_by_title = new String[columnCount];
                    keepColumns(cols_order, metaData);
                    keepColumns(cols_order_by, metaData);
                    // Worked example: saved order [B, A] and table columns A, B, C; C is appended,
                    // giving [B, A, C], so A goes to cols[1], B to cols[0] and C to cols[2].
                    for (int column = 1; column <= columnCount; column++) {
                        String name = metaData.getColumnName(column);
                        String type = metaData.getColumnTypeName(column);

                        if (!cols_order.contains(name)) {
                            cols_order.add(name);
                        }
                        for (int i = 0; i < cols_order.size(); i++) {
                            if (cols_order.get(i) != null && ((String) cols_order.get(i)).equalsIgnoreCase(name)) {

                                // Name matching here is case-insensitive; the first matching entry
                                // wins.
                                cols[i] = getColoumnType(name, type);
                                break;
                            }
                        }
                        if (!cols_order_by.contains(name)) {
                            cols_order_by.add(name);
                        }
                        for (int i = 0; i < cols_order_by.size(); i++) {
                            if (cols_order_by.get(i) != null && ((String) cols_order_by.get(i)).equalsIgnoreCase(name)) {
                                cols_by[i] = name;
                                cols_by_title[i] = translator.translate(name);
                                break;
                            }
                        }

                    }

                    rs.close();

                    // Each header cell is offered to the chooser with its hidden flag, then the
                    // sort list with its translated titles.
                    for (GridTableHeaderCell cell : cols) {
                        FieldSelectorDialogListObject obj = new FieldSelectorDialogListObject(cell, cell.title, cell.key);
                        chooser.addObject(obj, cell.hidden);
                    }
                    chooser.setOrderBy(cols_by, cols_by_title);

                } catch (SQLException ex) {
                    Logger.getLogger(GridPanel.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        },
                con.getSqlTimeOut());
    }

    @Override
    public void updateData() {
        // a transfer closes the shared connection when it ends: a refresh takes the current one
        con = DbSet.getConnection();
        // For these tables duplicate rows are removed before each select; the three name tables
        // share one cleanup call.
        if (table.contentEquals("PERMISSION")) {
            DbSet.getConnection().deleteDuplicatedRfidsFromPermission();
        } else if (table.contentEquals("PumpNames")) {
            DbSet.getConnection().deleteDuplicatedFromNames();
        } else if (table.contentEquals("AccountNames")) {
            DbSet.getConnection().deleteDuplicatedFromNames();
        } else if (table.contentEquals("TankNames")) {
            DbSet.getConnection().deleteDuplicatedFromNames();
        }
        // Reads the chooser first so a changed column choice or sort order shapes this select.
        updateFromChooser();
        // The key expression comes first under the alias myPrimKey; select() uses that first
        // column as each row's where clause and strips it from the visible data.
        StringBuilder selectBuilder = new StringBuilder("select ");
        selectBuilder.append(con.primaryKey(Def.DatatablePrimKeys, "myPrimKey"));
        selectBuilder.append(" , ");
        boolean isFirst = true;
        // Only non-hidden columns are selected, in cols order: visible A and C give "select <key>
        // , A, C from T".
        for (GridTableHeaderCell cell : cols) {
            if (!cell.hidden) {
                if (isFirst) {
                    isFirst = false;
                } else {
                    selectBuilder.append(", ");
                }
                selectBuilder.append(cell.key);
            }
        }
        selectBuilder.append(" from ");
        selectBuilder.append(table);

        isFirst = true;
        // Filter text is appended right after the column key, so it carries its own operator: key
        // Amount with filter "> 5" gives "where Amount > 5"; further conditions join with " and ".
        for (GridTableHeaderCell cell : cols) {
            String value = extraFilter.get(cell.key);
            // A user filter counts only when filterType is positive and its text is non-empty.
            if (cell.filterType > 0 && cell.filter.length() > 0) {
                if (isFirst) {
                    selectBuilder.append(" where ");
                    isFirst = false;
                } else {
                    selectBuilder.append(" and ");
                }
                selectBuilder.append(cell.key);
                selectBuilder.append(" ");
                selectBuilder.append(cell.filter);

                // When a column has both a user filter and an extra filter, both are kept and
                // ANDed, and a warning is logged.
                if (value != null) {
                    Log.warning("Double filter for same field. table: " + table + "; field: " + cell.key + "; user filter: " + cell.filter + "; extra filter: " + value);
                }

            }
            // Extra filters apply only to keys found among cols; other keys in extraFilter are not
            // used.
            if (value != null) {
                if (isFirst) {
                    selectBuilder.append(" where ");
                    isFirst = false;
                } else {
                    selectBuilder.append(" and ");
                }
                selectBuilder.append(cell.key);
                selectBuilder.append(" ");
                selectBuilder.append(value);
            }
        }

        isFirst = true;
        // Every non-null sort entry is joined with " , "; after updateCols the list holds all
        // table columns, in the chooser's order.
        for (int i = 0; i < cols_order_by.size(); i++) {
            String s = (String) cols_order_by.get(i);

            if (s != null) {
                if (isFirst) {
                    selectBuilder.append(" order by ");
                    isFirst = false;
                } else {
                    selectBuilder.append(" , ");
                }
                selectBuilder.append(s);
            }
        }

        select(selectBuilder.toString());
    }

    /**
     * Hands finished rows to the grid; select() queues it on the Swing event thread.
     */
    private class RunnableImpl implements Runnable {

        private final List<GridTableHeaderCell> head;
        private final Object[][] data;
        private final String[] wheres;

        public RunnableImpl(List<GridTableHeaderCell> head, Object[][] data, String[] wheres) {
            this.head = head;
            this.data = data;
            this.wheres = wheres;

        }

        @Override
        public void run() {
            setTableContent(head, data, wheres, false);
        }
    }

    /**
     * Runs the query, splits each row into its key and its visible values, and passes them with
     * matching header cells to the grid.
     */
    private void select(String command) {

        System.out.println(command);
        con.putCommand(command, new Datatable.DbCommandListener() {
            @Override
            public void onTimeout(String command, Object arg, Exception ex) {

            }

            @Override
            public void onResult(String command, ResultSet rs, Object arg) {
                try {
                    List<GridTableHeaderCell> head = new ArrayList<>();

                    ResultSetMetaData metaData = rs.getMetaData();
                    int columnCount = metaData.getColumnCount();
                    // the first result column is the primary key used as the row's where clause
                    for (int column = 0; column < columnCount - 1; column++) {
                        // column + 2 skips the key column under JDBC's 1-based numbering.
                        String name = metaData.getColumnName(column + 2);
                        String type = metaData.getColumnTypeName(column + 2);
                        GridTableHeaderCell cel = null;
                        if (cols != null) {
                            for (int i = 0; i < cols.length; i++) {
                                if (cols[i].key.equalsIgnoreCase(name)) {
                                    cel = cols[i];
                                    break;
                                }
                            }
                        }
                        // Columns not found among cols get a fresh cell built from settings and
                        // field types.
                        if (cel == null) {
                            cel = getColoumnType(name, type);
                        }
                        head.add(cel);

                    }

                    Object[][] finalResult = DbConnection.getData(rs);
                    // With 4 result columns each grid row keeps 3 values: data[i][0] comes from
                    // finalResult[i][1], and wheres[i] from finalResult[i][0].
                    Object[][] data = new Object[finalResult.length][columnCount - 1];
                    String wheres[] = new String[finalResult.length];

                    for (int i = 0; i < finalResult.length; i++) {
                        for (int j = 0; j < columnCount - 1; j++) {
                            data[i][j] = finalResult[i][j + 1];
                        }
                        wheres[i] = (String) finalResult[i][0];
                    }
                    rs.close();

                    // The grid is updated on the event thread after the result set is closed.
                    EventQueue.invokeLater(new RunnableImpl(head, data, wheres));
                } catch (SQLException ex) {
                    Logger.getLogger(GridPanel.class.getName()).log(Level.SEVERE, null, ex);
                }
            }

        },
                con.getSqlTimeOut());

    }

    public void addExtraFilter(String key, String value) {
        extraFilter.put(key, value);
    }

    /**
     * Saves each column cell into its own JSON object under the column key, adds the current width
     * for columns shown in the grid, and stores both order lists; the returned map is the panel's
     * own settings, so entries added by setFileName go with it.
     */
    JSONObject getSettings() {
        updateFromChooser();
        List<GridTableHeaderCell> headers = gridTable.getHeaders();
        for (GridTableHeaderCell head : cols) {
            JSONObject colSet = (JSONObject) settings.get(head.key);
            if (colSet == null) {
                colSet = new JSONObject();
            }

            head.save(colSet);
            // Hidden columns are not among the grid's headers, so their stored width stays as it
            // was.
            if (headers.indexOf(head) >= 0) {
                colSet.put("width", gridTable.getColumnModel().getColumn(headers.indexOf(head)).getWidth());
            }
            settings.put(head.key, colSet);
        }
        settings.put("cols_order", cols_order);
        settings.put("cols_order_by", cols_order_by);

        return settings;
    }

    public GridTableHeaderCell[] getCols() {
        return cols;
    }

    @Override
    public void setFileName(String fileName) {
        // Stored under a per-table key in the panel settings and persisted when those settings are
        // saved.
        settings.put(table + "ExelExportFileName", fileName);
    }

    @Override
    public String getFileName() {
        // The default is the Data directory's canonical path plus the frame title and ".xls"; "."
        // stays if the canonical path fails.
        String myPath = ".";
        try {
            myPath = new File("./Data/").getCanonicalPath();
        } catch (IOException ex) {
            Logger.getLogger(GridPanel.class.getName()).log(Level.SEVERE, null, ex);
        }
        return Settings.getString(settings, table + "ExelExportFileName", myPath + File.separator + getExcelTabName() + ".xls");
    }

    /**
     * Sends the grid's pending changes to the table on the current shared connection: deletions
     * first, then one UPDATE per edited row.
     */
    @Override
    public void writeDirty() {
        con = DbSet.getConnection();
        String pre = "UPDATE " + table + " SET ";
        List<GridTableHeaderCell> headers = gridTable.getHeaders();

        HashMap<String, Object[]> dirty = gridTable.getDirty();

        String dateVal = con.getNowString();

        List<String> deleted = gridTable.getDeletedWheres();
        for (String i : deleted) {
            String command = "DELETE FROM " + table + " where " + i;
            System.out.println(command);
            con.execCommandNoException(command, con.getSqlTimeOut());
            // Removing a deleted row from the dirty map keeps it from being updated afterwards.
            dirty.remove(i);
        }

        // Each dirty entry maps a row's where clause to its values in grid header order.
        for (String row : dirty.keySet()) {
            StringBuilder sb = new StringBuilder();
            Object[] rowData = dirty.get(row);
            int i = 0;
            sb.append(pre);
            GridTableHeaderCell date_head = null;
            boolean isFirst = true;
            for (GridTableHeaderCell head : headers) {
                // The index advances for every header, including the skipped date column, so
                // values stay aligned with their headers.
                Object o = rowData[i++];
                // the date field is skipped here and set to the current time below
                if (dateField == null || (date_head != head && !head.key.equalsIgnoreCase(dateField))) {
                    if (!isFirst) {
                        sb.append(", ");
                    }
                    sb.append(head.key);
                    // Values become quoted text with single quotes doubled, so it's becomes
                    // 'it''s'; null becomes NULL.
                    if (o == null) {
                        sb.append(" = NULL ");
                    } else {
                        sb.append(" = '");
                        // an edited date cell holds a java.util.Date: it goes in the program's own form
                        sb.append((o instanceof java.util.Date ? new java.text.SimpleDateFormat(Def.DT_DATETIME_FORMAT).format(o) : String.valueOf(o)).replace("'", "''"));
                        sb.append("' ");
                    }
                    isFirst = false;
                } else {
                    date_head = head;

                }
            }
            // The date column is set to getNowString() unquoted, whether or not it is shown in the
            // grid.
            if (dateField != null) {
                sb.append(", ");
                sb.append(dateField);
                sb.append(" = ");
                sb.append(dateVal);
                sb.append(" ");
            }
            sb.append(" where ");
            sb.append(row);

            String command = sb.toString();
            System.out.println(command);
            con.execCommandNoException(command, con.getSqlTimeOut());
        }
    }

    /**
     * Builds the header cell for a column: the type comes from FieldTypes when the field has an
     * entry, else from getColType, then the cell loads its saved settings and gets a translated
     * title.
     */
    public GridTableHeaderCell getColoumnType(String name, String type) {
        JSONObject colSet = (JSONObject) settings.get(name);
        if (colSet == null) {
            colSet = new JSONObject();
        }
        FieldTypes fieldType = fieldTypes.get(name);
        int colType;

        if (fieldType == null) {
            colType = getColType(name, type);
        } else {
            // map the stored field data type to a column type
            switch (fieldType.dataType) {

                // Traced through both switches: dataType 9 gives colType 4 and a bit cell, 10 a
                // float cell, 11 or 12 a date cell, 13 a text cell, 14 an enum cell; 1 to 8 and
                // any other value a plain cell.
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                    colType = 0;
                    break;
                case 9:
                    colType = 4;
                    break;
                case 10:
                    colType = 1;
                    break;
                case 11:
                case 12:
                    colType = 2;
                    break;
                case 13:
                    colType = 5;
                    break;
                case 14:
                    colType = 3;
                    break;
                default:
                    colType = 0;
                    break;
            }
        }

        GridTableHeaderCell cell = null;

        switch (colType) {
            case 0: {
                cell = new GridTableHeaderCell(0, 4, name);
                break;
            }
            case 1: {
                // Without field metadata a float column shows 3 decimals.
                cell = new GridTableHeaderCellFloat(4, name).setFloatSize(fieldType == null ? 3 : fieldType.float_prec);
                break;
            }
            case 2: {
                cell = new GridTableHeaderCellDate(0, name);
                break;
            }
            case 3: {
                // Enum labels come from translation keys built as table_name_index: table T, field
                // S and float_prec 3 give T_S_0, T_S_1, T_S_2. Without metadata two values are
                // used.
                int enumCnt = fieldType == null ? 2 : fieldType.float_prec;
                String list[] = new String[enumCnt];
                for (int i = 0; i < enumCnt; i++) {
                    list[i] = translator.translate(table + "_" + name + "_" + i);

                }

                cell = new GridTableHeaderCellEnum(2, name).setEnumVals(list);
                break;
            }
            case 4: {
                cell = new GridTableHeaderCellBit(0, name);
                break;
            }
            case 5: {
                cell = new GridTableHeaderCellText(2, name);
                break;
            }
            default: {
                break;
            }
        }

        cell.load(colSet);
        String title = name;
        // The unit is appended before translation, so the translator receives e.g. "Volume [l]" as
        // one string.
        if (fieldType != null && fieldType.unit != null && fieldType.unit.length() > 0) {
            title += " [" + fieldType.unit + "]";
        }

        cell.setTitle(translator.translate(title));
        return cell;
    }

    /**
     * Fallback typing by SQL type name, case-insensitive: real, double or float gives a float
     * column, a column named Date a date column, a varchar or nvarchar prefix a text column;
     * anything else is a plain column, and its name and type are printed.
     */
    public int getColType(String name, String type) {
        type = type.toLowerCase();
        if (type.equalsIgnoreCase("real") || type.equalsIgnoreCase("double") || type.equalsIgnoreCase("float")) {
            return 1;
        } else if (name.equalsIgnoreCase("Date")) {
            return 2;
        } else if (type.startsWith("varchar") || type.startsWith("nvarchar")) {
            return 5;
        } else {
            System.out.println(name + ": " + type);
            return 0;
        }
    }
}
