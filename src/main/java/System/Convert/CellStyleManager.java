/*
 * Deduplicates the cell styles of one Apache POI workbook. Callers take a CellStyleProxy, which is
 * an editable copy of a style's attributes, change it through its setters, and call toCellStyle to
 * get a real CellStyle with those values. The manager keeps a map from locked proxies to styles,
 * seeded with every style already in the workbook, so a proxy whose values match a known style
 * returns that style instead of creating a new one. Colors are held in the workbook's own form: a
 * Short index for HSSF workbooks and an XSSFColor for XSSF ones. The color setters convert J/Link
 * Expr colors, three-element double arrays, whole styles and HSSFColor objects into that form
 * before storing them.
 */
package System.Convert;

import com.wolfram.jlink.Expr;

import java.util.HashMap;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Owns the style cache for a single workbook, and every proxy it hands out is an inner instance
 * tied to it. Proxies compare equal only when they come from the same manager, because both
 * hashCode and equals take the outer instance into account.
 */
class CellStyleManager {

    /**
     * Target of every createCellStyle and getFontAt call. Its concrete class, HSSFWorkbook or
     * XSSFWorkbook, decides which color representation the proxies accept.
     */
    private final Workbook workbook;

    /**
     * Taken from the font manager and used by the color setters to turn Expr and double[] colors
     * into workbook colors.
     */
    private final ExcelColorManager<?> colorManager;

    /**
     * Keys are always locked proxies, so their fields, which feed hashCode and equals, cannot
     * change while they sit in the map. Lookups use unlocked proxies with equal values, which
     * works because equals ignores the lock and change flags.
     */
    private final Map<CellStyleProxy, CellStyle> cache;

    public CellStyleManager(final Workbook workbook,
            final ExcelFontManager fontManager) {
        this.workbook = workbook;
        this.colorManager = fontManager.getColorManager();
        this.cache = new HashMap<>();
        // register the workbook's existing styles so equal proxies reuse them
        for (short i = workbook.getNumCellStyles(); i-- > 0;) {
            // The index runs from count-1 down to 0, so with three styles it takes the values 2, 1
            // and 0. HashMap.put replaces the value for an equal key, so when several existing
            // styles have identical attributes, the one with the lowest index ends up cached.
            cache(workbook.getCellStyleAt(i));
        }
    }

    /**
     * Builds a proxy from the style and locks it before it becomes a map key. Any setter called on
     * that key afterwards throws instead of silently breaking its hash bucket.
     */
    private void cache(final CellStyle s) {
        final CellStyleProxy p = new CellStyleProxy(s);
        p.lock();
        cache.put(p, s);
    }

    /**
     * The returned proxy is unlocked and unchanged, so calling toCellStyle on it without setting
     * anything returns the given style itself.
     */
    public CellStyleProxy getProxy(final CellStyle style) {
        return new CellStyleProxy(style);
    }

    /**
     * Starts from the workbook's first style as the default. A workbook with no styles gets a new
     * one, which is cached at once so later equal proxies resolve to it.
     */
    public CellStyleProxy getProxy() {
        CellStyle s;
        if (workbook.getNumCellStyles() > 0) {
            s = workbook.getCellStyleAt((short) 0);
        } else {
            s = workbook.createCellStyle();
            cache(s);
        }
        return getProxy(s);
    }

    /**
     * Holds a copy of every attribute that toCellStyle writes, plus the source style and two
     * flags. Mutating it never touches a real CellStyle; a workbook style is created or reused
     * only in toCellStyle.
     */
    public class CellStyleProxy {
        /**
         * Source style, returned as is by toCellStyle while hasChanged is false.
         */
        private final CellStyle orig;
        /**
         * One-way flag: once any setter stores a different value it stays true, even if a later
         * setter restores the original value.
         */
        private boolean hasChanged;

        /**
         * Guards the proxy as a cache key; unrelated to the locked field, which is the cell
         * protection attribute.
         */
        private boolean isLocked = false;

