/*
 * Describes a text column (type 5). It is filtered through a text panel, reported as String by the
 * model through its empty default value, and exported with the spreadsheet "text" format.
 */
package DataGrid;

import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

public class GridTableHeaderCellText extends GridTableHeaderCell {
    public GridTableHeaderCellText(int gravity, String title) {
        super(5, gravity, title);
    }

    @Override
    public GridFilterPanel getFilterEditor() {
        return new GridFilterPanelText(filter);
    }
    Object getDefaultValue(){
        return new String();
    };
    @Override
    void setupStyle(HSSFWorkbook workbook,HSSFCellStyle cellStyle){
        cellStyle.setDataFormat(workbook.getCreationHelper().createDataFormat().getFormat("text"));
    };
}
