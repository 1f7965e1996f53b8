/*
 * Filter panels turn inputs into filter text, parse it back and report their height.
 */
package DataGrid;

import javax.swing.JPanel;

public abstract class GridFilterPanel extends JPanel {
    public abstract String getFilter();
    public abstract void setFilter(String filer);
    public abstract int getPrefHeight();
}