        private short alignment;
        private short borderBottom;
        private short borderLeft;
        private short borderRight;
        private short borderTop;
        /**
         * Each color field is null, a Short for HSSF workbooks or an XSSFColor for XSSF workbooks;
         * checkValidColor rejects anything else on the way in.
         */
        private Object bottomBorderColor;
        private short dataFormat;
        private Object fillBackgroundColor;
        private Object fillForegroundColor;
        private short fillPattern;
        private short fontIndex;
        private boolean hidden;
        private short indentation;
        private Object leftBorderColor;
        private boolean locked;
        private Object rightBorderColor;
        private short rotation;
        private Object topBorderColor;
        private short verticalAlignment;
        private boolean wrapText;

        /**
         * cloneStyle goes through the color setters, which can set hasChanged. It must run before
         * hasChanged is reset to false, or a fresh proxy would claim to be modified and
         * toCellStyle would skip returning orig.
         */
        CellStyleProxy(final CellStyle style) {
            cloneStyle(style);
            this.orig = style;
            this.hasChanged = false;
        }

        /**
         * Irreversible: there is no unlock, so a cached proxy stays read-only for its lifetime.
         */
        public void lock() {
            this.isLocked = true;
        }

        private void checkLocked() {
            if (this.isLocked) {
                throw new IllegalStateException("locked CellStyleProxy");
            }
        }

        /**
         * Accepts null, a Short on an HSSF workbook, or an XSSFColor on an XSSF workbook. For
         * example, an XSSFCellStyle passed to a setter on an HSSF workbook is not converted and
         * ends up here, where it raises IllegalArgumentException naming its class and "HSSF".
         */
        private void checkValidColor(final Object o) {
            if (o == null) {
                return;
            }
            if ((o instanceof Short) && workbook instanceof HSSFWorkbook) {
                return;
            }
            if ((o instanceof XSSFColor) && workbook instanceof XSSFWorkbook) {
                return;
            }
            throw new IllegalArgumentException(o.getClass()
                    + " is not a valid "
                    + (workbook instanceof HSSFWorkbook ? "HSSF" : "XSSF")
                    + " color");
        }

        /**
         * Short and boolean attributes are copied directly. Each color is obtained by passing the
         * whole style to the matching color setter, which extracts that color when the style's
         * class matches the workbook.
         */
        private void cloneStyle(final CellStyle style) {
            this.alignment = style.getAlignment();
            this.borderBottom = style.getBorderBottom();
            this.borderLeft = style.getBorderLeft();
            this.borderRight = style.getBorderRight();
            this.borderTop = style.getBorderTop();
            setBottomBorderColor(style);
            this.dataFormat = style.getDataFormat();
            setFillBackgroundColor(style);
            setFillForegroundColor(style);
            this.fillPattern = style.getFillPattern();
            this.fontIndex = style.getFontIndex();
            this.hidden = style.getHidden();
            this.indentation = style.getIndention();
            setLeftBorderColor(style);
            this.locked = style.getLocked();
            setRightBorderColor(style);
            this.rotation = style.getRotation();
            setTopBorderColor(style);
            this.verticalAlignment = style.getVerticalAlignment();
            this.wrapText = style.getWrapText();
        }

        /**
         * Unlike cloneStyle, this goes through every public setter. It therefore throws on a
         * locked proxy, sets hasChanged when any attribute differs, and applies the same color
         * conversion and validation to the other style's colors.
         */
        public void cloneStyleFrom(final CellStyle other) {
            setAlignment(other.getAlignment());
            setBorderBottom(other.getBorderBottom());
            setBorderLeft(other.getBorderLeft());
            setBorderRight(other.getBorderRight());
            setBorderTop(other.getBorderTop());
            setBottomBorderColor(other);
            setDataFormat(other.getDataFormat());
            setFillBackgroundColor(other);
            setFillForegroundColor(other);
            setFillPattern(other.getFillPattern());
            setFont(other.getFontIndex());
            setHidden(other.getHidden());
            setIndention(other.getIndention());
            setLeftBorderColor(other);
            setLocked(other.getLocked());
            setRightBorderColor(other);
            setRotation(other.getRotation());
            setTopBorderColor(other);
            setVerticalAlignment(other.getVerticalAlignment());
            setWrapText(other.getWrapText());
        }

