/*
 * Filters by contained text with one field, written as " like '%text%' ", and setFilter strips
 * that wrapper back off.
 */
package DataGrid;

import java.awt.GridLayout;

import javax.swing.JTextField;

public class GridFilterPanelText extends GridFilterPanel {

    /** Creates new form GridFilterPanelText */
    public GridFilterPanelText(String filter) {
        initComponents();
        setFilter(filter);
    }

    @Override
    public String getFilter() {
         return " like '%" + jTextField.getText() + "%' ";
    }
    
    @Override
    public void setFilter(String filter) {
        if (filter == null) return;
        if (filter.startsWith(" like '%")) {
            // Cuts the 8-character prefix " like '%" and the 3-character suffix "%' ", so " like
            // '%ab%' " gives "ab". Text that starts with the prefix but is shorter than 11
            // characters makes substring throw.
            filter = filter.substring(8, filter.length() - 3);
            jTextField.setText(filter);
        }
    }
    
    @Override
    public int getPrefHeight() {
        return jTextField.getPreferredSize().height;
    }
    
    
    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {
        jTextField = new JTextField();

        setLayout(new GridLayout(1, 1, 5, 5));

        add(jTextField);

    }


    private JTextField jTextField;

}
