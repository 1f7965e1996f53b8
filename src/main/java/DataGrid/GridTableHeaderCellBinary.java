/*
 * Describes a column of raw byte values. It uses type 5 like text, is filtered as text and is
 * exported with the spreadsheet "text" format.
 */
package DataGrid;

import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

public class GridTableHeaderCellBinary extends GridTableHeaderCell{
    int size;
    public GridTableHeaderCellBinary(int gravity, String title, int size) {
        super(5, gravity, title);
        this.size=size;
    }

    @Override
    public GridFilterPanel getFilterEditor() {
        return new GridFilterPanelText(filter);
    }

    /**
     * A zero-filled array of the configured size, so the model reports byte[] as the column class.
     */
    Object getDefaultValue(){
        return new byte[size];
    };

    @Override
    void setupStyle(HSSFWorkbook workbook,HSSFCellStyle cellStyle){
        cellStyle.setDataFormat(workbook.getCreationHelper().createDataFormat().getFormat("text"));
    };

    @Override
    Object getObject(Object o){
        return o;
    };
}
