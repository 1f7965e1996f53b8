/*
 * Builds a grouped report over one database table. The report groups by driver, vehicle, pump or
 * tank, adds a total line per group and a grand total at the end. updateCols learns the table's
 * columns and field types and fills the column chooser. updateData reads the chooser back and
 * builds a SELECT whose leading aliased my_* columns hold the grouping values, and select sends
 * it. select's result listener feeds each sorted row in turn to GridData.adminRow, then hands the
 * finished table to the Swing event thread. The my_* index fields and columnOffset are written by
 * updateData and read by adminRow, so both must describe the same query. The short/full list radio
 * choice decides whether detail rows appear or only the last row of each group, carrying that
 * group's totals.
 */
package ElneNia;

import Def.Def;

import DataGrid.GridFilterEditor;
import DataGrid.GridFilterPanelDate;
import DataGrid.GridPanel;
import DataGrid.GridTableDate;
import DataGrid.GridTableHeaderCell;
import DataGrid.GridTableHeaderCellBit;
import DataGrid.GridTableHeaderCellDate;
import DataGrid.GridTableHeaderCellEnum;
import DataGrid.GridTableHeaderCellFloat;
import DataGrid.GridTableHeaderCellText;

import SoldeVex.DTransfer;

import Datatable.DbCommandListener;
import Datatable.DbConnection;
import DbSet.DbSet;

import DallaRia.FieldSelectorDialog;
import DallaRia.FieldSelectorDialogListObject;

import Log.Log;

import Utils.Settings;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.io.File;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JInternalFrame;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Grid panel that adds group and total summary rows to query results.
 */
public class ElneNiaPanel extends GridPanel {

    /**
     * One row of the FieldTypes table for a field of this table. dataType is the code
     * getColoumnType maps to a cell kind. float_prec gives the decimal places of floats and the
     * number of labels of enum fields. unit is appended to the column title in brackets.
     */
    public static final class FieldTypes {

        public int dataType;
        public int float_prec;
        public String unit;
        public int len;
    }

    /**
     * Connection for all queries. updateData replaces it with DbSet.getConnection() on each
     * refresh, so the connection passed to the constructor serves updateCols and everything before
     * the first refresh.
     */
    DbConnection con;
    String table;
    FieldSelectorDialog chooser;
    /**
     * Column keys in display order, saved under "cols_order". updateFromChooser rebuilds it from
     * the chooser, and updateCols appends any table column it does not yet contain.
     */
    JSONArray cols_order;
    JSONObject settings;
    /**
     * Raw column names and their translated titles, indexed like cols; updateCols passes them to
     * the chooser's order-by list.
     */
    String[] cols_by = null, cols_by_title = null;
    /**
     * Header cells of the table's columns. updateCols places them by their position in cols_order,
     * and updateFromChooser replaces them with the chooser's current list.
     */
    public GridTableHeaderCell[] cols = null;
    /**
     * Extra WHERE conditions keyed by column key. The value is an SQL fragment written after the
     * key, and it is only applied when that key belongs to one of cols.
     */
    HashMap<String, String> extraFilter = new HashMap<String, String>();
    String dateField = null;
    /**
     * Field metadata keyed by field name, filled by the first query in updateCols. A name without
     * an entry falls back to SQL-type detection in getColType.
     */
    HashMap<String, FieldTypes> fieldTypes = new HashMap<String, FieldTypes>();
    /**
     * Number of fixed my_* columns at the front of every result row. Line and the header loop in
     * select skip that many values, so these columns never appear in the grid.
     */
    int columnOffset = 0;
    /**
     * Chooses which fixed columns and sort order updateData uses and which grouping branch
     * adminRow runs.
     */
    int qryType = 0;
    /**
     * Account group being viewed. 0 turns the filter off; otherwise pump and tank rows of a
     * different account group are shown with only a few columns filled.
     */
    int currAccGrpNum = 0;

    /**
     * adminRow reads this while building rows, so a new group shows from the next updateData on.
     */
    public void setAccGroup(int group) {
        currAccGrpNum = group;
    }

    /**
     * Keeps a clone of settingsObj as settings, and cols_order falls back to an empty array when
     * the settings have none. The short/full list radio buttons are placed in the chooser's
     * order-field scroll area, with the short list selected at start.
     */
    public ElneNiaPanel(DbConnection con, String table,
            JSONObject settingsObj, Translator translator, String dateField, int qryType) {
        super(translator, true);
        this.table = table;
        this.qryType = qryType;
        settings = (JSONObject) settingsObj.clone();
        this.dateField = dateField;
        cols_order = (JSONArray) settings.get("cols_order");
        if (cols_order == null) {
            cols_order = new JSONArray();
        }
        this.con = con;
        chooser = new FieldSelectorDialog(false);
        JPanel lsitPanel = new JPanel();
        lsitPanel.setBorder(BorderFactory.createBevelBorder(0));
        lsitPanel.setLayout(new BoxLayout(lsitPanel, BoxLayout.Y_AXIS));
        // The group makes the two buttons exclusive. Only shortList is kept in a field, so full
        // list is read as shortList not being selected.
        ButtonGroup listTypeGroup = new ButtonGroup();
        shortList = new JRadioButton(translator.translate("Short list"));
        shortList.setSelected(true);
        JRadioButton fullList = new JRadioButton(translator.translate("Full list"));
        shortList.setBorder(BorderFactory.createBevelBorder(0));
        fullList.setBorder(BorderFactory.createBevelBorder(0));
        listTypeGroup.add(shortList);
        listTypeGroup.add(fullList);
        lsitPanel.add(shortList);
        lsitPanel.add(fullList);
        chooser.orderFieldlistScroll.setViewportView(lsitPanel);
        setChooserPanel(chooser);
    }

    /**
     * When the panel's preferred height is below its current height, adds a red filler 50 pixels
     * wide covering the difference. For example, preferred 300 and actual 420 adds a filler 120
     * high. It revalidates and repaints in every case, even when no filler is added.
     */
    static void addGap(JPanel lsitPanelLarge) {
        JPanel gap = new JPanel();
        Dimension dim = lsitPanelLarge.getPreferredSize();
        if (dim.height < lsitPanelLarge.getHeight()) {
            dim.height = lsitPanelLarge.getHeight() - dim.height;
            dim.width = 50;
            gap.setBackground(Color.RED);
            gap.setPreferredSize(dim);
            lsitPanelLarge.add(gap);
        }
        lsitPanelLarge.invalidate();
        lsitPanelLarge.revalidate();
        lsitPanelLarge.repaint();
    }

    /**
     * Walks up the container chain to the enclosing JInternalFrame and uses its title. Outside an
     * internal frame the name is "Excel_xxx".
     */
    @Override
    public String getExcelTabName() {
        Container parent = this;
        while (!(parent instanceof JInternalFrame) && (parent != null)) {
            parent = parent.getParent();
        }
        if (parent == null) {
            return "Excel_xxx";
        } else {
            return ((JInternalFrame) parent).getTitle();
        }
    }

    /**
     * Same parent walk as getExcelTabName, but returns an empty string when there is no internal
     * frame. GridData uses the result as the first line of the report.
     */
    @Override
    public String getFrameName() {
        Container parent = this;
        while (!(parent instanceof JInternalFrame) && (parent != null)) {
            parent = parent.getParent();
        }
        if (parent == null) {
            return "";
        } else {
            return ((JInternalFrame) parent).getTitle();
        }
    }

    /**
     * Read by updateData and adminRow, so a change takes effect with the next updateData.
     */
    public void setQryType(int qryType) {
        this.qryType = qryType;
    }

    /**
     * Makes cols the chooser's current list and rebuilds cols_order from every returned cell's key
     * in that order, hidden or not.
     */
    private void updateFromChooser() {
        cols = chooser.getCols();
        cols_order.clear();
        for (GridTableHeaderCell cell : cols) {
            cols_order.add(cell.key);
        }
    }

