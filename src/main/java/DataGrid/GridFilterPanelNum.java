/*
 * Filters a numeric range with two side-by-side text fields, written as " between A and B". The
 * field texts are inserted as typed and are split back by setFilter.
 */
package DataGrid;

import java.awt.GridLayout;

import javax.swing.JTextField;

public class GridFilterPanelNum extends GridFilterPanel {

    /** Creates new form GridFilterPanelNum */
    public GridFilterPanelNum(String filter) {
        initComponents();
        setFilter(filter);
    }

    @Override
    public String getFilter() {
         return " between " + jTextField1.getText() + " and " + jTextField2.getText();
    }
    
    @Override
    public final void setFilter(String filter) {
        if (filter == null) return;
        // getFilter() produces a leading space
        filter = filter.trim();
        if (filter.startsWith("between ")) {
            filter = filter.substring(8);
            // For example, " between 1 and 5" gives "1" and "5". Text with no " and ", or with
            // more than one, leaves both fields unchanged.
            String[] nums = filter.split(" and ");
            if (nums.length == 2) {
                jTextField1.setText(nums[0]);
                jTextField2.setText(nums[1]);
            }
        }
    }
    
    @Override
    public int getPrefHeight() {
        // Both fields share one row, so one field's height is enough.
        return jTextField1.getPreferredSize().height;
    }
    
    
    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {
        jTextField1 = new JTextField();

        jTextField2 = new JTextField();

        setLayout(new GridLayout(1, 2, 5, 5));

        add(jTextField1);
        add(jTextField2);

    }


    private JTextField jTextField1;
    private JTextField jTextField2;

}
