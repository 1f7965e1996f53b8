/*
 * Describes a date column (type 2). Raw values are wrapped into GridTableDate for display, editing
 * and sorting. Spreadsheet export uses the same short-date, medium-time pattern that the wrapper
 * shows.
 */
package DataGrid;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.swing.table.TableCellEditor;

import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

public class GridTableHeaderCellDate extends GridTableHeaderCell {
    public Locale dateLocale;

    public GridTableHeaderCellDate(int gravity, String title) {
        super(2, gravity, title);
    }

    public GridTableHeaderCellDate setLocale(Locale locale) {
        dateLocale = locale;
        return this;
    }

    TableCellEditor getEditor() {
        return new GridTableDateCellEditor();
    }

    @Override
    public Object getObject(Object o) {
        if (o == null) {
            return null;
        } else {
            // Values of types that create does not handle come back as null, like an empty cell.
            return GridTableDate.create(o);
        }
    }

    Object getDefaultValue(){
        return new Date();
    };

    @Override
    void setupStyle(HSSFWorkbook workbook,HSSFCellStyle cellStyle) {
        DateFormat formatter= DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM);
        // Takes the pattern of the default-locale formatter that GridTableDate.toString uses, so
        // exported cells read like the grid.
        String pattern = ((SimpleDateFormat)formatter).toPattern();
        cellStyle.setDataFormat(workbook.createDataFormat().getFormat(pattern));
        cellStyle.setAlignment(HSSFCellStyle.ALIGN_CENTER);
    }

    public GridFilterPanel getFilterEditor(){
        return new GridFilterPanelDate();
    }

}
