/*
 * Describes a float column (type 1). Float or Double values are wrapped with the column's decimal
 * count, and both display and spreadsheet export round to that many places.
 */
package DataGrid;

import javax.swing.table.TableCellEditor;

import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

public class GridTableHeaderCellFloat extends GridTableHeaderCell {
    public int floatFormatSize = 3;

    public GridTableHeaderCellFloat(int gravity, String title) {
        super( 1, gravity, title);
    }

    public GridTableHeaderCellFloat setFloatSize(int charsAfterComa) {
        floatFormatSize = charsAfterComa;
        return this;
    }

    TableCellEditor getEditor() {
        return new GridTableFloatCellEditor();
    }

    @Override
    Object getObject(Object o) {
        if (o == null) {
            return null;
        } else {
            if (o instanceof Float)
                return new GridTableFloat((Float) o, floatFormatSize);

            // Any value that is not a Float is treated as a Double and narrowed to float.
            return new GridTableFloat(((Double) o).floatValue(), floatFormatSize);
        }
    }

    @Override
    Object getDefaultValue(){
        return new Float(0);
    };

    @Override
    void setupStyle(HSSFWorkbook workbook,HSSFCellStyle cellStyle){
        // Builds the same shape as GridTableFloat's display pattern: 3 places gives "0.000", and 0
        // places gives "0".
        String format="0";
        if(floatFormatSize>0){
            format=format.concat(".");
            for(int i=0;i<floatFormatSize;i++)
                format=format.concat("0");
        }
        cellStyle.setDataFormat(workbook.getCreationHelper().createDataFormat().getFormat(format));
    };
}