        /**
         * Short and boolean overloads OR in the comparison, so an already-set flag is never
         * cleared.
         */
        private void updateChangeFlag(final short oldVal, final short newVal) {
            this.hasChanged = this.hasChanged || oldVal != newVal;
        }

        private void updateChangeFlag(final boolean oldVal,
                final boolean newVal) {
            this.hasChanged = this.hasChanged || oldVal != newVal;
        }

        /**
         * Cases: a set flag stays set; null to null is no change; null to a value is a change.
         * Otherwise equals decides, so a value changed to null counts as a change because
         * equals(null) is false.
         */
        private void updateChangeFlag(final Object oldVal, final Object newVal) {
            if (this.hasChanged) {
                return;
            }
            if (oldVal == null && newVal == null) {
                return;
            }
            if (oldVal == null) {
                assert newVal != null;
                this.hasChanged = true;
                return;
            }
            this.hasChanged = !oldVal.equals(newVal);
        }

        /**
         * Each non-color setter follows the same order: refuse when locked, record whether the
         * value differs, then store it.
         */
        public void setAlignment(final short align) {
            checkLocked();
            updateChangeFlag(this.alignment, align);
            this.alignment = align;
        }

        public void setBorderBottom(final short border) {
            checkLocked();
            updateChangeFlag(this.borderBottom, border);
            this.borderBottom = border;
        }

        public void setBorderLeft(final short border) {
            checkLocked();
            updateChangeFlag(this.borderLeft, border);
            this.borderLeft = border;
        }

        public void setBorderRight(final short border) {
            checkLocked();
            updateChangeFlag(this.borderRight, border);
            this.borderRight = border;
        }

        public void setBorderTop(final short border) {
            checkLocked();
            updateChangeFlag(this.borderTop, border);
            this.borderTop = border;
        }

        /**
         * Conversion order: a color Expr accepted by ExcelWriter.colorQ is reduced to a triplet
         * and resolved by the color manager; a double[] of length three goes straight to the color
         * manager; a style of the workbook's own class yields its bottom border color; an
         * HSSFColor yields its Short index. Anything else is stored unchanged only if
         * checkValidColor accepts it.
         */
        public void setBottomBorderColor(Object color) {
            if ((color instanceof Expr) && ExcelWriter.colorQ((Expr) color)) {
                color = colorManager
                        .getColor(ExcelFontManager.toTriplet((Expr) color));
            } else if ((color instanceof double[])
                    && ((double[]) color).length == 3) {
                color = colorManager
                        .getColor((double[]) color);
            } else if ((color instanceof HSSFCellStyle)
                    && (workbook instanceof HSSFWorkbook)) {
                // The short from the HSSF getter is autoboxed to Short, which is the form
                // checkValidColor and toCellStyle expect for HSSF workbooks.
                color = ((HSSFCellStyle) color).getBottomBorderColor();
            } else if ((color instanceof XSSFCellStyle)
                    && (workbook instanceof XSSFWorkbook)) {
                // Uses the XSSFColor getter rather than the short index getter, so XSSF colors
                // keep their full value.
                color = ((XSSFCellStyle) color).getBottomBorderXSSFColor();
            } else if (color instanceof HSSFColor) {
                // Reduces an HSSFColor object to its Short index. This only passes validation on
                // an HSSF workbook.
                color = ((HSSFColor) color).getIndex();
            }
            // The lock check follows the conversion, so a locked proxy still converts the argument
            // before it throws.
            checkLocked();
            checkValidColor(color);
            updateChangeFlag(this.bottomBorderColor, color);
            this.bottomBorderColor = color;
        }

        public void setDataFormat(final short format) {
            checkLocked();
            updateChangeFlag(this.dataFormat, format);
            this.dataFormat = format;
        }

