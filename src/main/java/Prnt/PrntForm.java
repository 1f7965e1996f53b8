/*
 * Editor window whose account box drives showForm, which loads Prnt.getFormData for that index
 * into the mask area and the cell table. The table holds free values that save turns back into a
 * new TFormData, checks them against the device limits, puts the result in Prnt.formSet under
 * "Account_<n>" and writes the whole set with Prnt.formSave. Prnt.formLoad must have run first,
 * because formSet and filename are set only there.
 */
package Prnt;

import Utils.LngLoader;
import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.nio.charset.Charset;
import java.util.Arrays;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.table.DefaultTableModel;

/**
 * Printer form editor: for each account 0..32 the receipt's mask text and its parameter cells (row,
 * column, parameter code, alignment). The editor works on a copy; Save puts it into the form set and
 * stores the file.
 */
public class PrntForm extends JInternalFrame {

    /**
     * PARAMS and CODES run in parallel: PARAMS[i] names CODES[i], so index 3 "Date" is PRN_Date,
     * which is 5. The codes 4 and 16 to 22 have no name here.
     */
    static final String[] PARAMS = {"Normal", "Bold", "ULine", "Date", "RefuelPump", "Driver", "Vehicle",
        "Odometer", "AccountStock", "RefuelVal", "AccountName", "AccountSite", "FuelType", "TankFull", "RecordNo"};
    static final byte[] CODES = {Prnt.PRN_Normal, Prnt.PRN_Bold, Prnt.PRN_ULine, Prnt.PRN_Date,
        Prnt.PRN_RefuelPump, Prnt.PRN_Driver, Prnt.PRN_Vehicle, Prnt.PRN_Odometer, Prnt.PRN_AccountStock,
        Prnt.PRN_RefuelVal, Prnt.PRN_AccountName, Prnt.PRN_AccountSite, Prnt.PRN_FuelType,
        Prnt.PRN_TankFull, Prnt.PRN_RecordNo};
    /**
     * Indexed by the alignment byte: 0 Left, 1 Right, 2 Center, as in PRN_Align*.
     */
    static final String[] ALIGNS = {"Left", "Right", "Center"};
    /**
     * The mask goes to the device in Cp437 and must fit its 3071 bytes.
     */
    static final int MASK_MAX = 3071;

    final JComboBox<Integer> account = new JComboBox<>();
    final JTextArea mask = new JTextArea(20, 42);
    final DefaultTableModel cells = new DefaultTableModel(new Object[]{
        LngLoader.getText("PRN_Row", "Row"), LngLoader.getText("PRN_Column", "Column"),
        LngLoader.getText("PRN_Parameter", "Parameter"), LngLoader.getText("PRN_Align", "Alignment")}, 0);
    final JTable cellTable = new JTable(cells);

    public PrntForm() {
        setTitle(LngLoader.getText("PRN_RrinterFormEditor", "Printer form editor"));
        // The bound is inclusive, which gives 33 accounts, 0 to 32, the same range getFrntFormList
        // checks.
        for (int i = 0; i <= Prnt.PRN_Prnt_Form_NUM; i++) {
            account.addItem(i);
        }
        account.addActionListener(e -> showForm());
        mask.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
        // Parameters are picked by name, and save maps the name back to its code through its index
        // in PARAMS.
        cellTable.getColumnModel().getColumn(2).setCellEditor(new DefaultCellEditor(new JComboBox<>(PARAMS)));
        cellTable.getColumnModel().getColumn(3).setCellEditor(new DefaultCellEditor(new JComboBox<>(ALIGNS)));

        JButton add = new JButton(LngLoader.getText("PRN_AddCell", "Add cell"));
        // A new row defaults to row 0, column 0, Normal and Right, the same alignment
        // addOrModifyParCordCode gives.
        add.addActionListener(e -> cells.addRow(new Object[]{0, 0, PARAMS[0], ALIGNS[Prnt.PRN_AlignRight]}));
        JButton remove = new JButton(LngLoader.getText("PRN_RemoveCell", "Remove cell"));
        remove.addActionListener(e -> {
            if (cellTable.getSelectedRow() >= 0) {
                // No row sorter is set, so the selected view row is also the model row.
                cells.removeRow(cellTable.getSelectedRow());
            }
        });
        JButton save = new JButton(LngLoader.getText("Save", "Save"));
        save.addActionListener(e -> save());

        JPanel top = new JPanel(new FlowLayout(FlowLayout.LEFT));
        top.add(new JLabel(LngLoader.getText("PRN_Account", "Account")));
        top.add(account);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(add);
        buttons.add(remove);
        buttons.add(save);
        getContentPane().add(top, BorderLayout.NORTH);
        getContentPane().add(new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(mask), new JScrollPane(cellTable)), BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);

