/*
 * Abstract panel with a Data tab and an optional Filter tab. The Data tab holds a GridTable under
 * a toolbar for print, Excel export, edit, save, delete and undo delete. The Filter tab hosts a
 * chooser component that the caller supplies. Subclasses load rows through setTableContent, which
 * locks editing, adds a number column and sizes the columns. When the panel is built choosable,
 * subclasses refill the grid in updateData each time the Data tab is selected. Save turns editing
 * off, calls writeDirty and then updateData. The Translator supplies the tab titles and the print
 * text.
 */
package DataGrid;

import Log.Log;

import java.awt.Component;
import java.awt.Container;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Date;
import java.util.List;

import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileNameExtensionFilter;

public abstract class GridPanel extends javax.swing.JPanel {

  /**
   * Passed to TableRowUtilities.addNumberColumn on each setTableContent. setSelectable changes it,
   * and the change takes effect on the next load.
   */
  private boolean selectEnabled = true;
  /**
   * Maps a UI text to its displayed form. It is used for the tab titles and the print footer.
   */
  public interface Translator {
    public String translate(String text);
  }
  protected Translator translator;

  /**
   * Bound to gridTable in the constructor, and asked to adjust column widths after each load.
   */
  TableColumnAdjuster tca;

  /**
   * Drops the saved names of columns the table no longer has, and repeated names, so each column
   * of the result takes one place in order.
   */
  protected static void keepColumns(List<Object> order, java.sql.ResultSetMetaData metaData) throws java.sql.SQLException {
    List<String> names = new java.util.ArrayList<>();
    // JDBC columns are numbered from 1. Names are lowercased so the match ignores case.
    for (int column = 1; column <= metaData.getColumnCount(); column++) names.add(metaData.getColumnName(column).toLowerCase());
    java.util.Set<String> seen = new java.util.HashSet<>();
    // Also drops entries that are not Strings. The seen set keeps only the first of names that are
    // equal ignoring case. For example, ["ID","name","id","gone"] with columns id and name leaves
    // ["ID","name"], still in order.
    order.removeIf(o -> !(o instanceof String) || !names.contains(((String) o).toLowerCase()) || !seen.add(((String) o).toLowerCase()));
  }

 

  /**
   * The file name seeds the Excel save dialog, and the chosen path is stored back through
   * setFileName.
   */
  public abstract void setFileName(String fileName);
  public abstract String getFileName();
  /**
   * Name given to export2Excel for the exported sheet.
   */
  public abstract String getExcelTabName();
  /**
   * Called by Save after editing is switched off and before updateData.
   */
  public abstract void writeDirty();
  public abstract void updateData(); // update before show
  

  /**
   * When false, Delete and Undo delete stay hidden even in edit mode.
   */
  private boolean deletable = true;

  /**
   * Shown inside the Filter tab's scroll pane.
   */
  public void setChooserPanel(Component chooser) {
    ChooserPanel.setViewportView(chooser);
  }

  public void setChoosable(boolean b) {
    // Selects the Data tab before hiding the Filter tab. If the selection changes and a listener
    // is attached, selecting Data also triggers updateData.
    if (b == false) Tabs.setSelectedComponent(DataTab);
    ChooserTab.setVisible(b);
  }

  /** Creates new form GridPanel */
  public GridPanel(Translator translator, boolean choosable) {
    // Must be set before initComponents, which calls translate for the tab titles.
    this.translator = translator;
    initComponents();

    // Needs gridTable, so it must come after initComponents.
    tca = new TableColumnAdjuster(gridTable);

    // setup filter
    if (choosable) {
      // The Filter tab is selected before the listener is added, so this first selection does not
      // call updateData.
      Tabs.setSelectedComponent(ChooserTab);
      Tabs.addChangeListener(new ChangeListener() {

        @Override
        public void stateChanged(ChangeEvent ce) {
          selectedTabChanged();
        }
      });
    } else {
      // Without a Filter tab, no change listener is added, so tab changes never call updateData.
      Tabs.remove(ChooserTab);
    }
    gridTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
  }