        /**
         * Same conversion chain as setBottomBorderColor, pulling the fill background color from a
         * matching style.
         */
        public void setFillBackgroundColor(Object color) {
            if ((color instanceof Expr) && ExcelWriter.colorQ((Expr) color)) {
                color = colorManager
                        .getColor(ExcelFontManager.toTriplet((Expr) color));
            } else if (color instanceof double[]
                    && ((double[]) color).length == 3) {
                color = colorManager
                        .getColor((double[]) color);
            } else if ((color instanceof HSSFCellStyle)
                    && (workbook instanceof HSSFWorkbook)) {
                color = ((HSSFCellStyle) color).getFillBackgroundColor();
            } else if ((color instanceof XSSFCellStyle)
                    && (workbook instanceof XSSFWorkbook)) {
                color = ((XSSFCellStyle) color).getFillBackgroundXSSFColor();
            } else if (color instanceof HSSFColor) {
                color = ((HSSFColor) color).getIndex();
            }
            checkLocked();
            checkValidColor(color);
            updateChangeFlag(this.fillBackgroundColor, color);
            this.fillBackgroundColor = color;
        }

        /**
         * Same conversion chain as setBottomBorderColor, pulling the fill foreground color from a
         * matching style.
         */
        public void setFillForegroundColor(Object color) {
            if ((color instanceof Expr) && ExcelWriter.colorQ((Expr) color)) {
                color = colorManager
                        .getColor(ExcelFontManager.toTriplet((Expr) color));
            } else if (color instanceof double[]
                    && ((double[]) color).length == 3) {
                color = colorManager
                        .getColor((double[]) color);
            } else if ((color instanceof HSSFCellStyle)
                    && (workbook instanceof HSSFWorkbook)) {
                color = ((HSSFCellStyle) color).getFillForegroundColor();
            } else if ((color instanceof XSSFCellStyle)
                    && (workbook instanceof XSSFWorkbook)) {
                color = ((XSSFCellStyle) color).getFillForegroundXSSFColor();
            } else if (color instanceof HSSFColor) {
                color = ((HSSFColor) color).getIndex();
            }
            checkLocked();
            checkValidColor(color);
            updateChangeFlag(this.fillForegroundColor, color);
            this.fillForegroundColor = color;
        }

        public void setFillPattern(final short pattern) {
            checkLocked();
            updateChangeFlag(this.fillPattern, pattern);
            this.fillPattern = pattern;
        }

        /**
         * Stores only the font index. toCellStyle resolves it to a font through
         * workbook.getFontAt.
         */
        public void setFont(final short index) {
            checkLocked();
            updateChangeFlag(this.fontIndex, index);
            this.fontIndex = index;
        }

        public void setHidden(final boolean hidden) {
            checkLocked();
            updateChangeFlag(this.hidden, hidden);
            this.hidden = hidden;
        }

        public void setIndention(final short indention) {
            checkLocked();
            updateChangeFlag(this.indentation, indention);
            this.indentation = indention;
        }

        /**
         * Same conversion chain as setBottomBorderColor, pulling the left border color from a
         * matching style.
         */
        public void setLeftBorderColor(Object color) {
            if ((color instanceof Expr) && ExcelWriter.colorQ((Expr) color)) {
                color = colorManager
                        .getColor(ExcelFontManager.toTriplet((Expr) color));
            } else if (color instanceof double[]
                    && ((double[]) color).length == 3) {
                color = colorManager
                        .getColor((double[]) color);
            } else if ((color instanceof HSSFCellStyle)
                    && (workbook instanceof HSSFWorkbook)) {
                color = ((HSSFCellStyle) color).getLeftBorderColor();
            } else if ((color instanceof XSSFCellStyle)
                    && (workbook instanceof XSSFWorkbook)) {
                color = ((XSSFCellStyle) color).getLeftBorderXSSFColor();
            } else if (color instanceof HSSFColor) {
                color = ((HSSFColor) color).getIndex();
            }
            checkLocked();
            checkValidColor(color);
            updateChangeFlag(this.leftBorderColor, color);
            this.leftBorderColor = color;
        }

        public void setLocked(final boolean locked) {
            checkLocked();
            updateChangeFlag(this.locked, locked);
            this.locked = locked;
        }