        setClosable(true);
        setIconifiable(true);
        setMaximizable(true);
        setResizable(true);
        setFrameIcon(new javax.swing.ImageIcon(getClass().getResource("/res/Printer.png")));
        // Account 0, the first item and so the one selected, is shown before pack so the window
        // size fits its content.
        showForm();
        pack();
        setVisible(true);
    }

    /**
     * Shows the chosen account's form.
     */
    private void showForm() {
        Prnt.TFormData fd = Prnt.getFormData((Integer) account.getSelectedItem());
        mask.setText(fd.maskData);
        cells.setRowCount(0);
        for (Prnt.TParCord c : fd.parCordList) {
            // A code missing from CODES is shown as its number, for example "4". save then fails
            // to find that text in PARAMS and refuses the form until another parameter is chosen.
            int p = indexOf(CODES, c.ParamCode);
            cells.addRow(new Object[]{c.PosY, c.PosX, p < 0 ? String.valueOf(c.ParamCode) : PARAMS[p], ALIGNS[c.Align]});
        }
    }

    private static int indexOf(byte[] codes, byte code) {
        for (int i = 0; i < codes.length; i++) {
            if (codes[i] == code) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Builds the form from the editor and stores it; a mask or a cell list too large for the device,
     * or a cell outside 0..127, is refused.
     */
    void save() {
        if (cellTable.isEditing()) {
            // Commits an edit still open in a cell, so a value typed but not confirmed is
            // included.
            cellTable.getCellEditor().stopCellEditing();
        }
        Prnt.TFormData fd = new Prnt.TFormData();
        fd.maskData = mask.getText();
        try {
            for (int r = 0; r < cells.getRowCount(); r++) {
                // A row or column that is not a number throws here and takes the same error path
                // as the range check.
                int y = Integer.parseInt(cells.getValueAt(r, 0).toString());
                int x = Integer.parseInt(cells.getValueAt(r, 1).toString());
                int p = Arrays.asList(PARAMS).indexOf(cells.getValueAt(r, 2).toString());
                // 0 to 127 is the non-negative byte range, so narrowing to byte in
                // addOrModifyParCordCode keeps the value.
                if (y < 0 || y > 127 || x < 0 || x > 127 || p < 0) {
                    throw new NumberFormatException();
                }
                // Two rows at the same cell give one entry: the later row overwrites the code of
                // the earlier one.
                fd.addOrModifyParCordCode(y, x, CODES[p]);
                // getParCord finds the entry just added or changed, so it is never null here.
                fd.getParCord(y, x).Align = (byte) Arrays.asList(ALIGNS).indexOf(cells.getValueAt(r, 3).toString());
            }
        } catch (NumberFormatException e) {
            error(LngLoader.getText("PRN_CellError", "Rows and columns are 0..127, each cell needs a parameter"));
            return;
        }
        // Cp437 uses one byte per character, so this is the character count, line breaks included.
        if (fd.maskData.getBytes(Charset.forName("Cp437")).length > MASK_MAX
                || fd.parCordList.size() > Prnt.PRN_ParCord_NUM) {
            error(LngLoader.getText("PRN_SizeError", "The form is too large for the device"));
            return;
        }
        // Refused forms never get here, so formSet keeps the old form for that account.
        Prnt.formSet.put(Prnt.ACCN + account.getSelectedItem(), fd);
        // The whole set is written, including the other accounts.
        Prnt.formSave();
    }

    private void error(String text) {
        JOptionPane.showMessageDialog(this, text, LngLoader.getText("Error", "Error"), JOptionPane.ERROR_MESSAGE);
    }
}