  /**
   * Runs on each tab change and when Ok is pressed. Only selecting the Data tab reloads; the
   * Filter branch does nothing.
   */
  public void selectedTabChanged() {
    if (Tabs.getSelectedComponent() == ChooserTab) {
    }
    if (Tabs.getSelectedComponent() == DataTab) {
      updateData();
    }

  }

  /**
   * Content comes first and editing is turned off. The number column is added next, and column
   * widths are adjusted last so they take it into account.
   */
  protected void setTableContent(List<GridTableHeaderCell> head, Object[][] acc, String[] wheres, boolean useDB) {
    gridTable.setTableContent(head, acc, wheres, useDB);
    setGridEditable(false);
    TableRowUtilities.addNumberColumn(gridTable, 1, selectEnabled);

    tca.adjustColumns();
  }

  /**
   * Edit shows only while not editing and setEditable allowed it, and Save shows only while
   * editing. For example, with editable true, deletable false and isEditable true, only Save is
   * visible of these buttons.
   */
  public void setGridEditable(boolean isEditable) {
    editButton.setVisible(!isEditable && editable);
    gridTable.setEditable(isEditable);
    saveButton.setVisible(isEditable);
    deleteButton.setVisible(isEditable && deletable);
    undodeleteButton1.setVisible(isEditable && deletable);
  }
  /**
   * Defaults to false, so Edit stays hidden until setEditable(true) is called.
   */
  private boolean editable;

  public void setEditable(boolean editable) {
    this.editable = editable;
    editButton.setVisible(editable);
  }

  public void setDeletable(boolean deletable) {
    this.deletable = deletable;
  }

  /**
   * The flag only shows or hides the Excel button.
   */
  public void setExportable(boolean editable) {
    excelButton.setVisible(editable);
  }

  public void setSelectable(boolean selectable) {
    selectEnabled = selectable;
  }