        /**
         * Same conversion chain as setBottomBorderColor, pulling the right border color from a
         * matching style.
         */
        public void setRightBorderColor(Object color) {
            if ((color instanceof Expr) && ExcelWriter.colorQ((Expr) color)) {
                color = colorManager
                        .getColor(ExcelFontManager.toTriplet((Expr) color));
            } else if (color instanceof double[]
                    && ((double[]) color).length == 3) {
                color = colorManager
                        .getColor((double[]) color);
            } else if ((color instanceof HSSFCellStyle)
                    && (workbook instanceof HSSFWorkbook)) {
                color = ((HSSFCellStyle) color).getRightBorderColor();
            } else if ((color instanceof XSSFCellStyle)
                    && (workbook instanceof XSSFWorkbook)) {
                color = ((XSSFCellStyle) color).getRightBorderXSSFColor();
            } else if (color instanceof HSSFColor) {
                color = ((HSSFColor) color).getIndex();
            }
            checkLocked();
            checkValidColor(color);
            updateChangeFlag(this.rightBorderColor, color);
            this.rightBorderColor = color;
        }

        public void setRotation(final short rotation) {
            checkLocked();
            updateChangeFlag(this.rotation, rotation);
            this.rotation = rotation;
        }

        /**
         * Same conversion chain as setBottomBorderColor, pulling the top border color from a
         * matching style.
         */
        public void setTopBorderColor(Object color) {
            if ((color instanceof Expr) && ExcelWriter.colorQ((Expr) color)) {
                color = colorManager
                        .getColor(ExcelFontManager.toTriplet((Expr) color));
            } else if (color instanceof double[]
                    && ((double[]) color).length == 3) {
                color = colorManager
                        .getColor((double[]) color);
            } else if ((color instanceof HSSFCellStyle)
                    && (workbook instanceof HSSFWorkbook)) {
                color = ((HSSFCellStyle) color).getTopBorderColor();
            } else if ((color instanceof XSSFCellStyle)
                    && (workbook instanceof XSSFWorkbook)) {
                color = ((XSSFCellStyle) color).getTopBorderXSSFColor();
            } else if (color instanceof HSSFColor) {
                color = ((HSSFColor) color).getIndex();
            }
            checkLocked();
            checkValidColor(color);
            updateChangeFlag(this.topBorderColor, color);
            this.topBorderColor = color;
        }

        public void setVerticalAlignment(final short align) {
            checkLocked();
            updateChangeFlag(this.verticalAlignment, align);
            this.verticalAlignment = align;
        }

        public void setWrapText(final boolean wrapText) {
            checkLocked();
            updateChangeFlag(this.wrapText, wrapText);
            this.wrapText = wrapText;
        }

        private int combineShorts(final short s1, final short s2) {
            // Masking keeps a negative short from sign-extending over the other half. For example,
            // s1 = -1 and s2 = 2 give 0xFFFF0002, whereas without the mask (int) -1 would set all
            // 32 bits.
            return (0xFFFF & (int) s1) << 16 | (0xFFFF & (int) s2);
        }

        @Override
        public int hashCode() {
            final int prime = 17;
            int result = 31;
            // Mixing in the manager's hash keeps it consistent with equals, which requires the
            // same outer manager.
            result = prime * result + CellStyleManager.this.hashCode();
            result = prime * result
                    + combineShorts(this.alignment, this.borderBottom);
            result = prime * result
                    + combineShorts(this.borderLeft, this.borderRight);
            result = prime * result
                    + combineShorts(this.borderTop, this.fillPattern);
            result = prime
                    * result
                    + ((this.bottomBorderColor == null) ? 0 : this.bottomBorderColor
                            .hashCode());
            result = prime
                    * result
                    + ((this.fillBackgroundColor == null) ? 0 : this.fillBackgroundColor
                            .hashCode());
            result = prime
                    * result
                    + ((this.fillForegroundColor == null) ? 0 : this.fillForegroundColor
                            .hashCode());
            result = prime * result
                    + combineShorts(this.fontIndex, this.indentation);
            result = prime * result
                    + combineShorts(this.dataFormat, this.indentation);
            result = prime
                    * result
                    + ((this.leftBorderColor == null) ? 0
                            : this.leftBorderColor.hashCode());
            result = prime
                    * result
                    + ((this.rightBorderColor == null) ? 0
                            : this.rightBorderColor.hashCode());
            result = prime * result
                    + combineShorts(this.rotation, this.verticalAlignment);
            result = prime
                    * result
                    + ((this.topBorderColor == null) ? 0 : this.topBorderColor
                            .hashCode());
            // Each boolean adds a value in its own hex digit position, so the eight combinations
            // give distinct sums. For example, hidden true, wrapText false and locked true add
            // 0xF00000 + 0xF00 + 0xF0 = 0xF00FF0. Int overflow in the steps above simply wraps.
            result = result + (this.hidden ? 0xF00000 : 0xF0000)
                    + (this.wrapText ? 0xF000 : 0xF00)
                    + (this.locked ? 0xF0 : 0xF);
            return result;
        }

