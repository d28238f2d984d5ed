/*
 * Splits a string into centred lines and pages that fit a width by height box in a given Font, and
 * draws one page at a time. setText scans the text once, recording each line's offsets in
 * lineBounds and each page's first line in pageStarts. setSize and setFont rerun that scan through
 * layout. A run of characters from "A" to "z" moves whole to the next line when it overflows, and
 * "/n" and "/p" force a line or page break.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextWrapper {

    private String text;
    private int length;
    private int width;
    private int height;
    private Font font;

    private int linesPerPage;
    private int maxLineWidth;
    private int pageCount;

    /**
     * pageStarts[p] is the number of lines before page p, so page p has pageStarts[p + 1] -
     * pageStarts[p] lines.
     */
    private int[] pageStarts;
    /**
     * Inclusive start and end offsets, one pair per line, so line k spans lineBounds[2k] to
     * lineBounds[2k + 1].
     */
    private int[] lineBounds;

    private int lineWidth;
    private int charsOnLine;
    private int pos;

    private int linesOnPage;
    private int lineTotal;
    private int boundIndex;
    private int pageIndex;

    public TextWrapper() {
        font = Font.getFont(64, 0, 8);
        setSize(176, 208);
    }

    public void release() {
        text = null;
        pageStarts = null;
        lineBounds = null;
    }

    private void layout() {
        // Two pixels of width and height are kept free. With a 144 by 144 box and a font height of
        // 16, 142 / 16 gives 8 lines per page.
        maxLineWidth = width - 4;
        linesPerPage = (height - 2) / font.getHeight();
        if (text != null) setText(text);
    }

    private void newLine(int offset) {
        linesOnPage++;
        // Closes the current line at pos - 2 * offset and opens the next at pos + 1. Offset 1 is
        // used after "/n", so the two marker characters stay out of the closed line.
        pos -= charsOnLine;
        lineWidth = 0;
        charsOnLine = 0;
        lineBounds[++boundIndex] = pos - (offset << 1);
        lineBounds[++boundIndex] = pos + 1;

        // Reaching linesPerPage lines closes a page and records the running line total as the next
        // page's start.
        if (linesOnPage == linesPerPage) {
            pageCount++;
            lineTotal += linesOnPage;
            pageStarts[++pageIndex] = lineTotal;
            linesOnPage = 0;
        }
    }

    // "/n" starts a new line and "/p" a new page
    public void setText(String text) {
        this.text = text;
        length = text.length();
        pageStarts = new int[length + 1];
        lineBounds = new int[length << 1];

        pos = 0;
        charsOnLine = 0;
        lineWidth = 0;
        linesOnPage = 0;
        lineTotal = 0;
        pageIndex = 0;
        boundIndex = 0;
        pageStarts[pageIndex] = 0;
        lineBounds[boundIndex] = 0;
        pageCount = 0;

        while (pos < length) {
            String ch = text.substring(pos, pos + 1);

            if (ch.compareTo("A") >= 0 && ch.compareTo("z") <= 0) {
                lineWidth += font.stringWidth(ch);
                charsOnLine++;

                // A run that ends exactly at the width stays on this line only when a non-letter
                // follows. At the end of the text or before another letter, pos steps back so the
                // whole run starts the next line.
                if (lineWidth == maxLineWidth) {
                    if (pos == length - 1
                            || (text.substring(pos + 1, pos + 2).compareTo("A") >= 0 && text
                                    .substring(pos + 1, pos + 2).compareTo("z") <= 0)) {
                        pos -= charsOnLine;
                        charsOnLine = 0;
                    }
                    newLine(0);
                } else if (lineWidth > maxLineWidth) {
                    pos -= charsOnLine;
                    charsOnLine = 0;
                    newLine(0);
                }
                pos++;
            } else if (lineWidth == 0 && ch.equals(" ")) {
                charsOnLine = 0;
                pos++;
                lineBounds[boundIndex] = pos;
            } else if (ch.equals("/")) {
                pos++;
                charsOnLine = 0;

                if (pos < length) {
                    String next = text.substring(pos, pos + 1);

                    if (next.equals("n")) {
                        // A trailing "/n" or "/p" ends the scan without adding an empty line.
                        if (pos == length - 1) {
                            pos--;
                            break;
                        }
                        newLine(1);
                        pos++;
                    } else if (next.equals("p")) {
                        if (pos == length - 1) {
                            pos--;
                            break;
                        }
                        linesOnPage++;
                        pos -= charsOnLine;
                        lineWidth = 0;
                        charsOnLine = 0;
                        lineBounds[++boundIndex] = pos - 2;
                        lineBounds[++boundIndex] = pos + 1;
                        pageCount++;
                        lineTotal += linesOnPage;
                        pageStarts[++pageIndex] = lineTotal;
                        linesOnPage = 0;
                        pos++;
                    } else {
                        lineWidth += font.stringWidth(ch);
                        if (lineWidth >= maxLineWidth) {
                            if (lineWidth > maxLineWidth) {
                                pos--;
                            }
                            newLine(0);
                        }
                    }
                }
            } else {
                // Any other character is measured alone, so a line may break right after it. When
                // it overflows, pos steps back one so it starts the next line.
                charsOnLine = 0;
                lineWidth += font.stringWidth(ch);

                if (lineWidth >= maxLineWidth) {
                    if (lineWidth > maxLineWidth) {
                        pos--;
                    }
                    newLine(0);
                }
                pos++;
            }
        }

        // Text left after the last break becomes a final line and closes one more page.
        if (lineBounds[boundIndex] < pos - 1) {
            pageCount++;
            lineTotal += linesOnPage + 1;
            lineBounds[++boundIndex] = pos - 1;
            pageStarts[++pageIndex] = lineTotal;
        }
    }

    public void setFont(Font font) {
        this.font = font;
        layout();
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
        layout();
    }

    public int getPageCount() {
        return Math.max(1, pageCount);
    }

    public void drawPage(Graphics g, int x, int y, int color, int page) {
        g.setColor(color);
        g.setFont(font);

        // Each line is centred at x + width / 2 with a top-centre anchor, and the page's lines are
        // centred vertically with 2 px added to the font height per line. With 3 lines, height 144
        // and font height 16, the first line's top is y + (144 - 54) / 2 = y + 45.
        for (int i = 0; i < pageStarts[page + 1] - pageStarts[page]; i++) {
            g.drawString(text.substring(lineBounds[i + pageStarts[page] << 1],
                    lineBounds[(i + pageStarts[page] << 1) + 1] + 1), x + (width >> 1), y
                    + (height - (pageStarts[page + 1] - pageStarts[page])
                            * (font.getHeight() + 2) >> 1) + i * (font.getHeight() + 2), 17);
        }
        g.setClip(0, 0, 176, 208);
    }
}
