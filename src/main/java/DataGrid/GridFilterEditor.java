/*
 * Filter editor for one column header cell. A combo box at the top chooses no filter, the header
 * cell's own editor panel, or a free-text custom field, and the chosen panel fills the centre. The
 * chosen type and the filter text are kept in the header cell's filterType and filter fields.
 * setType saves the current text there before it switches panels, then writes the text into both
 * panels. The constructor builds the components, sets translated combo labels and applies the
 * stored settings. A listener, if one is set, is told after each switch so the owner can resize.
 */
package DataGrid;

import Utils.LngLoader;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.border.BevelBorder;

public class GridFilterEditor extends GridFilterPanel {
  
  /**
   * Combo indexes, also stored in headCell.filterType, so the combo entries must stay in this
   * order.
   */
  public static final int filtTypNone   = 0;
  public static final int filtTypEditor = 1;
  public static final int filtTypCustum = 2;
  public interface onSizeChangedListener {
    public void onSizeChanged();
  }
  
  /**
   * Column-specific filter panel taken from the header cell and shown in the centre for the Editor
   * type.
   */
  public GridFilterPanel editorFilter;
  
 
  public GridTableHeaderCell headCell;
  
  public GridFilterEditor(GridTableHeaderCell headCell) {
    super();
    this.headCell = headCell;
    editorFilter = headCell.getFilterEditor();
    initComponents();
    // initComponents adds the custom field, so it is taken out here and setType then adds back
    // only the panel the stored type needs.
    remove(customFilter);
    // Replaces the fixed labels from initComponents with translated ones, kept in the order None,
    // Editor, Custom to match the constants.
    filterTypesChooser.setModel(new DefaultComboBoxModel<>(
      new String[]{   LngLoader.getText("GF_None","None"),
                      LngLoader.getText("GF_Editor","Editor"),
                      LngLoader.getText("GF_Custom","Custom")}
    ));
    updateFromSettings();
  }
  
  @Override
  public void setFilter(String filer) {
      // Both panels get the same text, so whichever panel is shown after a switch starts from it.
      editorFilter.setFilter(filer);
      customFilter.setText(filer);
  }

  private JTextField customFilter;
  private JComboBox filterTypesChooser;
  
  private void initComponents() {

    filterTypesChooser = new JComboBox<>();
    customFilter = new JTextField();

    setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
    setLayout(new BorderLayout());

    filterTypesChooser.setModel(new DefaultComboBoxModel<>(new String[]{     "None", "Editor", "Custom"}));
    filterTypesChooser.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent evt) {
        filterTypesChooserActionPerformed(evt);
      }
    });
    add(filterTypesChooser, BorderLayout.NORTH);

    add(customFilter, BorderLayout.CENTER);

  }

  private void filterTypesChooserActionPerformed(ActionEvent evt) {
    setType(filterTypesChooser.getSelectedIndex());
  }

  @Override
  public String getFilter() {
    // Reads the panel named by the stored headCell.filterType rather than the combo. None or an
    // unknown type gives an empty string.
    String ret = "";
    switch (headCell.filterType) {
      case filtTypNone: 
        ret = "";
        break;
      case filtTypEditor: 
        ret = editorFilter.getFilter();
        break;
      case filtTypCustum: 
        ret = customFilter.getText();
        break;
    }
    return ret;
  }
  
  public void setType(int type) {
    // Must run before filterType changes, since getFilter reads the panel of the old type. For
    // example, going from Custom to Editor saves the custom text, and setFilter then pushes it
    // into the editor panel.
    headCell.filter = getFilter();
    headCell.filterType = type;
    remove(editorFilter);
    remove(customFilter);
    switch (type) {
      case filtTypNone:
      break;
      case filtTypEditor:
        add(editorFilter, BorderLayout.CENTER);
      break;
      case filtTypCustum:
        add(customFilter, BorderLayout.CENTER);
      break;   
    }
    // Keeps the combo showing the chosen type. Indexes of 3 or more leave it unchanged.
    if (type < 3) filterTypesChooser.setSelectedIndex(type);
    setFilter(headCell.filter);
    setPreferredSize(getPreferredSize());
    doLayout();
    validate();
    repaint();
    // Lets the owner re-read getPrefHeight after the centre panel changed.
    if (listener != null) listener.onSizeChanged();
  }
  
  /**
   * Stays null unless the owner sets it, and then no one is notified.
   */
  public onSizeChangedListener listener = null;
  

  @Override
  public void processMouseEvent(MouseEvent me) {
    super.processMouseEvent(me);
  }
  @Override
  public void processKeyEvent(KeyEvent ke) {
    super.processKeyEvent(ke);
  }

  /**
   * Applies the stored text first, so the save step inside setType reads it back from the panel of
   * the stored type.
   */
  public void updateFromSettings() {
    setFilter(headCell.filter);
    setType(headCell.filterType);
  }

  @Override
  public int getPrefHeight() {
    // Combo height plus the shown panel's own height. For example, a 24-pixel combo with a
    // 20-pixel custom field gives 24 + 20 + 4 = 48. None adds nothing.
    int h = filterTypesChooser.getPreferredSize().height; 
    switch (headCell.filterType) {
      case filtTypNone:
      break;
      case filtTypEditor:
        h += editorFilter.getPrefHeight();
      break;
      case filtTypCustum:
        h += customFilter.getPreferredSize().height + 4;
      break;   
    }
    return h;
  }
  
  
}
