/*
 * Describes one grid column: its title, alignment, width, visibility, filter settings, editability
 * and a type code. The base class passes raw cell values through unchanged and returns no editor.
 * Typed subclasses override the value wrapping, editor, renderer, filter panel, default value and
 * spreadsheet cell format. load and save keep the display settings in a JSON object under matching
 * keys.
 */
package DataGrid;

import Utils.Settings;

import java.awt.Font;

import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.json.simple.JSONObject;

public class GridTableHeaderCell{

    public String title = "", key;
    public float textSize = 22;
    public boolean bold = true;
    public boolean hidden = true;
    public int filterType = GridFilterEditor.filtTypNone;
    public String filter=null;
    public int gravity = -1, width = -1;
    /**
     * Type code given by subclasses: 1 float, 2 date, 3 enum, 4 bit, and 5 for both text and
     * binary.
     */
    private int type = 0;

    boolean editable=true;

    public GridTableHeaderCell(int type, int gravity, String key) {
        setGravity(gravity);
        this.key = key;
        this.type = type;
        setTitle(key);
    }

    public GridTableHeaderCell setHidden(boolean hidden) {
        this.hidden = hidden;return this;
    }

    public GridTableHeaderCell setWidth(int width) {
        this.width = width;return this;
    }

    public void setBold(boolean bold) {
        this.bold = bold;
    }

    public GridTableHeaderCell setTitle(String title) {
        this.title = title;
        return this;
    }

    public GridTableHeaderCell setTextSize(float size){
        textSize = size;
        return this;
    }

    public GridFilterPanel getFilterEditor(){
        return new GridFilterPanelNum(filter);
    }

    public void setGravity(int gravity) {
        this.gravity = gravity;
    }

    TableCellEditor getEditor(){
        return null;
    }

    TableCellRenderer getRenderer(){
        DefaultTableCellRenderer columnRenderer = new DefaultTableCellRenderer();
        if(bold==true){
            Font font=columnRenderer.getFont();
            columnRenderer.setFont(font);
        }
        // gravity goes straight to setHorizontalAlignment, so it must hold a Swing alignment
        // constant.
        columnRenderer.setHorizontalAlignment(gravity);
        return columnRenderer;
    }

    Object getObject(Object o) {
        return o;
    }

    public void load(JSONObject colSet) {
        // Keys missing from the JSON fall back to these defaults, which differ from the field
        // initialisers: text size is 12 after a load but 22 before any load.
        setBold(Settings.getBool(colSet, "bold", false));
        setHidden(Settings.getBool(colSet, "hidden", true));
        setTextSize(Settings.getInteger(colSet, "textsize", 12));
        setWidth(Settings.getInteger(colSet, "width", -1));
        filterType = Settings.getInteger(colSet, "filter_type", 0);
        filter = Settings.getString(colSet, "filter", "");
        editable = Settings.getBool(colSet, "editable", true);
    }

    public void save(JSONObject colSet) {
        colSet.put("type", 0);
        colSet.put("bold", bold);
        colSet.put("hidden", hidden);
        // Text size is stored as a whole number, so 12.5 is saved as 12.
        colSet.put("textsize", (int) textSize);
        colSet.put("width", width);
        colSet.put("filter_type", filterType);
        colSet.put("filter", filter);
        colSet.put("editable", editable);
        colSet.put("type", type);
    }
    void setupStyle(HSSFWorkbook workbook,HSSFCellStyle cellStyle) {
        cellStyle.setDataFormat(workbook.getCreationHelper().createDataFormat().getFormat("General"));
    }
    int getType() {
        return type;
    }
    Object getRealObject(Object o) {
        return o;
    }

    /**
     * When the model has rows, it uses this value's class as the column class, so base columns
     * report Integer.
     */
    Object getDefaultValue(){
        return (Integer)0;
    }
}
