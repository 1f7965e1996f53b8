/*
 * Swing panel that holds one text field, installs a MyIntFilter on the field's document, and reads
 * the text back as an int with 0 as the fallback.
 */
package DateTime;

import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.text.PlainDocument;

public class JIntField extends JPanel {
   private JTextField field;

    public JIntField() {
        field = new JTextField();
        PlainDocument doc = (PlainDocument)field.getDocument();
        // The filter sits on the field's PlainDocument, so every insert or replace into the text
        // passes through it before it reaches the field.
        doc.setDocumentFilter(new MyIntFilter());

        add(field);
        
        // The field's preferred width is 109 pixels and it stretches horizontally to any width,
        // while its height stays at the preferred size.
        javax.swing.GroupLayout jLayout = new javax.swing.GroupLayout(this);
        setLayout(jLayout);
        jLayout.setHorizontalGroup(
            jLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jLayout.createSequentialGroup()
                        .addComponent(field, javax.swing.GroupLayout.DEFAULT_SIZE, 109, Short.MAX_VALUE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)));
            jLayout.setVerticalGroup(
            jLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(field, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE));

    
    }



    public JTextField getTextField() {
        return field;
    }

    /**
     * Parses the current text as a decimal int. Empty text, text that is not a number, or a value
     * outside the int range all give 0, so a stored 0 looks the same as a failed parse; "abc"
     * returns 0.
     */
    public int getIntVal() {
        int retVal = 0;
        try {
           retVal = Integer.parseInt( field.getText());
        } catch (NumberFormatException e) {
           retVal = 0;
        }
        
        return retVal;
    }
}
