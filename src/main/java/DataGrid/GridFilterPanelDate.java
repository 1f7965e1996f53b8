/*
 * Filters a date range with two stacked date-time pickers, written as between 'from' and 'to'.
 * Each date becomes text through Def.calendar2text and is read back through Def.text2calendar.
 * getFilter and setFilter use the same quoted format, so a string made here can be fed back to
 * restore both pickers.
 */
package DataGrid;

import DateTime.JDateTimePicker;

import Def.Def;

import java.awt.GridLayout;
import java.util.Calendar;

public class GridFilterPanelDate extends GridFilterPanel {

    /** Creates new form GridFilterPanelDate */
    public GridFilterPanelDate() {
        initComponents();
    }

    @Override
    public String getFilter() {
         return "between '" + Def.calendar2text(jDateTimePickerFrom.getCurrent()) 
            + "' and '" + Def.calendar2text(jDateTimePickerTo.getCurrent()) + "'";
    }
    
    public Calendar getFromDate() {
        return jDateTimePickerFrom.getCurrent();
    }
    public Calendar getToDate() {
        return jDateTimePickerTo.getCurrent();
    }
    
    @Override
    public void setFilter(String filter) {
        // Null, and any text not starting with "between ", leaves both pickers unchanged.
        if (filter == null) return;
        if (filter.startsWith("between ")) {
            // For example, "between 'X' and 'Y'" becomes "'X' and 'Y'". The split gives "'X" and
            // "Y'", and the outer quotes are then cut off.
            filter = filter.substring(8);
            String[] nums = filter.split("' and '");
            // Any other piece count, such as a date text that itself contains "' and '", leaves
            // both pickers unchanged. Each side is applied only if its quote is present.
            if (nums.length == 2) {
                if (nums[0].startsWith("'"))
                  jDateTimePickerFrom.setCurrent(
                    Def.text2calendar(nums[0].substring(1)));
                if (nums[1].endsWith("'"))
                  jDateTimePickerTo.setCurrent(
                    Def.text2calendar(nums[1].substring(0, nums[1].length() - 1)));
            }
        }
    }
    
    @Override
    public int getPrefHeight() {
        // The heights are added because the GridLayout stacks the pickers one above the other. The
        // 1-pixel gap is not included.
        return (jDateTimePickerFrom.getPreferredSize().height + jDateTimePickerTo.getPreferredSize().height);
    }
    
    
    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {
        jDateTimePickerFrom = new JDateTimePicker();

        jDateTimePickerTo = new JDateTimePicker();

        // Two rows and one column: the From picker on top, the To picker below.
        setLayout(new GridLayout(2, 1, 1, 1));

        add(jDateTimePickerFrom);
        add(jDateTimePickerTo);

    }


    private JDateTimePicker jDateTimePickerFrom;
    private JDateTimePicker jDateTimePickerTo;

}