    /**
     * Sends two queries through con. The first loads this table's FieldTypes rows into fieldTypes.
     * The second reads one row only to get the column metadata. getColoumnType, used in the second
     * listener, consults fieldTypes, so field types apply only if the first result is handled
     * before the second.
     */
    public void updateCols() {
        con.putCommand("SELECT * FROM FieldTypes where tableName = '" + table + "'",
                new DbCommandListener() {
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
                }, con.getSqlTimeOut());
        // cols and the two title arrays are sized by the table's column count. keepColumns
        // processes cols_order against the metadata before any cell is placed.
        con.putCommand(con.getSelectTop1Cmd(table), new DbCommandListener() {
            @Override
            public void onTimeout(String command, Object arg, Exception ex) {
            }

            @Override
            public void onResult(String command, ResultSet rs, Object arg) {
                try {
                    ResultSetMetaData metaData = rs.getMetaData();
                    int columnCount = metaData.getColumnCount();
                    cols = new GridTableHeaderCell[columnCount];
                    cols_by = new String[columnCount];
                    cols_by_title = new String[columnCount];
                    keepColumns(cols_order, metaData);
                    for (int column = 1; column <= columnCount; column++) {
                        String name = metaData.getColumnName(column);
                        String type = metaData.getColumnTypeName(column);

                        // A column missing from cols_order is appended first, so it takes the last
                        // slot. Example: with cols_order [B, A] and table columns A, B, C, cell A
                        // goes to index 1, B to index 0, and C is appended and goes to index 2.
                        if (!cols_order.contains(name)) {
                            cols_order.add(name);
                        }
                        for (int i = 0; i < cols_order.size(); i++) {
                            // The match ignores case, so a stored key that differs from the column
                            // name only in case still claims its slot; break keeps the first
                            // match.
                            if (cols_order.get(i) != null && ((String) cols_order.get(i)).equalsIgnoreCase(name)) {
                                cols[i] = getColoumnType(name, type);
                                cols_by[i] = name;
                                cols_by_title[i] = translator.translate(name);
                                break;
                            }
                        }
                    }
                    rs.close();
                    // Every cell is registered with the chooser together with its hidden flag. The
                    // order-by list then gets the raw names and the translated titles.
                    for (GridTableHeaderCell cell : cols) {
                        FieldSelectorDialogListObject obj = new FieldSelectorDialogListObject(cell, cell.title, cell.key);
                        chooser.addObject(obj, cell.hidden);
                    }
                    chooser.setOrderBy(cols_by, cols_by_title);
                } catch (SQLException ex) {
                    Logger.getLogger(GridPanel.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }, con.getSqlTimeOut());
    }

    /**
     * Returns true as soon as one pump known to DTransfer has a dt name containing
     * Def.DEF_TANK_DT_NAME, compared without case. With no pumps the loop does not run and the
     * result is false.
     */
    public boolean getTanksUsage() {
        Integer[] iPumps = DTransfer.getPumps();
        int pumpNum = iPumps.length;
        for (int i = 0; i < pumpNum; i++) {

            DTransfer.FuelPump fPump = DTransfer.getRefuel(iPumps[i].toString());
            if (fPump.getDtName().toLowerCase().contains(Def.DEF_TANK_DT_NAME.toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Account groups count as used when the saved REFUEL_Table_Sql column order lists
     * AccountGroup.
     */
    public boolean getAccountsUsage() {
        return getUsageOf("AccountGroup");
    }

    /**
     * Returns false when the settings are missing or have no cols_order array, or when the array
     * lacks fieldName. The match is exact and case-sensitive, unlike the column lookups elsewhere
     * in this panel.
     */
    private boolean getUsageOf(String fieldName) {
        JSONObject settingsObj = Settings.loadSettingsByName("REFUEL_Table_Sql");
        if (settingsObj == null) {
            return false;
        }
        JSONObject refSqlSettings = (JSONObject) settingsObj.clone();
        if (refSqlSettings == null) {
            return false;
        }
        JSONArray cols_order = (JSONArray) refSqlSettings.get("cols_order");
        if (cols_order == null) {
            return false;
        }
        if (!cols_order.contains(fieldName)) {
            return false;
        }
        return true;
    }
    // my* == Column index in DB response
    int myDateIdx = 0;
    /**
     * Index 0 always holds my_Date, so any real position of an optional column is at least 1. The
     * tank code relies on this by reading myTnk_AccGroupIdx > 0 as "AccountGroup was selected".
     */
    int myDrv_DrvNameIdx = 0, myDrv_RefValIdx = 0;
    int myVhc_RegNumIdx = 0, myVhc_RefValIdx = 0, myVhc_OdoIdx = 0;
    int myPmp_RefPmpNumIdx = 0, myPmp_RefPmpNameIdx = 0, myPmp_AccGroupIdx = 0, myPmp_RefValIdx = 0, myPmp_RefPmpRegIdx = 0;
    int myTnk_AccGroupIdx = 0, myTnk_TankNumIdx = 0, myTnk_TankNameIdx = 0,
            myTnk_StockIdx = 0, myTnk_AccStockIdx = 0, myTnk_ExpendIdx = 0, myTnk_ModificIdx = 0;
    /**
     * Both flags are recomputed at the start of every updateData.
     */
    boolean tanksUsage = false;
    boolean accUsage = false;

    /**
     * Rebuilds the report query. It recomputes tank and account usage, refreshes cols from the
     * chooser, and assembles the SELECT: fixed my_* columns, then visible columns, WHERE
     * conditions and ORDER BY. select then sends it. The my_* aliases give adminRow fixed
     * positions for the grouping values, even when the same field is also chosen as a visible
     * column.
     */
    @Override
    public void updateData() {
        // a transfer closes the shared connection when it ends: a refresh takes the current one
        con = DbSet.getConnection();
        // Each fixed column below takes the current count as its index and then increments it, so
        // after the switch columnOffset equals the number of my_* columns. That number is 3 for
        // driver (Date, DriverName, RefuelingVal), 4 for vehicle, 5 or 6 for pump, and 6 or 8 for
        // tank, depending on accUsage.
        columnOffset = 0;
        // my* == Column index in DB response
        tanksUsage = getTanksUsage();
        accUsage = getAccountsUsage();
        // cols must match the chooser before the column list and the WHERE part below are built
        // from it.
        updateFromChooser();
        StringBuilder selectBuilder = new StringBuilder("select ");
        selectBuilder.append("Date as my_Date");
        selectBuilder.append(", ");
        myDateIdx = columnOffset++;
        switch (qryType) {
            case Def.QYR_TYPE_DRIVER:
                selectBuilder.append("DriverName as my_DriverName");
                selectBuilder.append(", ");
                myDrv_DrvNameIdx = columnOffset++;
                selectBuilder.append("RefuelingVal as my_RefuelingVal");
                selectBuilder.append(", ");
                myDrv_RefValIdx = columnOffset++;
                break;
            case Def.QYR_TYPE_VEHICLE:
                selectBuilder.append("RegNumber as my_RegNumber");
                selectBuilder.append(", ");
                myVhc_RegNumIdx = columnOffset++;
                selectBuilder.append("RefuelingVal as my_RefuelingVal");
                selectBuilder.append(", ");
                myVhc_RefValIdx = columnOffset++;
                selectBuilder.append("Odometer as my_Odometer");
                selectBuilder.append(", ");
                myVhc_OdoIdx = columnOffset++;
                break;
            case Def.QYR_TYPE_PUMP:
                // Reset so that, when accounts are off, this index goes back to 0 instead of
                // keeping a position from an earlier query.
                myPmp_AccGroupIdx = 0;
                selectBuilder.append("RefuelPumpNum as my_RefuelPumpNum");
                selectBuilder.append(", ");
                myPmp_RefPmpNumIdx = columnOffset++;
                selectBuilder.append("RefuelingVal as my_RefuelingVal");
                selectBuilder.append(", ");
                myPmp_RefValIdx = columnOffset++;
                selectBuilder.append("RefuelPumpRegister as my_RefuelPumpRegister");
                selectBuilder.append(", ");
                myPmp_RefPmpRegIdx = columnOffset++;
                selectBuilder.append("RefuelPumpName as my_RefuelPumpName");
                selectBuilder.append(", ");
                myPmp_RefPmpNameIdx = columnOffset++;
                if (accUsage) {
                    selectBuilder.append("AccountGroup as my_AccountGroup");
                    selectBuilder.append(", ");
                    myPmp_AccGroupIdx = columnOffset++;
                }
                break;
            case Def.QYR_TYPE_TANK:
                // Both account indexes return to 0 when accUsage is false, which adminRow reads as
                // "no account grouping".
                myTnk_AccGroupIdx = 0;
                myTnk_AccStockIdx = 0;
                selectBuilder.append("TankNum as my_TankNum");
                selectBuilder.append(", ");
                myTnk_TankNumIdx = columnOffset++;
                selectBuilder.append("TankName as my_TankName");
                selectBuilder.append(", ");
                myTnk_TankNameIdx = columnOffset++;
                selectBuilder.append("Expenditure as my_Expenditure");
                selectBuilder.append(", ");
                myTnk_ExpendIdx = columnOffset++;
                selectBuilder.append("Modification as my_Modification");
                selectBuilder.append(", ");
                myTnk_ModificIdx = columnOffset++;
                selectBuilder.append("Stock as my_Stock");
                selectBuilder.append(", ");
                myTnk_StockIdx = columnOffset++;
                if (accUsage) {
                    selectBuilder.append("AccountGroup as my_AccountGroup");
                    selectBuilder.append(", ");
                    myTnk_AccGroupIdx = columnOffset++;
                    selectBuilder.append("AccountStock as my_AccountStock");
                    selectBuilder.append(", ");
                    myTnk_AccStockIdx = columnOffset++;
                }
                break;
        }
        boolean isFirst = true;
        // Only visible columns are selected. The first one needs no separator because the fixed
        // part already ends with ", ". In tank queries, Stock and AccountStock each bring an extra
        // all-NULL column named StockDiff or AccountStockDiff, which gives adminRow a grid slot
        // for the differences it computes.
        for (GridTableHeaderCell cell : cols) {
            if (!cell.hidden) {
                if (isFirst) {
                    isFirst = false;
                } else {
                    selectBuilder.append(", ");
                }
                selectBuilder.append(cell.key);
                if (qryType == Def.QYR_TYPE_TANK) {
                    if (cell.key.contentEquals("Stock")) {
                        selectBuilder.append(", NULL as " + cell.key + "Diff");
                    }
                    if (cell.key.contentEquals("AccountStock")) {
                        selectBuilder.append(", NULL as " + cell.key + "Diff");
                    }
                }
            }
        }
        if (isFirst) {
            // no column chosen: the separator after the fixed columns goes
            selectBuilder.setLength(selectBuilder.length() - 2);
        }
        selectBuilder.append(" from ");
        selectBuilder.append(table);
        // The WHERE part covers every cell, hidden ones included. A user filter counts when
        // filterType is positive and its text is non-empty. An extra filter for the same key is
        // logged as a clash and then appended as well, joined by "and". Example: a user filter ">
        // 10" on RefuelingVal followed by an extra filter "= 2" on TankNum gives " where
        // RefuelingVal > 10 and TankNum = 2".
        isFirst = true;
        for (GridTableHeaderCell cell : cols) {
            String value = extraFilter.get(cell.key);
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
                if (value != null) {
                    Log.warning("Double filter for same field. table: " + table
                            + "; field: " + cell.key
                            + "; user filter: " + cell.filter
                            + "; extra filter: " + value);
                }
            }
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
        // Rows are sorted by the group column, then for tanks with accounts by account group, and
        // last by Date. adminRow only sees a group change from one row to the next, so this sort
        // keeps each group together. A driver query ends with " order by my_DriverName, Date".
        switch (qryType) {
            case Def.QYR_TYPE_DRIVER:
                selectBuilder.append(" order by my_DriverName");
                break;
            case Def.QYR_TYPE_VEHICLE:
                selectBuilder.append(" order by my_RegNumber");
                break;
            case Def.QYR_TYPE_PUMP:
                selectBuilder.append(" order by my_RefuelPumpNum");
                break;
            case Def.QYR_TYPE_TANK:
                selectBuilder.append(" order by my_TankNum");
                if (accUsage) {
                    selectBuilder.append(", my_AccountGroup");
                }
                break;
        }
        selectBuilder.append(", Date");
        select(selectBuilder.toString());
    }

    /**
     * Reporting period and full result width for the grid's heading lines. dbColounmCount counts
     * the my_* columns too.
     */
    class Limits {

        public Calendar startDate = Calendar.getInstance();
        public Calendar endDate = Calendar.getInstance();
        public int dbColounmCount = 0;

        /**
         * Uses the given calendars as they are, as taken from a date filter.
         */
        public Limits(Calendar from, Calendar to, int colCount) {
            startDate = from;
            endDate = to;
            dbColounmCount = colCount;
        }

        /**
         * Scans the date at dateIndex in every row for the earliest and latest. start begins in
         * year 2037 and end in year 1970, with other fields from the current time, so normal dates
         * replace both. It needs at least one row, since it reads dbResult[0]. The last check
         * moves start to end if start is still later.
         */
        public Limits(Object[][] dbResult, int dateIndex) {
            Calendar c = Calendar.getInstance();
            dbColounmCount = dbResult[0].length;
            startDate.set(Calendar.YEAR, 2037);
            endDate.set(Calendar.YEAR, 1970);
            GridTableHeaderCellDate gc = new GridTableHeaderCellDate(0, "");
            for (int i = 0; i < dbResult.length; i++) {
                c.setTime(((GridTableDate) gc.getObject(dbResult[i][dateIndex])).getDateObject());
                if (startDate.compareTo(c) > 0) {
                    startDate = (Calendar) c.clone();
                }
                if (endDate.compareTo(c) < 0) {
                    endDate = (Calendar) c.clone();
                }
            }
            if (startDate.compareTo(endDate) > 0) {
                startDate = (Calendar) endDate.clone();
            }
        }
    }

    /**
     * One grid row. gridLine holds the shown column values without the my_* prefix, and summary is
     * the text of the leading Summary column.
     */
    static class Line {

        Object[] gridLine = null;
        public String summary = ""; //NOI18N

        public Line(int coloumNum) {
            gridLine = new Object[coloumNum];
        }

        /**
         * Copies the values after the first columnOffset entries. For example, an 8-value driver
         * row with offset 3 gives a 5-value line holding the chosen columns.
         */
        public Line(Object[] dbDataLine, int columnOffset) {
            gridLine = new Object[dbDataLine.length - columnOffset];
            for (int j = 0; j < gridLine.length; j++) {
                gridLine[j] = dbDataLine[j + columnOffset];
            }
        }

        public void setObject(int index, Object o) {
            gridLine[index] = o;
        }
    }

    /**
     * Collects the output rows of one refresh. Its fields carry the running group sums, the
     * previous group keys and the previous row from one adminRow call to the next, so one instance
     * must see all rows of a result, in order and once each.
     */
    class GridData {

        List<Line> grid = new ArrayList<Line>();
        Limits l;
        int columnOffset;
        List<GridTableHeaderCell> head;
        float refuelingVal = 0;
        float totRefuelingVal = 0;
        /**
         * Minimums start at the largest value and maximums at 0, so the first reading of a group
         * sets both.
         */
        int startOdometer = Integer.MAX_VALUE, endOdometer = 0, kmOdo = 0, tot_kmOdo = 0;
        /**
         * Starts at Integer.MAX_VALUE, so the first pump row opens a group unless its pump number
         * equals that value.
         */
        int refPumpNum = Integer.MAX_VALUE;
        float startPumpRegister = Float.MAX_VALUE, endPumpRegister = 0, pumpRegister = 0, totPumpRegister = 0;
        /**
         * accGrpNum starts at Integer.MAX_VALUE. tnkNum starts at 0, so without account grouping a
         * first tank numbered 0 does not open a group on row 0.
         */
        int accGrpNum = Integer.MAX_VALUE, tnkNum = 0;
        float tnkExpendVal = 0, tnkModificVal = 0, totTnkExpendVal = 0, totTnkModificVal = 0, tnkStockDiff = 0;
        float accExpendVal = 0, accModificVal = 0, accStockDiff = 0,
                totAccExpendVal = 0, totAccModificVal = 0, totTnkStockDiff = 0, totAccStockDiff = 0,
                lastTnkStock = 0;
        /**
         * Date of the row whose Stock is held in lastTnkStock. It is set back to the epoch when a
         * new tank begins, so that tank's first dated row is taken.
         */
        Date lastDate = new Date();
        /**
         * Placeholder keys that differ from ordinary names, so row 0 of a driver or vehicle query
         * opens a group.
         */
        String regNumber = "__RegNumber__", driverName = "__DriverName__";
        /**
         * The raw row last given to adminRow. In short-list mode it is shown with its group's
         * totals once the next row opens a new group.
         */
        Object[] prevDbResult = null;
        DateFormat dF = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM);

        /**
         * Adds three heading rows before any data: the frame title, then the start and end dates
         * of l, each formatted as a short date with medium time.
         */
        public GridData(Limits l, int columnOffset, List<GridTableHeaderCell> head, Translator translator) {
            this.l = l;
            this.columnOffset = columnOffset;
            this.head = head;
            Line newRow = createRow();
            newRow.summary = getFrameName();
            addRow(newRow);
            newRow = createRow();
            newRow.summary = translator.translate("QR_StartDate") + ": " + dF.format(l.startDate.getTime());
            addRow(newRow);
            newRow = createRow();
            newRow.summary = translator.translate("QR_EndDate") + ": " + dF.format(l.endDate.getTime());
            addRow(newRow);
        }

        public Line createRow(Object[] dbDataLine) {
            return new Line(dbDataLine, columnOffset);
        }

        /**
         * Empty row as wide as a row built from data, used for totals, blank lines and filtered
         * rows.
         */
        public final Line createRow() {
            return new Line(l.dbColounmCount - columnOffset);
        }

        public final void addRow(Line line) {
            grid.add(line);
        }

        /**
         * Writes value into the column whose key equals name exactly, at its head position minus
         * one because head[0] is the Summary column that gridLine lacks. Example: head [Summary,
         * DriverName, RefuelingVal] puts RefuelingVal at gridLine[1]. Returns false when no such
         * column is in the result; callers then put the total into the summary text instead.
         */
        public final boolean setLineValue(Line line, String name, Object value) {
            for (GridTableHeaderCell h : head) {
                if (h.key.contentEquals(name)) {
                    line.setObject(head.indexOf(h) - 1, value);
                    return true;
                }
            }
            return false;
        }

        /**
         * Puts each line's summary in column 0 and its values after it. All lines hold
         * dbColounmCount - columnOffset values, so the first line's width fits every line. The
         * constructor always adds three rows, so a constructed GridData never returns null here.
         */
        public Object[][] getData() {
            if (grid.size() > 0) {
                Object[][] ret = new Object[grid.size()][grid.get(0).gridLine.length + 1];
                int i = 0;
                for (Line line : grid) {
                    ret[i][0] = line.summary;
                    System.
                            arraycopy(line.gridLine, 0, ret[i], 1, line.gridLine.length);
                    i++;
                }
                return ret;
            }
            return null;
        }

        /**
         * Accepts only Float and Double objects. null and any other type, such as an Integer or a
         * BigDecimal, count as 0.
         */
        float getFloat(Object o) {
            if (o == null) {
                return 0;
            }
            if (o instanceof Float) {
                return (Float) o;
            }
            if (o instanceof Double) {
                return ((Double) o).floatValue();
            }
            return 0;
        }

        /**
         * Handles one sorted row. When its group key differs from the previous row's, it first
         * closes the finished group: full list adds a total row, short list adds the previous raw
         * row with the totals written over it. It then moves the group sums into the grand totals
         * and resets them. Next it adds this row to the sums and, in full list, as a detail row.
         * On the last row it also closes the final group and adds a blank line and the grand
         * total.
         */
        private void adminRow(Object[] dbResult,
                boolean useShortList, int dbRoIdx, int dbRowCount) {
            int iTmp1 = 0, iTmp2 = 0, prvTnkNum = 0;
            float fTmp1 = 0, fTmp2 = 0;
            Date tmpDate = null;
            // Used only for totals written as summary text when the grid lacks the column. For
            // example, 12.5 prints as "12.50" and 0.5 as ".50".
            DecimalFormat df = new DecimalFormat("#.00");
            switch (qryType) {
                case Def.QYR_TYPE_DRIVER:
                    String sTmp = dbResult[myDrv_DrvNameIdx].toString();
                    // dbRoIdx != 0 skips the total of the placeholder group before row 0. That
                    // group's refuelingVal of 0 is still added to the total, with no effect.
                    if (!sTmp.contentEquals(driverName)) {
                        if (dbRoIdx != 0) {
                            if (!useShortList) {
                                Line newRow = createRow();
                                newRow.summary = translator.translate("QR_DriverTotal") + ": ";
                                if (!setLineValue(newRow, "RefuelingVal", refuelingVal)) {
                                    newRow.summary = newRow.summary + df.format(refuelingVal) + "l ";
                                }
                                addRow(newRow);
                            } else {
                                Line newRow = createRow(prevDbResult); //Show last line in group when short list
                                newRow.summary = ""; //NOI18N
                                if (!setLineValue(newRow, "RefuelingVal", refuelingVal)) {
                                    newRow.summary = translator.translate("QR_DriverTotal") + ": " + df.format(refuelingVal) + "l ";
                                }
                                addRow(newRow);
                            }
                        }
                        // Trace for rows A:10, A:5, B:7 in full list. Rows 0 and 1 add detail
                        // lines and reach refuelingVal 15. Row 2 adds a driver total of 15, moves
                        // 15 into totRefuelingVal and starts again at 7. Being the last row, it
                        // then adds its detail line, a driver total of 7, a blank line and a grand
                        // total of 22.
                        totRefuelingVal = totRefuelingVal + refuelingVal;
                        driverName = sTmp;
                        refuelingVal = 0;
                    }
                    fTmp1 = getFloat(dbResult[myDrv_RefValIdx]);
                    refuelingVal = refuelingVal + fTmp1;
                    prevDbResult = dbResult;
                    // Before the last row, only a detail line is added, and only in full list.
                    // break leaves the case early.
                    if (dbRoIdx < (dbRowCount - 1)) {
                        if (!useShortList) {
                            addRow(createRow(dbResult));
                        }
                        break;
                    } else {
                        // No later row closes the final group, so its sums are added to the totals
                        // here.
                        totRefuelingVal = totRefuelingVal + refuelingVal;
                        if (!useShortList) {
                            addRow(createRow(dbResult));
                            Line newRow = createRow();
                            newRow.summary = translator.translate("QR_DriverTotal") + ": ";
                            if (!setLineValue(newRow, "RefuelingVal", refuelingVal)) {
                                newRow.summary = newRow.summary + df.format(refuelingVal) + "l ";
                            }
                            addRow(newRow);
                        } else {
                            Line newRow = createRow(dbResult);
                            newRow.summary = ""; //NOI18N
                            if (!setLineValue(newRow, "RefuelingVal", refuelingVal)) {
                                newRow.summary = translator.translate("QR_DriverTotal") + ": " + df.format(refuelingVal) + "l ";
                            }
                            addRow(newRow);
                        }
                        // A blank row separates the group lines from the grand total.
                        Line newRow = createRow();
                        addRow(newRow);
                        newRow = createRow();
                        newRow.summary = translator.translate("QR_Total") + ": ";
                        if (!setLineValue(newRow, "RefuelingVal", totRefuelingVal)) {
                            newRow.summary = newRow.summary + df.format(totRefuelingVal) + "l ";
                        }
                        addRow(newRow);
                    }
                    break;
                case Def.QYR_TYPE_VEHICLE:
                    // Same flow as the driver case, grouped by registration number. Distance per
                    // vehicle is the spread of its odometer readings.
                    sTmp = dbResult[myVhc_RegNumIdx].toString();
                    if (!sTmp.contentEquals(regNumber)) {
                        if (dbRoIdx != 0) {
                            if (!useShortList) {
                                Line newRow = createRow();
                                newRow.summary = translator.translate("QR_VehicleTotal") + ": ";
                                if (!setLineValue(newRow, "RefuelingVal", refuelingVal)) {
                                    newRow.summary = newRow.summary + df.format(refuelingVal) + "l ";
                                }
                                if (!setLineValue(newRow, "Odometer", kmOdo)) {
                                    newRow.summary = newRow.summary + kmOdo + "km ";
                                }
                                addRow(newRow);
                            } else {
                                Line newRow = createRow(prevDbResult); //Show last line in group when short list
                                newRow.summary = ""; //NOI18N
                                if (!setLineValue(newRow, "RefuelingVal", refuelingVal)) {
                                    newRow.summary = translator.translate("QR_VehicleTotal") + ": " + df.format(refuelingVal) + "l ";
                                }
                                if (!setLineValue(newRow, "Odometer", kmOdo)) {
                                    newRow.summary = newRow.summary + kmOdo + "km ";
                                }
                                addRow(newRow);
                            }
                        }
                        totRefuelingVal = totRefuelingVal + refuelingVal;
                        tot_kmOdo = tot_kmOdo + kmOdo;
                        regNumber = sTmp;
                        refuelingVal = 0;
                        startOdometer = Integer.MAX_VALUE;
                        endOdometer = 0;
                    }
                    fTmp1 = getFloat(dbResult[myVhc_RefValIdx]);
                    refuelingVal = refuelingVal + fTmp1;
                    // Distance is the largest minus the smallest reading in the group, whatever
                    // the row order. Readings 1000, 1250 and 1400 give 400 km. The odometer value
                    // must be a Number, since it is cast rather than passed through getFloat.
                    iTmp2 = ((Number) dbResult[myVhc_OdoIdx]).intValue();
                    if (startOdometer > iTmp2) {
                        startOdometer = iTmp2;
                    }
                    if (endOdometer < iTmp2) {
                        endOdometer = iTmp2;
                    }
                    kmOdo = endOdometer - startOdometer;
                    prevDbResult = dbResult;
                    if (dbRoIdx < (dbRowCount - 1)) {
                        if (!useShortList) {
                            addRow(createRow(dbResult));
                        }
                        break;
                    } else {
                        totRefuelingVal = totRefuelingVal + refuelingVal;
                        tot_kmOdo = tot_kmOdo + kmOdo;
                        if (!useShortList) {
                            addRow(createRow(dbResult));
                            Line newRow = createRow();
                            newRow.summary = translator.translate("QR_VehicleTotal") + ": ";
                            if (!setLineValue(newRow, "RefuelingVal", refuelingVal)) {
                                newRow.summary = newRow.summary + df.format(refuelingVal) + "l ";
                            }
                            if (!setLineValue(newRow, "Odometer", kmOdo)) {
                                newRow.summary = newRow.summary + kmOdo + "km ";
                            }
                            addRow(newRow);
                        } else {
                            Line newRow = createRow(dbResult);
                            newRow.summary = ""; //NOI18N
                            if (!setLineValue(newRow, "RefuelingVal", refuelingVal)) {
                                newRow.summary = translator.translate("QR_VehicleTotal") + ": " + df.format(refuelingVal) + "l ";
                            }
                            if (!setLineValue(newRow, "Odometer", kmOdo)) {
                                newRow.summary = newRow.summary + kmOdo + "km ";
                            }
                            addRow(newRow);
                        }
                        Line newRow = createRow();
                        addRow(newRow);
                        newRow = createRow();
                        newRow.summary = translator.translate("QR_Total") + ": ";
                        if (!setLineValue(newRow, "RefuelingVal", totRefuelingVal)) {
                            newRow.summary = newRow.summary + df.format(totRefuelingVal) + "l ";
                        }
                        if (!setLineValue(newRow, "Odometer", tot_kmOdo)) {
                            newRow.summary = newRow.summary + tot_kmOdo + "km ";
                        }
                        addRow(newRow);
                    }
                    break;
                case Def.QYR_TYPE_PUMP:
                    // The account group is read only when accounts are in use. Otherwise accGrpNum
                    // stays at Integer.MAX_VALUE, so any nonzero currAccGrpNum filters every pump
                    // row.
                    if (accUsage) {
                        accGrpNum = (Integer) dbResult[myPmp_AccGroupIdx];
                    }
                    // The pump number must be an Integer object for this cast.
                    iTmp1 = (Integer) dbResult[myPmp_RefPmpNumIdx];
                    if (iTmp1 != refPumpNum) {
                        if (dbRoIdx != 0) {
                            if (!useShortList) {
                                Line newRow = createRow();
                                newRow.summary = translator.translate("QR_PumpTotal") + ": ";
                                if (!setLineValue(newRow, "RefuelingVal", refuelingVal)) {
                                    newRow.summary = newRow.summary + df.format(refuelingVal) + "l ";
                                }
                                if (!setLineValue(newRow, "RefuelPumpRegister", pumpRegister)) {
                                    newRow.summary = newRow.summary + df.format(pumpRegister) + "l ";
                                }
                                addRow(newRow);
                            } else {
                                Line newRow = createRow(prevDbResult); //Show last line in group when short list
                                newRow.summary = ""; //NOI18N
                                if (!setLineValue(newRow, "RefuelingVal", refuelingVal)) {
                                    newRow.summary = translator.translate("QR_PumpTotal") + ": " + df.format(refuelingVal) + "l ";
                                }
                                if (!setLineValue(newRow, "RefuelPumpRegister", pumpRegister)) {
                                    newRow.summary = newRow.summary + df.format(pumpRegister) + "l ";
                                }
                                addRow(newRow);
                            }
                        }
                        refPumpNum = iTmp1;
                        totRefuelingVal = totRefuelingVal + refuelingVal;
                        refuelingVal = 0;
                        totPumpRegister = totPumpRegister + pumpRegister;
                        pumpRegister = 0;
                        startPumpRegister = Float.MAX_VALUE;
                        endPumpRegister = 0;
                    }
                    fTmp1 = getFloat(dbResult[myPmp_RefValIdx]);
                    refuelingVal = refuelingVal + fTmp1;
                    // Dispensed volume per pump is the spread of its register readings. While only
                    // one distinct reading exists, the start is lowered by this row's refuelled
                    // amount. Example: register 500 with 20 litres gives start 480 and a volume of
                    // 20. A next row at 530 with 30 litres keeps start 480 and raises end to 530,
                    // giving 50.
                    fTmp2 = getFloat(dbResult[myPmp_RefPmpRegIdx]);
                    if (startPumpRegister > fTmp2) {
                        startPumpRegister = fTmp2;
                    }
                    if (endPumpRegister < fTmp2) {
                        endPumpRegister = fTmp2;
                    }
                    if (endPumpRegister == startPumpRegister) {
                        startPumpRegister = startPumpRegister - fTmp1;
                    }
                    pumpRegister = endPumpRegister - startPumpRegister;
                    prevDbResult = dbResult;
                    if (dbRoIdx < (dbRowCount - 1)) {
                        if (!useShortList) {
                            // A row from another account group than currAccGrpNum appears with
                            // only volume, register, pump name and pump number; the rest stays
                            // empty.
                            if (currAccGrpNum != 0 && (currAccGrpNum != accGrpNum)) {
                                Line newRow = createRow();
                                fTmp1 = getFloat(dbResult[myPmp_RefValIdx]);
                                setLineValue(newRow, "RefuelingVal", fTmp1);
                                fTmp1 = getFloat(dbResult[myPmp_RefPmpRegIdx]);
                                setLineValue(newRow, "RefuelPumpRegister", fTmp1);
                                sTmp = dbResult[myPmp_RefPmpNameIdx].toString();
                                setLineValue(newRow, "RefuelPumpName", sTmp);
                                setLineValue(newRow, "RefuelPumpNum", refPumpNum);
                                addRow(newRow);
                            } else {
                                addRow(createRow(dbResult));
                            }
                        }
                        break;
                    } else {
                        totRefuelingVal = totRefuelingVal + refuelingVal;
                        totPumpRegister = totPumpRegister + pumpRegister;
                        if (!useShortList) {
                            Line newRow;
                            if (currAccGrpNum != 0 && (currAccGrpNum != accGrpNum)) {
                                newRow = createRow();
                                // prevDbResult was set to this row just above, so these values are
                                // the current row's.
                                fTmp1 = getFloat(prevDbResult[myPmp_RefValIdx]);
                                setLineValue(newRow, "RefuelingVal", fTmp1);
                                fTmp1 = getFloat(prevDbResult[myPmp_RefPmpRegIdx]);
                                setLineValue(newRow, "RefuelPumpRegister", fTmp1);
                                sTmp = prevDbResult[myPmp_RefPmpNameIdx].toString();
                                setLineValue(newRow, "RefuelPumpName", sTmp);
                                setLineValue(newRow, "RefuelPumpNum", refPumpNum);
                            } else {
                                newRow = createRow(prevDbResult);
                            }
                            addRow(newRow);
                            newRow = createRow();
                            newRow.summary = translator.translate("QR_PumpTotal") + ": ";
                            if (!setLineValue(newRow, "RefuelingVal", refuelingVal)) {
                                newRow.summary = newRow.summary + df.format(refuelingVal) + "l ";
                            }
                            if (!setLineValue(newRow, "RefuelPumpRegister", pumpRegister)) {
                                newRow.summary = newRow.summary + df.format(pumpRegister) + "l ";
                            }
                            addRow(newRow);
                        } else {
                            Line newRow;
                            if (currAccGrpNum != 0 && (currAccGrpNum != accGrpNum)) {
                                newRow = createRow();
                                fTmp1 = getFloat(dbResult[myPmp_RefValIdx]);
                                setLineValue(newRow, "RefuelingVal", fTmp1);
                                fTmp1 = getFloat(dbResult[myPmp_RefPmpRegIdx]);
                                setLineValue(newRow, "RefuelPumpRegister", fTmp1);
                                sTmp = dbResult[myPmp_RefPmpNameIdx].toString();
                                setLineValue(newRow, "RefuelPumpName", sTmp);
                                setLineValue(newRow, "RefuelPumpNum", refPumpNum);
                            } else {
                                newRow = createRow(dbResult);
                            }
                            newRow.summary = ""; //NOI18N
                            if (!setLineValue(newRow, "RefuelingVal", refuelingVal)) {
                                newRow.summary = translator.translate("QR_PumpTotal") + ": " + df.format(refuelingVal) + "l ";
                            }
                            if (!setLineValue(newRow, "RefuelPumpRegister", pumpRegister)) {
                                newRow.summary = newRow.summary + df.format(pumpRegister) + "l ";
                            }
                            addRow(newRow);
                        }
                        // A blank line, then the grand total of volume and register.
                        Line newRow = createRow();
                        addRow(newRow);
                        newRow = createRow();
                        newRow.summary = translator.translate("QR_Total") + ": ";
                        if (!setLineValue(newRow, "RefuelingVal", totRefuelingVal)) {
                            newRow.summary = newRow.summary + df.format(totRefuelingVal) + "l ";
                        }
                        if (!setLineValue(newRow, "RefuelPumpRegister", totPumpRegister)) {
                            newRow.summary = newRow.summary + df.format(totPumpRegister) + "l ";
                        }
                        addRow(newRow);
                    }
                    break;
                case Def.QYR_TYPE_TANK:
                    // A tank row opens a new group when its tank number changes or, with
                    // AccountGroup selected, when its account group changes. With accounts, a
                    // group is one (tank, account group) pair, matching the sort order.
                    boolean newGroup = false;
                    if (myTnk_AccGroupIdx > 0) {
                        iTmp2 = (Integer) dbResult[myTnk_AccGroupIdx];
                        if (iTmp2 != accGrpNum) {
                            newGroup = true;
                        }
                    }
                    iTmp1 = (Integer) dbResult[myTnk_TankNumIdx];
                    if (iTmp1 != tnkNum) {
                        newGroup = true;
                    }
                    if (newGroup) {
                        if (dbRoIdx != 0) {
                            if (!useShortList) {
                                Line newRow = createRow();
                                // Full list adds one line for the finished group: the
                                // account-group sums when accounts are selected, otherwise the
                                // tank sums. When the tank itself changed, a tank line with
                                // StockDiff follows the account line.
                                if (myTnk_AccGroupIdx > 0) {
                                    newRow.summary = translator.translate("QR_AccountStockSumm") + ": ";
                                    setLineValue(newRow, "Expenditure", accExpendVal);
                                    setLineValue(newRow, "Modification", accModificVal);
                                    setLineValue(newRow, "AccountStockDiff", accStockDiff);
                                } else {
                                    newRow.summary = translator.translate("QR_TankStockSumm") + ": ";
                                    setLineValue(newRow, "Expenditure", tnkExpendVal);
                                    setLineValue(newRow, "Modification", tnkModificVal);
                                }
                                addRow(newRow);
                                if (iTmp1 != tnkNum && (myTnk_AccGroupIdx > 0)) {
                                    newRow = createRow();
                                    newRow.summary = translator.translate("QR_TankStockSumm") + ": ";
                                    setLineValue(newRow, "Expenditure", tnkExpendVal);
                                    setLineValue(newRow, "Modification", tnkModificVal);
                                    setLineValue(newRow, "StockDiff", tnkStockDiff);
                                    addRow(newRow);
                                }
                            } else {
                                Line newRow;
                                // In short list, when the previous row belongs to an account group
                                // other than currAccGrpNum, only its Stock, TankName and TankNum
                                // are shown, plus the sums written below.
                                if (currAccGrpNum != 0 && (currAccGrpNum != accGrpNum)) {
                                    newRow = createRow();
                                    fTmp1 = getFloat(prevDbResult[myTnk_StockIdx]);
                                    setLineValue(newRow, "Stock", fTmp1);
                                    sTmp = prevDbResult[myTnk_TankNameIdx].toString();
                                    setLineValue(newRow, "TankName", sTmp);
                                    setLineValue(newRow, "TankNum", (Integer) prevDbResult[myTnk_TankNumIdx]);
                                } else {
                                    newRow = createRow(prevDbResult); //Show last line in group when short list
                                }
                                newRow.summary = ""; //NOI18N
                                if (myTnk_AccGroupIdx > 0) {
                                    setLineValue(newRow, "Expenditure", accExpendVal);
                                    setLineValue(newRow, "Modification", accModificVal);
                                    setLineValue(newRow, "AccountStockDiff", accStockDiff);
                                } else {
                                    setLineValue(newRow, "Expenditure", tnkExpendVal);
                                    setLineValue(newRow, "Modification", tnkModificVal);
                                }
                                addRow(newRow);
                                if (iTmp1 != tnkNum && (myTnk_AccGroupIdx > 0)) {
                                    newRow = createRow();
                                    newRow.summary = translator.translate("QR_TankStockSumm") + ": ";
                                    setLineValue(newRow, "Expenditure", tnkExpendVal);
                                    setLineValue(newRow, "Modification", tnkModificVal);
                                    setLineValue(newRow, "StockDiff", tnkStockDiff);
                                    addRow(newRow);
                                }
                            }
                        }
                        // prvTnkNum is local to this call, so it holds the previous tank only on
                        // rows that open a group; on other rows it stays 0.
                        prvTnkNum = tnkNum;
                        tnkNum = iTmp1;
                        accGrpNum = iTmp2;
                        // Tank sums and the latest-stock tracking restart only when the tank
                        // number changes, while account sums restart on every new group. Tank sums
                        // therefore span all account groups of one tank.
                        if (prvTnkNum != tnkNum) {
                            totTnkExpendVal = totTnkExpendVal + tnkExpendVal;
                            tnkExpendVal = 0;
                            totTnkModificVal = totTnkModificVal + tnkModificVal;
                            tnkModificVal = 0;
                            lastDate = new Date();
                            lastDate.setTime(0);
                            lastTnkStock = 0;
                        }
                        totAccExpendVal = totAccExpendVal + accExpendVal;
                        accExpendVal = 0;
                        totAccModificVal = totAccModificVal + accModificVal;
                        accModificVal = 0;
                    }
                    fTmp1 = getFloat(dbResult[myTnk_ExpendIdx]);
                    if (myTnk_AccGroupIdx > 0) {
                        accExpendVal = accExpendVal + fTmp1;
                    }
                    tnkExpendVal = tnkExpendVal + fTmp1;
                    fTmp2 = getFloat(dbResult[myTnk_ModificIdx]);
                    if (myTnk_AccGroupIdx > 0) {
                        accModificVal = accModificVal + fTmp2;
                    }
                    tnkModificVal = tnkModificVal + fTmp2;
                    if ((myTnk_AccGroupIdx > 0)) {
                        // The account difference uses the current row's AccountStock. For example,
                        // modifications 100, expenditure 30 and account stock 60 give 100 - (60 +
                        // 30) = 10.
                        fTmp1 = getFloat(dbResult[myTnk_AccStockIdx]);
                        accStockDiff = accModificVal - (fTmp1 + accExpendVal);
                    }
                    // lastTnkStock follows the row with the latest Date in this tank, not the last
                    // row handled, because rows are sorted by account group before Date. Only a
                    // strictly later date replaces it, so among equal dates the first wins.
                    // StockDiff then compares the total modification with that stock plus the
                    // total expenditure.
                    tmpDate = GridTableDate.getDate(dbResult[myDateIdx]);
                    if (tmpDate.after(lastDate)) {
                        lastDate = tmpDate;
                        lastTnkStock = getFloat(dbResult[myTnk_StockIdx]);
                    }
                    tnkStockDiff = tnkModificVal - (lastTnkStock + tnkExpendVal);
                    prevDbResult = dbResult;
                    if (dbRoIdx < (dbRowCount - 1)) {
                        if (!useShortList) {
                            if (currAccGrpNum != 0 && (currAccGrpNum != accGrpNum)) {
                                Line newRow = createRow();
                                fTmp1 = getFloat(dbResult[myTnk_ExpendIdx]);
                                setLineValue(newRow, "Expenditure", fTmp1);
                                fTmp1 = getFloat(dbResult[myTnk_ModificIdx]);
                                setLineValue(newRow, "Modification", fTmp1);
                                fTmp1 = getFloat(dbResult[myTnk_StockIdx]);
                                setLineValue(newRow, "Stock", fTmp1);
                                sTmp = dbResult[myTnk_TankNameIdx].toString();
                                setLineValue(newRow, "TankName", sTmp);
                                setLineValue(newRow, "TankNum", tnkNum);
                                addRow(newRow);
                            } else {
                                addRow(createRow(dbResult));
                            }
                        }
                        break;
                    } else {
                        // The final group has no following row to close it, so its sums join the
                        // totals here.
                        totTnkExpendVal = totTnkExpendVal + tnkExpendVal;
                        totTnkModificVal = totTnkModificVal + tnkModificVal;
                        totAccExpendVal = totAccExpendVal + accExpendVal;
                        totAccModificVal = totAccModificVal + accModificVal;
                        if (!useShortList) {
                            Line newRow;
                            if (currAccGrpNum != 0 && (currAccGrpNum != accGrpNum)) {
                                newRow = createRow();
                                fTmp1 = getFloat(dbResult[myTnk_ExpendIdx]);
                                setLineValue(newRow, "Expenditure", fTmp1);
                                fTmp1 = getFloat(dbResult[myTnk_ModificIdx]);
                                setLineValue(newRow, "Modification", fTmp1);
                                fTmp1 = getFloat(dbResult[myTnk_StockIdx]);
                                setLineValue(newRow, "Stock", fTmp1);
                                sTmp = dbResult[myTnk_TankNameIdx].toString();
                                setLineValue(newRow, "TankName", sTmp);
                                setLineValue(newRow, "TankNum", tnkNum);
                            } else {
                                newRow = createRow(dbResult);
                            }
                            addRow(newRow);
                            newRow = createRow();
                            if (myTnk_AccGroupIdx > 0) {
                                newRow.summary = translator.translate("QR_AccountStockSumm") + ": ";
                                setLineValue(newRow, "Expenditure", accExpendVal);
                                setLineValue(newRow, "Modification", accModificVal);
                                setLineValue(newRow, "AccountStockDiff", accStockDiff);
                            } else {
                                newRow.summary = translator.translate("QR_TankStockSumm") + ": ";
                                setLineValue(newRow, "Expenditure", tnkExpendVal);
                                setLineValue(newRow, "Modification", tnkModificVal);
                                setLineValue(newRow, "StockDiff", tnkStockDiff);
                            }
                            addRow(newRow);
                            if ((myTnk_AccGroupIdx > 0)) {
                                newRow = createRow();
                                newRow.summary = translator.translate("QR_TankStockSumm") + ": ";
                                setLineValue(newRow, "Expenditure", tnkExpendVal);
                                setLineValue(newRow, "Modification", tnkModificVal);
                                setLineValue(newRow, "StockDiff", tnkStockDiff);
                                addRow(newRow);
                            }
                        } else {
                            Line newRow;
                            if (currAccGrpNum != 0 && (currAccGrpNum != accGrpNum)) {
                                newRow = createRow();
                                fTmp1 = getFloat(dbResult[myTnk_StockIdx]);
                                setLineValue(newRow, "Stock", fTmp1);
                                sTmp = dbResult[myTnk_TankNameIdx].toString();
                                setLineValue(newRow, "TankName", sTmp);
                                setLineValue(newRow, "TankNum", tnkNum);
                            } else {
                                newRow = createRow(dbResult);
                            }
                            newRow.summary = ""; //NOI18N
                            if (myTnk_AccGroupIdx > 0) {
                                setLineValue(newRow, "Expenditure", accExpendVal);
                                setLineValue(newRow, "Modification", accModificVal);
                                setLineValue(newRow, "AccountStockDiff", accStockDiff);
                            } else {
                                setLineValue(newRow, "Expenditure", tnkExpendVal);
                                setLineValue(newRow, "Modification", tnkModificVal);
                                setLineValue(newRow, "StockDiff", tnkStockDiff);
                            }
                            addRow(newRow);
                            // Adds the tank line when this last row's tank differs from prvTnkNum,
                            // which is 0 unless this row opened a group.
                            if (prvTnkNum != tnkNum && (myTnk_AccGroupIdx > 0)) {
                                newRow = createRow();
                                newRow.summary = translator.translate("QR_TankStockSumm") + ": ";
                                setLineValue(newRow, "Expenditure", tnkExpendVal);
                                setLineValue(newRow, "Modification", tnkModificVal);
                                setLineValue(newRow, "StockDiff", tnkStockDiff);
                                addRow(newRow);
                            }
                        }
                        // After a blank line come the account totals or the tank totals; with
                        // accounts both lines follow. They show expenditure and modification only,
                        // without stock differences.
                        Line newRow = createRow();
                        addRow(newRow);
                        newRow = createRow();
                        if (myTnk_AccGroupIdx > 0) {
                            newRow.summary = translator.translate("QR_AccountStockTotal") + ": ";
                            setLineValue(newRow, "Expenditure", totAccExpendVal);
                            setLineValue(newRow, "Modification", totAccModificVal);
                        } else {
                            newRow.summary = translator.translate("QR_TankStockTotal") + ": ";
                            setLineValue(newRow, "Expenditure", totTnkExpendVal);
                            setLineValue(newRow, "Modification", totTnkModificVal);
                        }
                        addRow(newRow);
                        if (myTnk_AccGroupIdx > 0) {
                            newRow = createRow();
                            newRow.summary = translator.translate("QR_TankStockTotal") + ": ";
                            setLineValue(newRow, "Expenditure", totTnkExpendVal);
                            setLineValue(newRow, "Modification", totTnkModificVal);
                            addRow(newRow);
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Looks a cell up by key, ignoring case. Returns null when cols is null or nothing matches.
     */
    private static GridTableHeaderCell findColByName(GridTableHeaderCell[] cols, String name) {
        if (cols != null) {
            for (GridTableHeaderCell col : cols) {
                if (col.key.equalsIgnoreCase(name)) {
                    return col;
                }
            }
        }
        return null;
    }

    /**
     * Runs the report query and builds the grid in the result listener. head starts with a bold
     * Summary text column. It then gets one cell per result column after the my_* prefix, reusing
     * the chooser's cell of that name so its settings and filter carry over. Columns the chooser
     * lacks get a new cell, as the NULL Diff columns do.
     */
    private void select(String command) {
        System.out.println(command);
        con.putCommand(command, new DbCommandListener() {
            @Override
            public void onTimeout(String command, Object arg, Exception ex) {
            }

            @Override
            public void onResult(String command, ResultSet rs, Object arg) {
                try {
                    List<GridTableHeaderCell> head = new ArrayList<GridTableHeaderCell>();
                    GridTableHeaderCellText gridTableHeaderCellText = new GridTableHeaderCellText(2, translator.translate("QR_Summary"));
                    gridTableHeaderCellText.setHidden(false).setBold(true);
                    head.add(gridTableHeaderCellText);
                    ResultSetMetaData metaData = rs.getMetaData();
                    int columnCount = metaData.getColumnCount();
                    // JDBC columns count from 1, so the first column after the prefix is
                    // columnOffset + 1; with offset 3 it is column 4.
                    for (int column = 0; column < columnCount - columnOffset; column++) {
                        String name = metaData.getColumnName(column + columnOffset + 1);
                        String type = metaData.getColumnTypeName(column + columnOffset + 1);
                        GridTableHeaderCell cel = findColByName(cols, name);
                        if (cel == null) {
                            cel = getColoumnType(name, type);
                        }
                        head.add(cel);
                    }
                    Object[][] dbResult = DbConnection.getData(rs);
                    if (dbResult.length > 0) {
                        // The heading period comes from the Date column's filter when it uses the
                        // editor filter type, taking that filter's from and to dates. Otherwise
                        // the period is scanned from the rows through myDateIdx. The cast needs
                        // the Date cell to be a date cell.
                        GridTableHeaderCellDate date = (GridTableHeaderCellDate) findColByName(cols, "Date");
                        Limits l = null;
                        if (date != null) {
                            if (date.filterType == GridFilterEditor.filtTypEditor) {
                                GridFilterPanelDate datePanel = new GridFilterPanelDate();
                                datePanel.setFilter(date.filter);
                                l = new Limits(datePanel.getFromDate(), datePanel.getToDate(), dbResult[0].length);
                            } else {
                                l = new Limits(dbResult, myDateIdx);
                            }
                        } else {
                            l = new Limits(dbResult, myDateIdx);
                        }
                        GridData gridData = new GridData(l, columnOffset, head, translator);
                        // Rows must go to adminRow in result order, with their index and the total
                        // count. Groups close on a key change, and the grand total is written on
                        // the last index.
                        for (int dbRowIdx = 0; dbRowIdx < dbResult.length; dbRowIdx++) {
                            gridData.adminRow(dbResult[dbRowIdx], isShortListSelected(), dbRowIdx, dbResult.length);
                        }
                        rs.close();
                        // invokeLater runs the table update on the Swing event thread. An empty
                        // result still updates the header, with no data.
                        EventQueue.invokeLater(new RunnableImpl(head, gridData.getData(), null));
                    } else {
                        EventQueue.invokeLater(new RunnableImpl(head, null, null));
                    }
                } catch (SQLException ex) {
                    Logger.getLogger(GridPanel.class.getName()).log(Level.SEVERE, null, ex);
                }
            }

            // Carries header, data and where list to the event thread. select passes null for
            // wheres.
            class RunnableImpl implements Runnable {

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
        }, con.getSqlTimeOut());
    }
    /**
     * Set in the constructor. Its state is read once per row while a result is processed.
     */
    private final JRadioButton shortList;

    final boolean isShortListSelected() {
        return shortList.isSelected();
    }

    /**
     * value is raw SQL placed after the key with one space, so ("TankNum", "= 2") yields TankNum =
     * 2. A later call with the same key replaces the earlier value. The filter applies from the
     * next updateData.
     */
    public void addExtraFilter(String key, String value) {
        extraFilter.put(key, value);
    }

    /**
     * Syncs cols with the chooser, then stores each column's own settings under its key. Columns
     * present in the grid table also get their current width. The column order is stored last. The
     * panel's own settings object is returned, so later changes made by the panel show in it.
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
            if (headers.indexOf(head) >= 0) {
                colSet.put("width", gridTable.getColumnModel().getColumn(headers.indexOf(head)).getWidth());
            }
            settings.put(head.key, colSet);
        }
        settings.put("cols_order", cols_order);
        return settings;
    }

    public GridTableHeaderCell[] getCols() {
        return cols;
    }

    /**
     * Stored per table under the key <table>ExelExportFileName, which getFileName reads back.
     */
    @Override
    public void setFileName(String fileName) {
        settings.put(table + "ExelExportFileName", fileName);
    }

    /**
     * Defaults to <canonical ./Data>/<tab name>.xls. If resolving the path fails, the error is
     * logged and "." is used as the folder.
     */
    @Override
    public String getFileName() {
        String myPath = ".";
        try {
            myPath = new File("./Data/").getCanonicalPath();
        } catch (IOException ex) {
            Logger.getLogger(GridPanel.class.getName()).log(Level.SEVERE, null, ex);
        }
        return Settings.getString(settings, table + "ExelExportFileName", myPath + File.separator + getExcelTabName() + ".xls");
    }

    @Override
    public void writeDirty() {
    }

    /**
     * Picks the header cell kind for a column: from its FieldTypes dataType when known, otherwise
     * from the SQL type name through getColType. Codes 0 to 5 mean plain, float, date, enum, bit
     * and text, as the switch below shows. Saved column settings are loaded into the cell, and the
     * title is translated, with the unit in brackets when one is set.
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
            // dataType 1 to 8 map to plain, 9 to bit, 10 to float, 11 and 12 to date, 13 to text
            // and 14 to enum; unknown codes are plain.
            switch (fieldType.dataType) {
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
        // The computed difference columns are always visible floats, using the field's precision
        // or 2 decimals. They skip cell.load, so saved column settings are not applied to them.
        if (name.equalsIgnoreCase("StockDiff")) {
            cell = new GridTableHeaderCellFloat(4, name).setFloatSize(fieldType == null ? 2 : fieldType.float_prec).setHidden(false);
        } else {
            if (name.equalsIgnoreCase("AccountStockDiff")) {
                cell = new GridTableHeaderCellFloat(4, name).setFloatSize(fieldType == null ? 2 : fieldType.float_prec).setHidden(false);
            } else {
                switch (colType) {
                    case 0:
                        cell = new GridTableHeaderCell(0, 4, name);
                        break;
                    case 1:
                        // Floats use 3 decimals when the field has no FieldTypes entry.
                        cell = new GridTableHeaderCellFloat(4, name).setFloatSize(fieldType == null ? 3 : fieldType.float_prec);
                        break;
                    case 2:
                        cell = new GridTableHeaderCellDate(0, name);
                        break;
                    case 3:
                        // For enums, float_prec gives the number of values, 2 without an entry.
                        // Each label is the translation of <table>_<name>_<index>, with indexes 0
                        // and 1 for two values.
                        int enumCnt = fieldType == null ? 2 : fieldType.float_prec;
                        String[] list = new String[enumCnt];
                        for (int i = 0; i < enumCnt; i++) {
                            list[i] = translator.translate(table + "_" + name + "_" + i);
                        }
                        cell = new GridTableHeaderCellEnum(2, name).setEnumVals(list);
                        break;
                    case 4:
                        cell = new GridTableHeaderCellBit(0, name);
                        break;
                    case 5:
                        cell = new GridTableHeaderCellText(2, name);
                        break;
                }
                // colType is always one of 0 to 5, from the mapping above or from getColType, so a
                // cell exists here.
                cell.load(colSet);
            }

        }
        // A unit l on RefuelingVal gives the title key "RefuelingVal [l]" before translation.
        String title = name;
        if (fieldType != null && fieldType.unit != null && fieldType.unit.length() > 0) {
            title = title + " [" + fieldType.unit + "]";
        }
        cell.setTitle(translator.translate(title));
        return cell;
    }

    /**
     * Float type names are checked before the Date name, so a float column named Date becomes a
     * float. Type names starting with varchar or nvarchar become text. Anything else is printed
     * and treated as plain.
     */
    public int getColType(String name, String type) {
        type = type.toLowerCase();
        if (type.equalsIgnoreCase("real") || type.equalsIgnoreCase("double") || type.equalsIgnoreCase("float")) {
            return 1;
        }
        if (name.equalsIgnoreCase("Date")) {
            return 2;
        }
        if (type.startsWith("varchar") || type.startsWith("nvarchar")) {
            return 5;
        }
        System.out.println(name + ": " + type);
        return 0;
    }
}