        /**
         * Compares every styling attribute but not orig, hasChanged or isLocked. This lets an
         * unlocked query proxy find the locked cache key built from an existing style with the
         * same values.
         */
        @Override
        public boolean equals(final Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof CellStyleProxy)) {
                return false;
            }
            final CellStyleProxy other = (CellStyleProxy) obj;
            // Proxies from different managers never match, since their styles belong to different
            // workbooks.
            if (!getOuterType().equals(other.getOuterType())) {
                return false;
            }
            if (this.alignment != other.alignment) {
                return false;
            }
            if (this.borderBottom != other.borderBottom) {
                return false;
            }
            if (this.borderLeft != other.borderLeft) {
                return false;
            }
            if (this.borderRight != other.borderRight) {
                return false;
            }
            if (this.borderTop != other.borderTop) {
                return false;
            }
            // Color fields are compared null-aware with equals, which works because the stored
            // forms are Short and XSSFColor rather than the raw arguments.
            if (this.bottomBorderColor == null) {
                if (other.bottomBorderColor != null) {
                    return false;
                }
            } else if (!this.bottomBorderColor
                    .equals(other.bottomBorderColor)) {
                return false;
            }
            if (this.dataFormat != other.dataFormat) {
                return false;
            }
            if (this.fillBackgroundColor == null) {
                if (other.fillBackgroundColor != null) {
                    return false;
                }
            } else if (!this.fillBackgroundColor
                    .equals(other.fillBackgroundColor)) {
                return false;
            }
            if (this.fillForegroundColor == null) {
                if (other.fillForegroundColor != null) {
                    return false;
                }
            } else if (!this.fillForegroundColor
                    .equals(other.fillForegroundColor)) {
                return false;
            }
            if (this.fillPattern != other.fillPattern) {
                return false;
            }
            if (this.fontIndex != other.fontIndex) {
                return false;
            }
            if (this.hidden != other.hidden) {
                return false;
            }
            if (this.indentation != other.indentation) {
                return false;
            }
            if (this.leftBorderColor == null) {
                if (other.leftBorderColor != null) {
                    return false;
                }
            } else if (!this.leftBorderColor.equals(other.leftBorderColor)) {
                return false;
            }
            if (this.locked != other.locked) {
                return false;
            }
            if (this.rightBorderColor == null) {
                if (other.rightBorderColor != null) {
                    return false;
                }
            } else if (!this.rightBorderColor.equals(other.rightBorderColor)) {
                return false;
            }
            if (this.rotation != other.rotation) {
                return false;
            }
            if (this.topBorderColor == null) {
                if (other.topBorderColor != null) {
                    return false;
                }
            } else if (!this.topBorderColor.equals(other.topBorderColor)) {
                return false;
            }
            if (this.verticalAlignment != other.verticalAlignment) {
                return false;
            }
            if (this.wrapText != other.wrapText) {
                return false;
            }
            return true;
        }

        private CellStyleManager getOuterType() {
            return CellStyleManager.this;
        }

        /**
         * Resolves the proxy to a workbook style in three stages. An unmodified proxy returns its
         * source, a modified one first tries the cache, and only on a miss is a new style created
         * in the workbook.
         */
        public CellStyle toCellStyle() {
            // Skips the map entirely. This matters when orig was never cached, for instance a
            // style added to the workbook after the manager was built.
            if (!this.hasChanged) {
                return this.orig;
            }
            // A hit returns a style that already has exactly these values, so repeated requests
            // for the same look share one workbook style.
            final CellStyle cached = CellStyleManager.this.cache
                    .get(this);
            if (cached != null) {
                return cached;
            }
            // The new style is added to the workbook immediately, so it exists there even though
            // nothing else refers to it yet.
            final CellStyle s = workbook.createCellStyle();
            s.setAlignment(this.alignment);
            s.setBorderBottom(this.borderBottom);
            s.setBorderLeft(this.borderLeft);
            s.setBorderRight(this.borderRight);
            s.setBorderTop(this.borderTop);
            s.setDataFormat(this.dataFormat);
            s.setFillPattern(this.fillPattern);
            // Font index to font object: the index must name a font that already exists in this
            // workbook.
            s.setFont(workbook
                    .getFontAt(this.fontIndex));
            s.setHidden(this.hidden);
            s.setIndention(this.indentation);
            s.setLocked(this.locked);
            s.setRotation(this.rotation);
            s.setVerticalAlignment(this.verticalAlignment);
            s.setWrapText(this.wrapText);
            // Colors are written through the format-specific subclass, because the stored forms
            // differ: XSSFColor objects here and Short indexes in the HSSF branch below. A null
            // color is left at the new style's default.
            if (s instanceof XSSFCellStyle) {
                final XSSFCellStyle style = ((XSSFCellStyle) s);
                if (this.fillForegroundColor instanceof XSSFColor) {
                    style.setFillForegroundColor((XSSFColor) this.fillForegroundColor);
                } else {
                    assert this.fillForegroundColor == null;
                }
                if (this.bottomBorderColor instanceof XSSFColor) {
                    style.setBottomBorderColor((XSSFColor) this.bottomBorderColor);
                } else {
                    assert this.bottomBorderColor == null;
                }
                if (this.leftBorderColor instanceof XSSFColor) {
                    style.setLeftBorderColor((XSSFColor) this.leftBorderColor);
                } else {
                    assert this.leftBorderColor == null;
                }
                if (this.rightBorderColor instanceof XSSFColor) {
                    style.setRightBorderColor((XSSFColor) this.rightBorderColor);
                } else {
                    assert this.rightBorderColor == null;
                }
                if (this.topBorderColor instanceof XSSFColor) {
                    style.setTopBorderColor((XSSFColor) this.topBorderColor);
                } else {
                    assert this.topBorderColor == null;
                }
                if (this.fillBackgroundColor instanceof XSSFColor) {
                    style.setFillBackgroundColor((XSSFColor) this.fillBackgroundColor);
                } else {
                    assert this.fillBackgroundColor == null;
                }
            } else if (s instanceof HSSFCellStyle) {
                // Short values are unboxed into the HSSF index setters. The asserts record that
                // checkValidColor allows only Short or null on an HSSF workbook.
                final HSSFCellStyle style = (HSSFCellStyle) s;
                if (this.fillForegroundColor instanceof Short) {
                    style.setFillForegroundColor((Short)this.fillForegroundColor);
                } else {
                    assert this.fillForegroundColor == null;
                }
                if (this.bottomBorderColor instanceof Short) {
                    style.setBottomBorderColor((Short) this.bottomBorderColor);
                } else {
                    assert this.bottomBorderColor == null;
                }
                if (this.leftBorderColor instanceof Short) {
                    style.setLeftBorderColor((Short) this.leftBorderColor);
                } else {
                    assert this.leftBorderColor == null;
                }
                if (this.rightBorderColor instanceof Short) {
                    style.setRightBorderColor((Short) this.rightBorderColor);
                } else {
                    assert this.rightBorderColor == null;
                }
                if (this.topBorderColor instanceof Short) {
                    style.setTopBorderColor((Short) this.topBorderColor);
                } else {
                    assert this.topBorderColor == null;
                }
                if (this.fillBackgroundColor instanceof Short) {
                    style.setFillBackgroundColor((Short) this.fillBackgroundColor);
                } else {
                    assert this.fillBackgroundColor == null;
                }
            } else {
                // Reached only when the workbook creates a style of neither class; the attributes
                // are still cached below.
                assert false : "CellStyle is an instance of " + s.getClass();
            }
            // A locked proxy is already safe to use as a key. An unlocked one may still be changed
            // by its caller, so a separate locked copy built from the new style is stored instead,
            // keeping the map key immutable.
            if (this.isLocked) {
                CellStyleManager.this.cache.put(this, s);
            } else {
                CellStyleManager.this.cache(s);
            }
            return s;
        }
    }
}
