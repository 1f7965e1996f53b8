/*
 * Wraps a float cell value with its count of decimal places, so a grid can show it rounded, take
 * edited text back and sort it against other wrappers and Float or Double values.
 */
package DataGrid;

import java.text.DecimalFormat;
import java.text.ParseException;

public class GridTableFloat implements Comparable<Object> {

    private Float mFloat;
    private int floatFormatSize = 1;

    public GridTableFloat(Float mFloat, int floatFormatSize) {
        this.mFloat = mFloat;
        this.floatFormatSize = floatFormatSize;
    }

    public Float getFloatObject(){
        return mFloat;
    }

    public String toString(){
        // The pattern grows one zero per decimal place: size 2 gives "#0.00", so 3.14159 shows as
        // 3.14, and size 0 gives a whole number.
        StringBuilder sb=new StringBuilder("#0");
        if(floatFormatSize>0){
            sb.append(".");
            for(int i=0;i<floatFormatSize;i++)
                sb.append("0");
        }

        DecimalFormat df=new DecimalFormat(sb.toString());
        return df.format(mFloat);
    }

    public void setFloatByModifiedString(String d) throws ParseException {
        Float f=null;
        try {
            //format to avoid dependence of locale
            f=Float.parseFloat(d.replace(",", "."));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Text that fails to parse, such as "abc", leaves the old value in place.
        if(f!=null)
            mFloat=f;
    }

    @Override
    public int compareTo(Object o) {
        if (o instanceof GridTableFloat){
            return mFloat.compareTo(((GridTableFloat) o).getFloatObject());
        }else if (o instanceof Float){
            return mFloat.compareTo((Float) o);
        }
            else if (o instanceof Double){
            return Double.valueOf(mFloat).compareTo((Double) o);
        }
        return 0;
    }

}
