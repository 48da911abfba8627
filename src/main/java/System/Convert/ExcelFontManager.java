/*
 * Builds the POI font for a styled cell from a base cell style plus optional overrides. It then
 * looks through the workbook's fonts for one with exactly those attributes and that color, and
 * creates and fills in a new font only when none matches, so a font made here is found again by
 * later calls. The enums turn requested attributes into POI font constants. The color manager,
 * built once per workbook in the constructor, both resolves RGB colors and compares them.
 */
package System.Convert;

import com.wolfram.jlink.Expr;
import com.wolfram.jlink.ExprFormatException;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * Finds or creates the workbook fonts that styled cells ask for. A font already in the workbook
 * with the same attributes is reused, so repeated formatting does not create duplicate fonts.
 */
class ExcelFontManager {

    /**
     * Each constant holds the POI bold weight that getFont compares and stores; passing null
     * instead of a constant keeps the base font's weight.
     */
    enum BoldStyle {
        NORMAL(Font.BOLDWEIGHT_NORMAL), BOLD(Font.BOLDWEIGHT_BOLD);

        final short value;

        BoldStyle(final short value) {
            this.value = value;
        }
    }

    /**
     * Holds the byte POI uses for a character set; getFont widens it to int to compare it with
     * getCharSet.
     */
    enum CharSet {
        ANSI(Font.ANSI_CHARSET), DEFAULT(Font.DEFAULT_CHARSET), SYMBOL(Font.SYMBOL_CHARSET);

        final byte value;

        CharSet(final byte value) {
            this.value = value;
        }
    }

    /**
     * Holds the POI type offset that getFont compares with getTypeOffset and writes with
     * setTypeOffset.
     */
    enum TypeOffset {
        NONE(Font.SS_NONE), SUPERSCRIPT(Font.SS_SUPER), SUBSCRIPT(Font.SS_SUB);

        final short value;

        TypeOffset(final short value) {
            this.value = value;
        }
    }

    /**
     * Holds the POI underline byte; the two accounting kinds are constants of their own, apart
     * from SINGLE and DOUBLE.
     */
    enum Underline {
        NONE(Font.U_NONE), SINGLE(Font.U_SINGLE), DOUBLE(Font.U_DOUBLE),
        SINGLE_ACCOUNTING(Font.U_SINGLE_ACCOUNTING), DOUBLE_ACCOUNTING(Font.U_DOUBLE_ACCOUNTING);

        final byte value;

        Underline(final byte value) {
            this.value = value;
        }
    }

    private final Workbook workbook;

    /**
     * getFont uses this one manager both to turn a requested color into a color value and to
     * compare that value with each candidate font's color.
     */
    private final ExcelColorManager<?> colorManager;

    public ExcelFontManager(final Workbook workbook) {
        this.workbook = workbook;
        this.colorManager = ExcelColorManager.newInstance(workbook);
    }

    public ExcelColorManager<?> getColorManager() {
        return colorManager;
    }

    /**
     * The {r, g, b} of RGBColor[r, g, b] or RGBColor[r, g, b, a], each from 0 to 1.
     */
    static double[] toTriplet(final Expr color) {
        // Parts 1 to 3 are read as doubles, and a fourth part such as alpha is never read. A part
        // that is not a number raises ExprFormatException, which is rethrown as
        // IllegalArgumentException with the expression in the message. For example, RGBColor[0, 0,
        // 1] gives {0.0, 0.0, 1.0}.
        final double[] triplet = new double[3];
        try {
            for (int i = 0; i < 3; i++) {
                triplet[i] = color.part(i + 1).asDouble();
            }
        } catch (final ExprFormatException e) {
            throw new IllegalArgumentException("not an RGBColor: " + color, e);
        }
        return triplet;
    }

    /**
     * The font of base with each given attribute in place of its own; null, or -1 for the
     * height, keeps the base font's. An equal font of the workbook is returned when there is one,
     * otherwise a new font is created. The base font is never changed.
     */
    public Font getFont(final BoldStyle bold, final CharSet charSet, final Expr color,
            final short height, final String family, final Boolean italic,
            final Boolean strikeout, final TypeOffset typeOffset,
            final Underline underline, final CellStyle base) {
        // Every attribute that is not overridden comes from this font; it is only read here, never
        // set.
        final Font baseFont = workbook.getFontAt(base.getFontIndex());

        // Every override follows one rule: a non-null argument wins, otherwise the base font's
        // value is copied. For example, bold null on a bold base font keeps BOLDWEIGHT_BOLD, while
        // BoldStyle.NORMAL turns bold off.
        final short boldValue = bold != null ? bold.value : baseFont.getBoldweight();
        final int charSetValue = charSet != null ? charSet.value : baseFont.getCharSet();
        // A given color goes through toTriplet, so a malformed RGBColor fails the whole call with
        // IllegalArgumentException before any font is searched or created.
        final Object colorValue = color != null
                ? colorManager.getColor(toTriplet(color)) : colorManager.getColorFrom(baseFont);
        // Height is in POI's units of a twentieth of a point, so 9.5 points arrives as 190.
        final short heightValue = height != -1 ? height : baseFont.getFontHeight();
        final String familyValue = family != null ? family : baseFont.getFontName();
        final boolean italicValue = italic != null ? italic : baseFont.getItalic();
        final boolean strikeoutValue = strikeout != null ? strikeout : baseFont.getStrikeout();
        final short offsetValue = typeOffset != null ? typeOffset.value : baseFont.getTypeOffset();
        final byte underlineValue = underline != null ? underline.value : baseFont.getUnderline();

        // HSSF font indexes run from 0 to the font count and skip 4; XSSF ones stop below it.
        final boolean hssf = workbook instanceof HSSFWorkbook;
        // Example: an HSSF workbook reporting 5 fonts is searched at 0, 1, 2, 3 and 5, which is
        // still five fonts; an XSSF workbook with 5 fonts is searched at 0 to 4.
        final int last = hssf ? workbook.getNumberOfFonts() : workbook.getNumberOfFonts() - 1;
        // The scan stops at the first match, so when several fonts are equal the lowest index is
        // returned.
        for (short i = 0; i <= last; i++) {
            if (hssf && i == 4) {
                continue;
            }
            final Font f = workbook.getFontAt(i);
            // All eight attributes and the color must agree. The colors are compared through the
            // color manager's equals, the same manager that produced colorValue.
            if (f.getBoldweight() == boldValue && f.getCharSet() == charSetValue
                    && f.getFontHeight() == heightValue
                    && familyValue.equals(f.getFontName())
                    && f.getItalic() == italicValue && f.getStrikeout() == strikeoutValue
                    && f.getTypeOffset() == offsetValue && f.getUnderline() == underlineValue
                    && colorManager.equals(colorManager.getColorFrom(f), colorValue)) {
                return f;
            }
        }

        // Reached only when no font matched. The new font joins the workbook, so the next call
        // with the same attributes reuses it instead of creating another.
        final Font font = workbook.createFont();
        font.setBoldweight(boldValue);
        font.setCharSet(charSetValue);
        // A null color leaves the new font with the color it was created with.
        if (colorValue != null) {
            colorManager.setColor(font, colorValue);
        }
        font.setFontHeight(heightValue);
        font.setFontName(familyValue);
        font.setItalic(italicValue);
        font.setStrikeout(strikeoutValue);
        font.setTypeOffset(offsetValue);
        font.setUnderline(underlineValue);
        return font;
    }
}