  /**
   * Walks up the parent chain to the nearest JInternalFrame and returns its title, which becomes
   * the print header.
   */
  public String getFrameName() {
    Container parent = this;
    while (!(parent instanceof JInternalFrame) && parent != null) {
      parent = parent.getParent();
    }
    if (parent != null) {
      return ((JInternalFrame) parent).getTitle();
    }
    while (!(parent instanceof JPanel) && parent != null) {
      parent = parent.getParent();
    }
    if (parent != null) {
      return ((JPanel) parent).getName();
    }
    return "";

  }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {

        jScrollPane2 = new javax.swing.JScrollPane();
        Tabs = new javax.swing.JTabbedPane();
        DataTab = new javax.swing.JPanel();
        jToolBar1 = new javax.swing.JToolBar();
        printButton = new javax.swing.JButton();
        excelButton = new javax.swing.JButton();
        editButton = new javax.swing.JButton();
        saveButton = new javax.swing.JButton();
        deleteButton = new javax.swing.JButton();
        undodeleteButton1 = new javax.swing.JButton();
        jScrollPane3 = new javax.swing.JScrollPane();
        gridTable = new DataGrid.GridTable();
        ChooserTab = new javax.swing.JPanel();
        ChooserPanel = new javax.swing.JScrollPane();
        jPanel1 = new javax.swing.JPanel();
        description = new javax.swing.JLabel();
        okButton = new javax.swing.JButton();

        setLayout(new java.awt.BorderLayout());

        DataTab.setLayout(new java.awt.BorderLayout());

        jToolBar1.setEnabled(false);

        // Toolbar icons are loaded from /res on the classpath, and each must exist there.
        printButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/res/Print.png"))); // NOI18N
        printButton.setFocusable(false);
        printButton.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        printButton.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        printButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                printButtonActionPerformed(evt);
            }
        });
        jToolBar1.add(printButton);

        excelButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/res/Excel.png"))); // NOI18N
        excelButton.setFocusable(false);
        excelButton.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        excelButton.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        excelButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                excelButtonActionPerformed(evt);
            }
        });
        jToolBar1.add(excelButton);

        editButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/res/Edit.png"))); // NOI18N
        editButton.setFocusable(false);
        editButton.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        editButton.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        editButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                editButtonActionPerformed(evt);
            }
        });
        jToolBar1.add(editButton);

        saveButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/res/Save.png"))); // NOI18N
        saveButton.setFocusable(false);
        saveButton.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        saveButton.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        saveButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                saveButtonActionPerformed(evt);
            }
        });
        jToolBar1.add(saveButton);

        deleteButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/res/Trash.png"))); // NOI18N
        deleteButton.setFocusable(false);
        deleteButton.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        deleteButton.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        deleteButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                deleteButtonActionPerformed(evt);
            }
        });
        jToolBar1.add(deleteButton);

        undodeleteButton1.setIcon(new javax.swing.ImageIcon(getClass().getResource("/res/TrashUndo.png"))); // NOI18N
        undodeleteButton1.setFocusable(false);
        undodeleteButton1.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        undodeleteButton1.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        undodeleteButton1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                undodeleteButton1ActionPerformed(evt);
            }
        });
        jToolBar1.add(undodeleteButton1);

        DataTab.add(jToolBar1, java.awt.BorderLayout.NORTH);

        jScrollPane3.setViewportView(gridTable);

        DataTab.add(jScrollPane3, java.awt.BorderLayout.CENTER);

        // Data is the first tab, so it is the one selected when the panel starts.
        Tabs.addTab(translator.translate("Data"), DataTab);

        ChooserTab.setLayout(new java.awt.BorderLayout());
        ChooserTab.add(ChooserPanel, java.awt.BorderLayout.CENTER);

        // The bar is 35 pixels high, matching the Ok button's fixed height.
        jPanel1.setPreferredSize(new java.awt.Dimension(98, 35));
        jPanel1.setLayout(new java.awt.BorderLayout());
        jPanel1.add(description, java.awt.BorderLayout.CENTER);

        okButton.setText("Ok");
        okButton.setMaximumSize(new java.awt.Dimension(90, 35));
        okButton.setMinimumSize(new java.awt.Dimension(90, 35));
        okButton.setPreferredSize(new java.awt.Dimension(90, 35));
        okButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                okButtonActionPerformed(evt);
            }
        });
        jPanel1.add(okButton, java.awt.BorderLayout.EAST);

        ChooserTab.add(jPanel1, java.awt.BorderLayout.SOUTH);

        // The Filter tab comes second, so the constructor can remove it and leave only Data.
        Tabs.addTab(translator.translate("Filter"), ChooserTab);

        add(Tabs, java.awt.BorderLayout.CENTER);

    }

    private void printButtonActionPerformed(java.awt.event.ActionEvent evt) {
      try {
        // The cast requires the panel to sit inside a JFrame window.
        JFrame topFrame = (JFrame) SwingUtilities.getWindowAncestor(this);
        // Current date and time in the short styles of the default locale.
        String sDate = MessageFormat.format("{0,date,short} {0,time,short}", new Date());
        String sTitle = translator.translate("Printed by: ") + topFrame.getTitle();

        // The title is padded on the right and the date on the left to 80 characters, so the "-
        // {0} -" slot sits between them. A 30-character title gets 50 spaces appended.
        while (sTitle.length() < 80) {
          sTitle = sTitle + " ";
        }
        while (sDate.length() < 80) {
          sDate = " " + sDate;
        }

        
        // The frame title is used as a MessageFormat pattern, so braces or apostrophes in it are
        // read as format syntax.
        MessageFormat header = new MessageFormat(getFrameName());
        MessageFormat footer = new MessageFormat(sTitle + "- {0} -" + sDate);
        myTablePrintable tablePrintable = new myTablePrintable(gridTable,
                JTable.PrintMode.FIT_WIDTH, header, footer);
        tablePrintable.setHeaderFooterFontSize(10, 8);
        PrinterJob job = PrinterJob.getPrinterJob();
        job.setPrintable(tablePrintable);
        PrintRequestAttributeSet attr = new HashPrintRequestAttributeSet();
        // Prints only if the user confirms the dialog, using the attributes chosen there.
        if (job.printDialog(attr)) {
          job.print(attr);
        }


      } catch (PrinterException ex) {
        // Printer errors are only logged.
        Log.warning("Print: " + Log.exceptionToString(ex));
      }
    }

    private void excelButtonActionPerformed(java.awt.event.ActionEvent evt) {
      String fileName = "";
      // The stored name sets both the chooser's starting location and the preselected file.
      fileName = getFileName();
      FileNameExtensionFilter myFilter =
              new FileNameExtensionFilter("xls & Excel file", "xls", "xls");
      JFileChooser fileChooser = new JFileChooser(fileName);
      fileChooser.setFileFilter(myFilter);
      fileChooser.setSelectedFile(new File(fileName));
      int Status = fileChooser.showSaveDialog(null);
      if (Status == JFileChooser.APPROVE_OPTION) {
        fileName = fileChooser.getSelectedFile().getPath();
        // The path is stored before writing, so it is kept even if the write fails.
        setFileName(fileName);
        // The stream is closed by try-with-resources. On an IOException an error dialog is shown
        // and the file is not opened.
        try (FileOutputStream out = new FileOutputStream(new File(fileName))) {
          gridTable.export2Excel(getExcelTabName()).write(out);
          Log.myPrintln("Excel written successfully..");
        } catch (IOException e) {
          Log.displayExceptionDialog(this, e, fileName);
          return;
        }
        try {
          // Opens the written file in the system's default application. Failures here are only
          // printed.
          java.awt.Desktop.getDesktop().open(new File(fileName));
        } catch (IOException e) {
          e.printStackTrace();
        }

      }
    }

    private void editButtonActionPerformed(java.awt.event.ActionEvent evt) {
      setGridEditable(true);
    }

    /**
     * Editing is switched off first, so the toolbar shows Edit again. writeDirty runs before
     * updateData reloads the grid.
     */
    private void saveButtonActionPerformed(java.awt.event.ActionEvent evt) {
      setGridEditable(false);
      writeDirty();
      updateData();
    }

    /**
     * Acts on the table's current selection, and Undo delete reverses it through GridTable.
     */
    private void deleteButtonActionPerformed(java.awt.event.ActionEvent evt) {
       gridTable.deleteSelected();
    }

    private void undodeleteButton1ActionPerformed(java.awt.event.ActionEvent evt) {
       gridTable.undoDeleteSelected();
    }

    /**
     * Ok on the Filter tab returns to the Data tab and reloads through selectedTabChanged.
     */
    private void okButtonActionPerformed(java.awt.event.ActionEvent evt) {
      Tabs.setSelectedComponent(DataTab);
      selectedTabChanged();
    }


    private javax.swing.JPanel ChooserTab;
    private javax.swing.JScrollPane ChooserPanel;
    private javax.swing.JPanel DataTab;
    private javax.swing.JTabbedPane Tabs;
    private javax.swing.JButton deleteButton;
    private javax.swing.JLabel description;
    private javax.swing.JButton editButton;
    private javax.swing.JButton excelButton;
    /**
     * Protected so subclasses can work with the grid directly.
     */
    protected DataGrid.GridTable gridTable;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JScrollPane jScrollPane2;
    private javax.swing.JScrollPane jScrollPane3;
    private javax.swing.JToolBar jToolBar1;
    private javax.swing.JButton okButton;
    private javax.swing.JButton printButton;
    private javax.swing.JButton saveButton;
    private javax.swing.JButton undodeleteButton1;
}
