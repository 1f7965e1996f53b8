/*
 * Hands the page to the table's own Printable, which has no header or footer, through a PageFormat
 * whose imageable area is shrunk at the top and bottom. The two strips this frees are then used to
 * draw the header and footer lines, centred. Each strip is its font's line height plus GAP, or 0
 * when that format is null. The fonts are read on every call, so font changes apply to later
 * pages.
 */
package DataGrid;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.text.MessageFormat;
import javax.swing.JTable;

/**
 * Prints a table as JTable.getPrintable does, with a header and a footer line whose font sizes can
 * be set. In both formats {0} is the page number, from 1.
 */
public class myTablePrintable implements Printable {

    /**
     * Space between the header or footer text and the table, in page units.
     */
    private static final int GAP = 8;
    private final Printable table;
    private final MessageFormat header;
    private final MessageFormat footer;
    private Font headerFont = new Font(Font.DIALOG, Font.BOLD, 18);
    private Font footerFont = new Font(Font.DIALOG, Font.PLAIN, 12);

    public myTablePrintable(JTable table, JTable.PrintMode mode, MessageFormat header, MessageFormat footer) {
        // Null formats make the table's printable draw no header or footer of its own.
        this.table = table.getPrintable(mode, null, null);
        this.header = header;
        this.footer = footer;
    }

    public void setHeaderFooterFontSize(int headerPt, int footerPt) {
        // Only the size changes; the family and style are kept.
        headerFont = headerFont.deriveFont((float) headerPt);
        footerFont = footerFont.deriveFont((float) footerPt);
    }

    @Override
    public int print(Graphics graphics, final PageFormat pf, int page) throws PrinterException {
        Graphics2D g = (Graphics2D) graphics;
        // Example: a header line height of 24 gives top = 32; a null header gives 0.
        final int top = header == null ? 0 : g.getFontMetrics(headerFont).getHeight() + GAP;
        final int bottom = footer == null ? 0 : g.getFontMetrics(footerFont).getHeight() + GAP;
        // Only the imageable area is overridden; any other PageFormat method answers for a default
        // PageFormat, not for pf.
        PageFormat inner = new PageFormat() {
            @Override
            public double getImageableX() {
                return pf.getImageableX();
            }

            @Override
            public double getImageableY() {
                return pf.getImageableY() + top;
            }

            @Override
            public double getImageableWidth() {
                return pf.getImageableWidth();
            }

            @Override
            public double getImageableHeight() {
                return pf.getImageableHeight() - top - bottom;
            }
        };
        // The table draws on a copy, so changes it makes to the clip or transform do not reach the
        // header and footer drawing.
        Graphics2D tg = (Graphics2D) g.create();
        int result = table.print(tg, inner, page);
        tg.dispose();
        // A page past the end is reported as-is, with no header or footer drawn.
        if (result != PAGE_EXISTS) {
            return result;
        }
        // page counts from 0, so {0} gets page + 1.
        Object[] args = {page + 1};
        if (header != null) {
            // The baseline sits one ascent below the top of the imageable area, so the text starts
            // at the top edge.
            drawCentered(g, headerFont, header.format(args), pf, pf.getImageableY() + g.getFontMetrics(headerFont).getAscent());
        }
        if (footer != null) {
            // The baseline is raised by the descent so letters below the line stay inside the
            // imageable area.
            drawCentered(g, footerFont, footer.format(args), pf, pf.getImageableY() + pf.getImageableHeight() - g.getFontMetrics(footerFont).getDescent());
        }
        return PAGE_EXISTS;
    }

    private static void drawCentered(Graphics2D g, Font font, String text, PageFormat pf, double y) {
        g.setFont(font);
        FontMetrics fm = g.getFontMetrics();
        // Text wider than the area gets a negative offset and starts left of the imageable X.
        double x = pf.getImageableX() + (pf.getImageableWidth() - fm.stringWidth(text)) / 2;
        g.drawString(text, (float) x, (float) y);
    }
}
