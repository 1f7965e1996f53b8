/*
 * Tests only the incoming text, never the whole field: an insert or replace with any non-digit
 * character is dropped whole, while null or empty text always passes.
 */
package DateTime;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

/**
 * Lets an edit through only when the field's text stays digits (or empty).
 */
public class MyIntFilter extends DocumentFilter {

    @Override
    public void insertString(FilterBypass fb, int offset, String string, AttributeSet attr) throws BadLocationException {
        // In Java regex, \d matches only 0-9.
        if (string == null || string.matches("\\d*")) {
            super.insertString(fb, offset, string, attr);
        }
    }

    @Override
    public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException {
        // An empty replacement, which is a plain deletion, also matches "\\d*" and passes.
        if (text == null || text.matches("\\d*")) {
            super.replace(fb, offset, length, text, attrs);
        }
    }

}
