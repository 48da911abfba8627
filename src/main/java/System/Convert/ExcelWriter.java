package System.Convert;

import static System.Convert.ExcelDump.*;

import com.wolfram.jlink.Expr;
import com.wolfram.jlink.ExprFormatException;
import com.wolfram.jlink.KernelLink;
import com.wolfram.jlink.StdLink;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.hpsf.SummaryInformation;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Hyperlink;
import org.apache.poi.ss.usermodel.Picture;
import org.apache.poi.ss.usermodel.RichTextString;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 ********************************************************************************
 ********************************************************************************
 Generates Excel files from Mathematica expressions
 ********************************************************************************
 ********************************************************************************
 */
public class ExcelWriter {

    public enum ExcelFormat {

        HSSF,
        XSSF;

        public static ExcelFormat formatOf(final String fileName) {
            // The suffix test ignores case and does not require a dot. Every name not ending in
            // "xlsx" maps to HSSF. A null name throws NullPointerException.
            return fileName.toLowerCase().endsWith("xlsx") ? XSSF : HSSF;
        }
    }

    /**
     * The Excel internal document workbook that we use to store and then export
     * the table data.
     */
    private final Workbook workbook;

    /**
     ****************************************************************************
     **** The font manager: simply handles font creation and retrieval
     **** efficiently
     ****************************************************************************
     */
    private final ExcelFontManager fontManager;

    /**
     ****************************************************************************
     **** The cell style manager: simply handles cell style creation and
     **** retrieval efficiently
     ****************************************************************************
     */
    private final CellStyleManager cellStyleManager;

    /**
     * Whether or not we should use style information
     */
    private boolean hasFormat = true;

    /**
     ****************************************************************************
     **** The Head of the object we should use for dates.
     ****************************************************************************
     */
    private Expr dateObject = NULL;

    /**
     * The default author name for files we create
     */
    private static final String WORKBOOK_AUTHOR = "Wolfram Mathematica";

    /**
     * The author name for files we create
     */
    private String workbookAuthor = WORKBOOK_AUTHOR;

    /**
     * An array mapping indices to calendar fields. This is a hack to convert
     * Expr date lists to Java date objects
     */
    private static final int[] DATE_FIELDS = { Calendar.YEAR,
            Calendar.MONTH, Calendar.DATE, Calendar.HOUR_OF_DAY,
            Calendar.MINUTE, Calendar.SECOND };

    /**
     * A thread local to keep track of different date formats in different
     * threads
     */
    private static final ThreadLocal<DateFormat> dateformats = new ThreadLocal<>();

    /**
     * Group 1 is a run of m that is not preceded by "h" or "h:" and not followed by "s" or ":s",
     * so minute runs stay lower case. Group 2 takes any run of three or more m as a month,
     * whatever its neighbours. For example, in "mm/dd h:mm" only the first run becomes "MM".
     */
    private static final Pattern monthPattern = Pattern
            .compile("(?<!h:?|m)(m+)(?!:?s|m)|(m{3,})");
    /**
     * This matches runs of ASCII letters other than h, H, m, M, d, y, a and s. Those runs are
     * quoted later so that SimpleDateFormat prints them literally. For example, "yyyy Q" becomes
     * "yyyy 'Q'".
     */
    private static final Pattern nonDateLetter = Pattern
            .compile("([a-zA-Z&&[^hHmMdyas]]+)");
    private static final String nonDateLetterReplacement = "\'$1\'";

    // Cache of converted date format patterns, kept for the writer's lifetime
    private final Map<String, String> dateFormatCache = new HashMap<>();

    /**
     * Create an excel writer that will keep track of fonts
     *
     * @param format
     *            the Excel file format to create
     */
    public ExcelWriter(final ExcelFormat format) {
        // Every value other than XSSF falls to HSSF. A null format throws NullPointerException at
        // the switch.
        switch (format) {
        case XSSF:
            this.workbook = new XSSFWorkbook();
            break;
        default:
            this.workbook = new HSSFWorkbook();
            break;
        }
        this.fontManager = new ExcelFontManager(this.workbook);
        // The style manager takes the font manager, so the font manager has to exist first.
        this.cellStyleManager = new CellStyleManager(this.workbook,
                this.fontManager);
    }

    /**
     * Validates whether a file exists and can be written to.
     *
     * @param file
     *            the file to validate
     * @return true if the file can be written to
     */
    static boolean canWrite(final File file) {
        // When the file does not exist, it is created empty as a side effect and left on disk.
        // createNewFile returns false if something else created the file first. An IOException,
        // for example from a missing parent directory, gives false.
        if (file.exists()) {
            return file.canWrite();
        } else {
            try {
                if (!file.createNewFile()) {
                    return false;
                }
            } catch (final IOException e) {
                debugException(e);
                return false;
            }
            return file.canWrite();
        }
    }

    /**
     * Validates whether or not a file exists and can be written to
     *
     * @param file
     * @return whether or not this file can be written to
     */
    static boolean canWrite(final String file) {
        return canWrite(new File(file));
    }

    /**
     ****************************************************************************
     **** Whether or not we have format information
     **** <p>
     **** Default is {@code true}
     *****************************************************************************
     */
    public boolean hasFormat() {
        return this.hasFormat;
    }

    /**
     ****************************************************************************
     **** Sets whether or not we have Excel formatting effects.
     **** <p>
     **** @param hasFormat
     **** whether or not we have Excel formatting effects
     ****************************************************************************
     */
    public void hasFormat(final boolean hasFormat) {
        this.hasFormat = hasFormat;
    }

    /**
     ****************************************************************************
     **** Returns whether or not we should use a Date Object. If not, then we use
     **** DateList instead
     **** <p>
     **** @return
     **** whether or not we should use a date head
     ****************************************************************************
     */
    public boolean isUseDateObject() {
        return this.getDateObject() != null
                && !this.getDateObject().equals(NULL);
    }

    /**
     ****************************************************************************
     **** Sets what we should use as a wrapper for date lists
     **** <p>
     **** @param dateObject
     **** the wrapper to use for dates, if any
     ****************************************************************************
     */
    public void setDateObject(final Expr dateObject) {
        // null is stored as NULL, so dateObject is never null afterwards.
        this.dateObject = dateObject == null ? NULL : dateObject;
    }

    /**
     ****************************************************************************
     **** Returns the date wrapper in use
     **** <p>
     **** @return dateObject
     **** the wrapper to use for dates, if any
     ****************************************************************************
     */
    public Expr getDateObject() {
        return this.dateObject;
    }

    /**
     ****************************************************************************
     **** The author's name used for excel files<br>
     **** Note: This defaults to {@value #WORKBOOK_AUTHOR}
     ****************************************************************************
     */
    public String getAuthor() {
        return this.workbookAuthor;
    }

    /**
     ****************************************************************************
     **** Sets the author's name to use for excel files<br>
     ****************************************************************************
     */
    public void setAuthor(final String name) {
        // A null name becomes the empty string.
        this.workbookAuthor = name == null ? "" : name;
    }

    private void modifyMetaData() {
        if (this.workbook instanceof XSSFWorkbook) {
            this.modifyXSSFMetaData();
        } else if (this.workbook instanceof HSSFWorkbook) {
            this.modifyHSSFMetaData();
        }
    }

    /**
     * Update the Author's name
     */
    private void modifyHSSFMetaData() {
        assert this.workbook instanceof HSSFWorkbook;

        // A new workbook has no summary information until it is created here.
        ((HSSFWorkbook) this.workbook).createInformationProperties();
        final SummaryInformation info = ((HSSFWorkbook) this.workbook)
                .getSummaryInformation();

        info.setAuthor(this.getAuthor());
    }

    /**
     * Update the Author's name
     */
    private void modifyXSSFMetaData() {
        assert this.workbook instanceof XSSFWorkbook;

        ((XSSFWorkbook) this.workbook).getProperties().getCoreProperties()
                .setCreator(this.getAuthor());
    }

    /**
     * Write the table to an Excel file
     *
     * @param file
     *            the file to export to.
     * @throws IOException
     */
    public void writeFile(final File file) throws IOException {
        // Creating the stream truncates or creates the file. It is closed even if writing fails,
        // which can leave a partial file.
        final OutputStream outputStream = new FileOutputStream(file);

        try {
            this.writeFile(outputStream);
        } finally {
            outputStream.close();
        }
    }

    /**
     * Write the table to an Excel file
     *
     * @param filePath
     *            the file to export to.
     * @throws IOException
     */
    public void writeFile(final String filePath) throws IOException {
        final OutputStream outputStream = new FileOutputStream(filePath);

        try {
            this.writeFile(outputStream);
        } finally {
            outputStream.close();
        }
    }

    /**
     * Write the table to an Excel file
     *
     * @throws IOException
     */
    public void writeFile(final OutputStream outputStream) throws IOException {
        // Metadata is refreshed on every write, so the author set most recently is the one saved.
        this.modifyMetaData();

        // The stream is not closed here. The caller owns it.
        this.workbook.write(outputStream);
    }

    /**
     * Fails before touching the workbook if the sheet names and sheets differ in count. The formula
     * and image arrays may be shorter. The order within each sheet matters: values, then formulas
     * over the same cells, then merges, then styles. Styles come last because they read the
     * current cell style and may rewrite the content.
     */
    public Expr write(final String[] sheetNames, final Expr[][][] sheets,
            final Expr[][][] formulas, final Expr[][][] imageData) {
        final int numSheets = sheets.length;
        final int numFormulaSheets = formulas.length;
        final int numSheetImages = imageData.length;
        if (sheetNames.length != numSheets) {
            return FAILED;
        }

        final KernelLink ml = StdLink.getLink();
        for (int i = 0; i < numSheets; i++) {
            // The interrupt check runs between sheets. Sheets already written stay in the
            // workbook.
            if (ml.wasInterrupted()) {
                return ABORTED;
            }

            /* Write the contents of the sheet; a rejected sheet name fails the write */
            if (FAILED.equals(this.writeSheet(sheetNames[i], sheets[i]))) {
                return FAILED;
            }

            if (i < numFormulaSheets) {
                /*
                 * If we need to write formula cells, write them here
                 */
                this.writeFormulaData(sheetNames[i], formulas[i]);
            }

            if (this.hasFormat) {
                /*
                 * Add the merged cells
                 */
                this.addMergedCells(sheetNames[i], sheets[i]);
                /*
                 * Add the style
                 */
                this.writeSheetFormat(sheetNames[i], sheets[i]);
            }
        }

        // With no image groups neither branch writes anything.
        if (numSheetImages == 1) {
            if (ml.wasInterrupted()) {
                return ABORTED;
            }

            /*
             * A single image sheet is named "Image"; several are numbered
             * starting from "Image1".
             */
            this.writeImageData("Image", imageData[0]);
        } else {
            for (int i = 0; i < numSheetImages; i++) {
                if (ml.wasInterrupted()) {
                    return ABORTED;
                }
                this.writeImageData("Image" + (i + 1), imageData[i]);
            }
        }
        return TRUE;
    }

    private Sheet getSheet(final int sheetNumber) {
        return ExcelDump.getSheet(this.workbook, sheetNumber, "Export");
    }

    /**
     * Returns the existing sheet, or a new one. It returns null, after posting Export::noelem, if
     * POI rejects the name, for example because it is too long. The public overloads turn that
     * null into FAILED.
     */
    private Sheet getSheet(final String title) {
        Sheet sheet = ExcelDump.getSheet(this.workbook, title, null);

        if (sheet == null) {
            try {
                sheet = this.workbook.createSheet(title);
            } catch (final IllegalArgumentException e) {
                /*
                 * The sheet name was rejected, e.g. because it is too long.
                 */
                debugException(e);
                StdLink.getLink().message("Export::noelem", new String[] {
                        title, "XLS" });
            }
        }

        return sheet;
    }

    public Expr writeFormulaData(final int sheetNumber, final Expr[][] aTable) {
        final Sheet sheet = this.getSheet(sheetNumber);
        if (sheet == null) {
            return FAILED;
        } else {
            this.writeFormulaData(sheet, aTable);
            return NULL;
        }
    }

    public Expr writeFormulaData(final String sheetName, final Expr[][] aTable) {
        final Sheet sheet = this.getSheet(sheetName);
        if (sheet == null) {
            return FAILED;
        } else {
            this.writeFormulaData(sheet, aTable);
            return NULL;
        }
    }

    private void writeFormulaData(final Sheet sheet, final Expr[][] aTable) {
        final int numRows = aTable.length;
        final KernelLink ml = StdLink.getLink();

        for (int i = 0; i < numRows; i++) {
            this.writeFormulaRow(sheet, i, aTable[i]);
            if (ml.wasInterrupted()) {
                return;
            }
        }
    }

    private void writeFormulaRow(final Sheet sheet, final int rowNumber,
            final Expr[] aRow) {
        final Row r = this.getRow(sheet, rowNumber);

        // Go through the cells in the row
        final KernelLink ml = StdLink.getLink();
        final int numColumns = aRow.length;
        for (int i = 0; i < numColumns; i++) {
            // Write the data as a formula
            this.writeFormulaCell(sheet, r, i, aRow[i]);
            if (ml.wasInterrupted()) {
                return;
            }
        }
    }

    private void writeFormulaCell(final Sheet sheet, final Row row,
            final int columnIndex, final Expr cellEntry) {
        final Cell cell = this.getCell(row, columnIndex);

        /*
         * Note: the empty string can never be a cell formula
         */
        if (cellEntry.stringQ() && !EMPTY_STRING.equals(cellEntry)) {
            try {
                try {
                    cell.setCellFormula(cellEntry.asString());
                } catch (final ExprFormatException e) {
                    assert false : e;
                    debugException(e);
                    /*
                     * We will try this method...
                     */
                    cell.setCellFormula(cellEntry.toString());
                }
            } catch (final IllegalArgumentException e) {
                /*
                 * This should occur if the formula is not valid
                 */
                debugException(e);
            }
        }
    }

    public Expr writeSheet(final int sheetNumber, final Expr[][] aTable) {
        final Sheet sheet = this.getSheet(sheetNumber);
        if (sheet == null) {
            return FAILED;
        } else {
            this.writeSheet(sheet, aTable);
            return NULL;
        }
    }

    public Expr writeSheet(final String sheetName, final Expr[][] aTable) {
        final Sheet sheet = this.getSheet(sheetName);
        if (sheet == null) {
            return FAILED;
        } else {
            this.writeSheet(sheet, aTable);
            return NULL;
        }
    }

    private void writeSheet(final Sheet sheet, final Expr[][] aTable) {
        final int numRows = aTable.length;
        final KernelLink ml = StdLink.getLink();

        for (int i = 0; i < numRows; i++) {
            this.writeRow(sheet, i, aTable[i]);
            if (ml.wasInterrupted()) {
                return;
            }
        }
    }

    /**
     * Existing rows are reused, so the value, formula and style passes all work on the same Row.
     */
    private Row getRow(final Sheet sheet, final int rowIndex) {
        Row row = sheet.getRow(rowIndex);
        if (row == null) {
            row = sheet.createRow(rowIndex);
        }
        return row;
    }

    private Cell getCell(final Row row, final int cellIndex) {
        // getLastCellNum is one more than the highest column present, or -1 for an empty row.
        // Indices below it are looked up and the rest are created. writeRow fills columns in
        // order, so later passes find the cells it made.
        if (cellIndex < row.getLastCellNum()) {
            return row.getCell(cellIndex);
        } else {
            return row.createCell(cellIndex);
        }
    }

    private void writeRow(final Sheet sheet, final int rowNumber,
            final Expr[] aRow) {
        // Go through the cells in the row
        final int numColumns = aRow.length;
        final KernelLink ml = StdLink.getLink();

        final Row r = this.getRow(sheet, rowNumber);
        for (int i = 0; i < numColumns; i++) {
            this.writeCell(r, i, aRow[i]);
            if (ml.wasInterrupted()) {
                return;
            }
        }
    }

    private static boolean numberQ(final Expr expr) {
        return expr.integerQ() || expr.realQ() || expr.rationalQ();
    }

    private boolean dateQ(final Expr expr) {
        return this.dateQ(expr, false);
    }

    /**
     * A bare list counts as a date only as {y, m, d} with integers, or as six entries whose first
     * five are integers and whose last is any number. Inside the date head, one to six integers
     * also count, so {y} and {y, m} are accepted there but not as bare lists.
     */
    private boolean dateQ(final Expr expr, final boolean unwrapped) {
        if (!unwrapped && this.isUseDateObject()
                && this.getDateObject().equals(expr.head())) {
            return this.dateQ(expr.part(1), true);
        }
        if (!expr.listQ()) {
            return false;
        }
        if (expr.length() == 3) {
            if (expr.part(1).integerQ() && expr.part(2).integerQ()
                    && expr.part(3).integerQ()) {
                return true;
            }
        } else if (expr.length() == 6) {
            if (expr.part(1).integerQ() && expr.part(2).integerQ()
                    && expr.part(3).integerQ() && expr.part(4).integerQ()
                    && expr.part(5).integerQ() && numberQ(expr.part(6))) {
                return true;
            }
        }
        if (!unwrapped) {
            return false;
        }
        int c = expr.length();
        if (c == 0 || c > 6) {
            return false;
        }
        while (c > 0) {
            if (!expr.part(c--).integerQ()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Only the first three arguments are checked. A fourth (opacity) argument may be anything.
     */
    static boolean colorQ(final Expr expr) {
        if (!expr.head().equals(RGBCOLOR)) {
            return false;
        }
        if (expr.length() != 3 && expr.length() != 4) {
            return false;
        }
        for (int c = 3; c > 0; c--) {
            if (!numberQ(expr.part(c))) {
                return false;
            }
        }
        return true;
    }

    /**
     * DateFormat instances are not thread-safe, so each thread keeps its own.
     * getDateFormat(String) applies a new pattern to the same instance on every call.
     */
    private static DateFormat getDateFormat() {
        DateFormat dateFormat = dateformats.get();
        if (dateFormat == null) {
            dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM,
                    DateFormat.SHORT);
            dateformats.set(dateFormat);
        }
        return dateFormat;
    }

    /**
     * Converts the given date format string to something that SimpleDateFormat
     * can use.
     *
     * @param dateFormat
     *            an Excel date format to convert
     * @return a converted date format that can be used by SimpleDateFormat
     */
    private String toDateFormatPattern(final String dateFormat) {
        String ret = this.dateFormatCache.get(dateFormat);
        if (ret != null) {
            return ret;
        }

        String format = dateFormat;

        /*
         * Two single quotes in a row denotes a single quote, so literal single
         * quotes are doubled. Backslash-escaped characters are wrapped in
         * single quotes so SimpleDateFormat does not interpret them.
         */
        format = format.replace("'", "''").replaceAll("\\\\(.)",
                nonDateLetterReplacement);

        /* Keep track of quote locations */
        final List<Integer> quotes = new ArrayList<>();

        /* Is it 12 hour or 24 hour format? */
        boolean twelveHourHasAmPm = false;

        /* Find all quotation marks in the string */
        int pos = -1;
        // The positions are taken after the single quotes were doubled but before the double
        // quotes are turned into single quotes. That swap is one character for one, so the
        // positions still hold afterwards. A double quote next to a single quote is recorded here
        // too, even though it is not converted.
        while ((pos = format.indexOf("\"", pos + 1)) >= 0) {
            quotes.add(pos);
        }

        /*
         * Convert all double quotes that are not next to a single quote mark
         * to single quotes.
         */
        format = format.replaceAll("(?<!')\"(?!')", "'");

        /* Replace the AM/PM declaration with 'a' */
        pos = -1;
        while ((pos = format.indexOf("AM/PM", pos + 1)) >= 0) {
            twelveHourHasAmPm = true;
            /*
             * Check if in quotes
             */
            int i;
            // i ends up as the number of recorded quotes before pos. An even count means pos is
            // outside any quoted section.
            for (i = 0; i < quotes.size(); i++) {
                /* Assume all quotation marks are beginning quotes first */
                if (pos > quotes.get(i)) {
                    continue;
                } else {
                    break;
                }
            }

            /*
             * An even number of preceding quotes means we are outside of a
             * quoted section.
             */
            if (0 == i % 2) {
                format = format.substring(0, pos) + "a"
                        + format.substring(pos + "AM/PM".length());

                /*
                 * Adjust the position of all quotation marks further along in
                 * the tracking list
                 */
                while (i < quotes.size()) {
                    // Five characters were replaced by one, so every quote after this point moves
                    // four places to the left.
                    quotes.set(i, quotes.get(i) - ("AM/PM".length() - 1));
                    i++;
                }
            }
        }

        /*
         * If the user did not specify A/PM, then we should use a 24 hour format
         * with a capital H
         */
        if (!twelveHourHasAmPm) {
            pos = -1;
            final StringBuilder b = new StringBuilder(format);
            while ((pos = format.indexOf("h", pos + 1)) >= 0) {
                /*
                 * Check if in quotes
                 */
                int i;
                for (i = 0; i < quotes.size(); i++) {
                    /*
                     * Assume all quotation marks are beginning quotes first
                     */
                    if (pos > quotes.get(i)) {
                        continue;
                    } else {
                        break;
                    }
                }

                if (0 == i % 2) {
                    b.replace(pos, pos + 1, "H");
                }
            }
            format = b.toString();
        }

        /*
         * Convert month letters to upper case
         */
        final Matcher matcher = monthPattern.matcher(format);
        final StringBuffer buffer = new StringBuffer();
        while (matcher.find()) {
            /*
             * Check if in quotes
             */
            String group = matcher.group(1);
            if (group == null) {
                group = matcher.group(2);
            }
            assert group != null;

            int i;
            for (i = 0; i < quotes.size(); i++) {
                /*
                 * Assume all quotation marks are beginning quotes first
                 */
                if (matcher.start() > quotes.get(i)) {
                    continue;
                } else {
                    break;
                }
            }

            /*
             * See AM/PM for truth test
             */
            if (0 == i % 2) {
                group = group.toUpperCase();
            }
            matcher.appendReplacement(buffer, group);
        }
        matcher.appendTail(buffer);
        format = buffer.toString();
        buffer.delete(0, buffer.length());

        int prev = 0;

        // The quote positions are taken in pairs. Text between pairs has its stray letters quoted,
        // and each quoted section is copied as is, from its opening quote through its closing
        // quote.
        for (int i = 0; i < quotes.size(); i += 2) {
            buffer.append(nonDateLetter.matcher(
                    format.substring(prev, quotes.get(i))).replaceAll(
                    nonDateLetterReplacement));

            if (i + 1 < quotes.size()) {
                prev = quotes.get(i + 1) + 1;
            } else {
                /*
                 * An unmatched quote runs to the end of the pattern
                 */
                prev = format.length();
            }

            buffer.append(format.substring(quotes.get(i), prev));
        }

        if (prev < format.length()) {
            buffer.append(nonDateLetter.matcher(
                    format.substring(prev, format.length())).replaceAll(
                    nonDateLetterReplacement));
        }

        ret = buffer.toString();
        // The cache is keyed by the original Excel string and lives as long as this writer.
        // Entries are never removed.
        this.dateFormatCache.put(dateFormat, ret);

        return ret;
    }

    /**
     * Returns a format to use
     *
     * @param dateFormat
     *            the Excel date format to use
     * @return an appropriate format
     */
    private DateFormat getDateFormat(final String dateFormat) {
        DateFormat ret = getDateFormat();

        final String dateFormatString = this.toDateFormatPattern(dateFormat);

        try {
            // An invalid pattern makes applyPattern throw before anything changes, so the
            // previously applied pattern stays in effect.
            if (ret instanceof SimpleDateFormat) {
                ((SimpleDateFormat) ret).applyPattern(dateFormatString);
            } else {
                ret = new SimpleDateFormat(dateFormatString);
                dateformats.set(ret);
            }
        } catch (final IllegalArgumentException e) {
            debugException(e, System.err);
            if (ret == null) {
                ret = new SimpleDateFormat();
            }
        }
        return ret;
    }

    private void setDate(final Cell cell, final Expr expr,
            final CellStyleManager.CellStyleProxy proxy,
            final String cellFormat) {
        /*
         * Date conversion
         */
        Expr cExpr = expr;
        // dateObject is never null (see setDateObject), so this comparison needs no null check.
        if (this.dateObject.equals(cExpr.head())) {
            cExpr = cExpr.part(1);
        }

        final Calendar calendar = Calendar.getInstance();
        // Cleared fields fall back to the Calendar defaults, so {y} becomes midnight on the first
        // day of year y in the default time zone.
        calendar.clear();

        final CellStyleManager.CellStyleProxy temporaryProxy = proxy != null ? proxy
                : this.cellStyleManager.getProxy(cell.getCellStyle());

        final DataFormat format = this.workbook.createDataFormat();
        final short fmt;
        int length = cExpr.length();
        if (cellFormat == null) {
            switch (length) {
            case 1:
                fmt = format.getFormat("yyyy");
                break;
            case 2:
                fmt = format.getFormat("MMM yyyy");
                break;
            case 3:
                fmt = format.getFormat("dd/MMM/yyyy");
                break;
            case 4:
                fmt = format.getFormat("h AM/PM dd/MMM/yyyy");
                break;
            case 5:
                fmt = format.getFormat("dd/MMM/yyyy h:mm AM/PM");
                break;
            default:
                fmt = format.getFormat("dd/MMM/yyyy h:mm:ss AM/PM");
                break;
            }
        } else {
            fmt = format.getFormat(cellFormat);
        }
        temporaryProxy.setDataFormat(fmt);

        if (length == 6) {
            final int milliSeconds;
            try {
                // The seconds go in as milliseconds and the lenient calendar carries them over.
                // For example, 12.5 s becomes 12500 ms, that is 12 s and 500 ms. SECOND is skipped
                // below and stays cleared.
                milliSeconds = (int) Math.round(1000
                        * cExpr.part(6).asDouble());
                assert calendar.isLenient() : "Calendar instances are supposed to automatically roll over, so giving 52000 milliseconds should be the same as giving 52 seconds and 0 milliseconds";

                calendar.set(Calendar.MILLISECOND, milliSeconds);
            } catch (final ExprFormatException e) {
                assert false : e;
                debugException(e);
            }
            /*
             * Seconds are already set through the milliseconds
             */
            length--;
        }

        for (int i = length; i > 0; i--) {
            final int field;
            try {
                field = cExpr.part(i).asInt();
                // Calendar months start at zero, so an input of 5 is stored as 4.
                calendar.set(DATE_FIELDS[i - 1], i == 2 ? field - 1 : field);
            } catch (final ExprFormatException e) {
                assert false : e;
                debugException(e);
            }
        }

        final Date date = calendar.getTime();

        cell.setCellValue(date);

        /*
         * Dates that Excel cannot represent are written as text instead
         */
        if (!DateUtil.isValidExcelDate(cell.getNumericCellValue())) {
            cell.setCellValue(this.getDateFormat(
                    format.getFormat(fmt)).format(date));
        }

        // A style proxy passed in by the caller is locked and applied by that caller. Only the
        // temporary proxy made here is applied here.
        if (proxy == null) {
            temporaryProxy.lock();
            cell.setCellStyle(temporaryProxy.toCellStyle());
        }
    }

    private Expr getExprContent(final Expr expr) {
        Expr contentExpr = expr;
        // A Style with no arguments is left as it is and will be written as a label.
        if (this.hasFormat() && STYLE.equals(contentExpr.head())
                && contentExpr.length() > 0) {
            /*
             * If we have Style[content, ...] then we should take content as the
             * expression. The rest is the format.
             */
            contentExpr = contentExpr.part(1);
        }
        return contentExpr;
    }

    private void writeCell(final Row row, final int columnIndex,
            final Expr aCellEntry) {

        final Expr cellEntry = this.getExprContent(aCellEntry);

        final Cell cell = this.getCell(row, columnIndex);

        // The order of these checks matters. Numbers and True, False and Null are tested before
        // dates, so a plain integer is never taken as a date. Null leaves the cell created but
        // empty.
        if (numberQ(cellEntry)) {
            try {
                // numberQ has already accepted the entry, so a failure here is unexpected.
                // Rationals are stored as doubles.
                cell.setCellValue(cellEntry.asDouble());
            } catch (final ExprFormatException e) {
                throw new AssertionError(e);
            }
        } else if (cellEntry.equals(TRUE)) {
            cell.setCellValue(true);
        } else if (cellEntry.equals(FALSE)) {
            cell.setCellValue(false);
        } else if (cellEntry.equals(NULL)) {
            // do nothing
        } else if (dateQ(cellEntry)) {
            /*
             * Apply a date format to the time object
             */
            this.setDate(cell, cellEntry, null, null);
        } else if (cellEntry.head().equals(HYPERLINK) && cellEntry.length() > 0) {
            this.writeHyperlink(row, columnIndex, cellEntry);
        } else {
            /*
             * Write out the label for the translation value
             */
            this.writeLabel(row, columnIndex, cellEntry);
        }
    }

    private void writeHyperlink(final Row row, final int columnIndex,
            final Expr cellEntry) {

        /*
         * The text shown in the cell; defaults to the address
         */
        String friendlyName = null;

        /*
         * Check for: Hyperlink[address] or Hyperlink[text, address]
         */
        final String address;
        // If the second argument is a Rule, it is an option and the address is part 1. Otherwise
        // part 1 is the shown text and part 2 is the address.
        if (cellEntry.length() > 1 && !RULE.equals(cellEntry.part(2).head())) {
            friendlyName = this.getString(cellEntry.part(1));
            address = this.getString(cellEntry.part(2));
        } else {
            address = this.getString(cellEntry.part(1));
        }

        final Cell cell = this.getCell(row, columnIndex);
        final CreationHelper createHelper = this.workbook.getCreationHelper();

        final CellStyle oldStyle = cell.getCellStyle();
        final Font linkFont = this.fontManager.getFont(null, null, BLUE, (short) -1,
                null, false, false, null, ExcelFontManager.Underline.SINGLE,
                oldStyle);
        final CellStyleManager.CellStyleProxy proxy = this.cellStyleManager
                .getProxy(oldStyle);
        proxy.setFont(linkFont.getIndex());

        final Hyperlink hyperLink;

        if (address.startsWith("file://")) {
            if (friendlyName == null) {
                friendlyName = address.substring(7);
            }

            hyperLink = createHelper
                    .createHyperlink(Hyperlink.LINK_FILE);
        } else if (address.startsWith("mailto:")) {
            if (friendlyName == null) {
                friendlyName = address.substring(7);
            }

            hyperLink = createHelper
                    .createHyperlink(Hyperlink.LINK_EMAIL);
        } else {
            if (friendlyName == null) {
                friendlyName = address;
            }

            hyperLink = createHelper
                    .createHyperlink(Hyperlink.LINK_URL);
        }

        cell.setCellValue(friendlyName);
        hyperLink.setAddress(address);
        cell.setHyperlink(hyperLink);

        proxy.lock();
        cell.setCellStyle(proxy.toCellStyle());
    }

    private void writeLabel(final Row row, final int columnIndex,
            final Expr cellEntry) {
        final String contents = this.getString(cellEntry);

        final Cell cell = this.getCell(row, columnIndex);
        final RichTextString string = this.workbook.getCreationHelper()
                .createRichTextString(contents);
        cell.setCellValue(string);
    }

    private String getString(final Expr cellEntry) {
        String contents;
        try {
            contents = cellEntry.asString();
        } catch (final ExprFormatException e) {
            // For non-strings the text form is used, with surrounding double quotes removed when
            // there are any.
            contents = cellEntry.toString();
            if (contents.charAt(0) == '"'
                    && contents.charAt(contents.length() - 1) == '"') {
                contents = contents.substring(1, contents.length() - 1);
            }
        }
        return contents;
    }

    public Expr writeSheetFormat(final int sheetNumber, final Expr[][] aTable) {
        final Sheet sheet = this.getSheet(sheetNumber);
        if (sheet == null) {
            return FAILED;
        }
        this.writeSheetFormat(sheet, aTable);
        return NULL;
    }

    public Expr writeSheetFormat(final String sheetName, final Expr[][] aTable) {
        final Sheet sheet = this.getSheet(sheetName);
        if (sheet == null) {
            return FAILED;
        }
        this.writeSheetFormat(sheet, aTable);
        return NULL;
    }

    /**
     * This does nothing when formatting is off, even when reached through the public overloads.
     */
    private void writeSheetFormat(final Sheet sheet, final Expr[][] aTable) {
        if (!this.hasFormat()) {
            return;
        }

        final KernelLink ml = StdLink.getLink();
        final int numRows = aTable.length;
        for (int i = 0; i < numRows; i++) {
            this.writeRowFormat(sheet, i, aTable[i]);
            if (ml.wasInterrupted()) {
                return;
            }
        }
    }

    private void writeRowFormat(final Sheet sheet, final int rowNumber,
            final Expr[] aRow) {
        final Row r = this.getRow(sheet, rowNumber);

        assert r != null;

        // Go through the cells in the row
        final KernelLink ml = StdLink.getLink();
        final int numColumns = aRow.length;
        for (int i = 0; i < numColumns; i++) {
            // Apply the cell style
            this.writeCellFormat(r, i, aRow[i]);
            if (ml.wasInterrupted()) {
                return;
            }
        }
    }

    private void writeCellFormat(final Row row, final int columnIndex,
            final Expr cellEntry) {
        // Only Style[...] entries are styled. Other cells keep their current style.
        if (!cellEntry.head().equals(STYLE)) {
            return;
        }
        this.writeCellFormat(cellEntry, this.getCell(row, columnIndex));
    }

    /**
     * Applies Style[value, options...] to a cell that writeCell has already filled. The cell
     * starts unlocked, and only a Locked option locks it again. Single-argument Invisible,
     * Subscript and Superscript wrappers are peeled off before the options are read. When both
     * sub- and superscript appear, the outermost one is kept.
     */
    private void writeCellFormat(final Expr cellEntry, Cell cell) {
        assert cellEntry.head().equals(STYLE);
        /*
         * Nothing to write for empty styles
         */
        if (cellEntry.length() == 0) {
            return;
        }

        /*
         * Cells are unlocked unless the style asks for Locked
         */
        CellStyle oldCellStyle = cell.getCellStyle();
        CellStyleManager.CellStyleProxy proxy = this.cellStyleManager
                .getProxy(oldCellStyle);
        proxy.setLocked(false);

        // Set all the parameters needed for the cell font
        ExcelFontManager.BoldStyle fontBold = null;
        ExcelFontManager.CharSet fontCharSet = null;
        Expr fontColor = null;
        short fontHeight = -1;
        float rowHeight = -1;
        Boolean fontIsItalic = null;
        Boolean fontStrikeOut = null;
        String fontFamily = null;
        ExcelFontManager.TypeOffset typeOffset = null;
        ExcelFontManager.Underline underline = null;

        String format = null;

        Expr expr;

        /*
         * Drill through style definition and set the cell content
         *
         * Note: special modifiers such as Subscript, Superscript, Invisible,
         * Alignment etc... come with the underlying value
         */
        Expr base = cellEntry.part(1);
        boolean hidden = false;
        while (base.length() == 1) {
            if (base.head().equals(INVISIBLE)) {
                hidden = true;
            } else if (base.head().equals(SUBSCRIPT) && typeOffset == null) {
                typeOffset = ExcelFontManager.TypeOffset.SUBSCRIPT;
            } else if (base.head().equals(SUPERSCRIPT) && typeOffset == null) {
                typeOffset = ExcelFontManager.TypeOffset.SUPERSCRIPT;
            } else {
                break;
            }
            base = base.part(1);
        }

        final boolean isDateInput = this.dateQ(base);

        // This is a reference comparison, so it is true only when a wrapper was peeled off. In
        // that case the cell holds the label written for the wrapper, so the inner value is
        // written again. The style is then re-cloned, because that write may have changed it, for
        // example through a hyperlink font, and unlocked again; Invisible hides it after that.
        if (!isDateInput && base != cellEntry.part(1)) {
            /*
             * Recursively tell the cell to be that thing it wants to be...
             */
            this.writeCell(cell.getRow(), cell.getColumnIndex(), base);

            oldCellStyle = cell.getCellStyle();
            proxy.cloneStyleFrom(oldCellStyle);
            proxy.setLocked(false);
        }
        if (hidden) {
            proxy.setHidden(true);
        }

        // Options are read from last to first, so when two options conflict the earlier one wins.
        // For example, Style[x, 10, 12] ends with a height of 200 twips, which is 10 pt.
        for (int j = cellEntry.length(); j >= 2; j--) {
            expr = cellEntry.part(j);
            /*
             * Number format handler
             */
            if (expr.stringQ()) {
                try {
                    format = expr.asString();
                } catch (final ExprFormatException e) {
                    assert false : e;
                    debugException(e);
                    format = expr.toString();
                }
                assert format != null;

                final DataFormat fmt = this.workbook.createDataFormat();
                proxy.setDataFormat(fmt.getFormat(format));
            } else if (numberQ(expr)) {
                try {
                    /*
                     * Font height is specified in 1/20 of a point
                     */
                    if (expr.integerQ()) {
                        // Font height is 20 times the point size, so 12 becomes 240. The value is
                        // masked to 16 bits before the cast. For example, 3277 pt gives 65540,
                        // which masks to 4. Results above 32767 become negative shorts.
                        fontHeight = (short) (0xFFFF & 20 * expr.asInt());
                    } else {
                        fontHeight = (short) (0xFFFFL & Math.round(20
                                * expr.asDouble()));
                    }
                } catch (final ExprFormatException e) {
                    assert false : e;
                    debugException(e);
                    // this is okay. just fall through with the fontHeight unchanged.
                }
            } else if (colorQ(expr)) {
                fontColor = expr;
            } else if (expr.equals(STRIKETHROUGH)) {
                fontStrikeOut = true;
            } else if (expr.equals(BOLD)) {
                fontBold = ExcelFontManager.BoldStyle.BOLD;
            } else if (expr.equals(UNDERLINED)) {
                underline = ExcelFontManager.Underline.SINGLE;
            } else if (expr.equals(ITALIC)) {
                fontIsItalic = true;
            } else if (expr.equals(LOCKED)) {
                // Excel enforces the locked flag only on a protected sheet. Here only HSSF sheets
                // are protected, with an empty password. Since every other styled cell was
                // unlocked above, the Locked cells are the ones that end up protected.
                proxy.setLocked(true);

                /*
                 * Need to protect the sheet first
                 */
                final Sheet sheet = cell.getSheet();

                /*
                 * Empty password as built in Excel
                 */
                if (sheet instanceof HSSFSheet) {
                    ((HSSFSheet) sheet).protectSheet("");
                }
            } else if (expr.head().equals(RULE) && expr.length() == 2) {
                /*
                 * rule head
                 */
                if (expr.part(1).equals(FRAME) && expr.part(2).integerQ()) {
                    byte frame = 0;
                    try {
                        // Only the low byte is kept. For example, 15 sets all four borders and 5
                        // sets top and bottom.
                        frame = (byte) (0xff & expr.part(2).asInt());
                    } catch (final ExprFormatException e) {
                        assert false : e;
                        debugException(e);
                    }
                    // bits: 1 top, 2 left, 4 bottom, 8 right
                    if ((frame & BORDER_TOP) != 0) {
                        proxy.setBorderTop(CellStyle.BORDER_MEDIUM);
                    }
                    if ((frame & BORDER_LEFT) != 0) {
                        proxy.setBorderLeft(CellStyle.BORDER_MEDIUM);
                    }
                    if ((frame & BORDER_RIGHT) != 0) {
                        proxy.setBorderRight(CellStyle.BORDER_MEDIUM);
                    }
                    if ((frame & BORDER_BOTTOM) != 0) {
                        proxy.setBorderBottom(CellStyle.BORDER_MEDIUM);
                    }
                } else if (expr.part(1).equals(FONT_FAMILY) && expr.part(2).stringQ()) {
                    try {
                        fontFamily = expr.part(2).asString();
                    } catch (final ExprFormatException e) {
                        assert false : e;
                        debugException(e);
                        // This is okay. just pass over the font
                    }
                } else if (expr.part(1).equals(FONT_SIZE) && numberQ(expr.part(2))) {
                    try {
                        if (expr.integerQ()) {
                            fontHeight = (short) (0xFFFF
                                    & (20 * expr.part(2).asInt()));
                        } else {
                            fontHeight = (short) (0xFFFFL & Math
                                    .round((20 * expr.part(2).asDouble())));
                        }
                    } catch (final ExprFormatException e) {
                        assert false : e;
                        debugException(e);
                    }
                } else if (expr.part(1).equals(FONT_COLOR)
                        && colorQ(expr.part(2))) {
                    fontColor = expr.part(2);
                } else if (expr.part(1).equals(ITEM_SIZE)) {
                    final Sheet sheet = cell.getSheet();

                    try {
                        if (numberQ(expr.part(2))) {
                            // Column width is counted in 1/256 of a character, so a width of 10
                            // becomes 2560.
                            sheet.setColumnWidth(cell.getColumnIndex(),
                                    (int) Math.round(256.0 * expr.part(2).asDouble()));
                        } else if (expr.part(2).listQ()) {
                            if (expr.part(2).length() > 0
                                    && numberQ(expr.part(2).part(1))) {
                                sheet.setColumnWidth(
                                        cell.getColumnIndex(),
                                        (int) Math.round(256.0
                                                * expr.part(2).part(1).asDouble()));
                            }
                            if (expr.part(2).length() > 1
                                    && numberQ(expr.part(2).part(2))) {
                                // The row height is a multiple of the font height, not a value in
                                // points. It is applied once the font is known.
                                rowHeight = (float) expr.part(2).part(2).asDouble();
                            }
                        }
                    } catch (final ExprFormatException e) {
                        /*
                         * This case happens if it did not look like a number. So
                         * just keep the default size.
                         */
                        assert false : e;
                        debugException(e);
                    }
                } else if (expr.part(1).equals(ALIGNMENT) || expr.part(1).equals(TEXT_ALIGNMENT)) {
                    final Expr hAlignment;
                    Expr vAlignment = null;
                    if (expr.part(2).listQ() && expr.part(2).length() > 0) {
                        hAlignment = expr.part(2).part(1);
                        if (expr.part(2).length() > 1) {
                            vAlignment = expr.part(2).part(2);
                        }
                    } else {
                        // A single value is used for both axes. Center therefore centres both
                        // ways, while Left, Right, Top and Bottom each set only their own axis.
                        hAlignment = expr.part(2);
                        vAlignment = hAlignment;
                    }
                    if (LEFT.equals(hAlignment)) {
                        proxy.setAlignment(CellStyle.ALIGN_LEFT);
                    } else if (RIGHT.equals(hAlignment)) {
                        proxy.setAlignment(CellStyle.ALIGN_RIGHT);
                    } else if (CENTER.equals(hAlignment)) {
                        proxy.setAlignment(CellStyle.ALIGN_CENTER);
                    }

                    if (TOP.equals(vAlignment)) {
                        proxy.setVerticalAlignment(CellStyle.VERTICAL_TOP);
                    } else if (BOTTOM.equals(vAlignment)) {
                        proxy.setVerticalAlignment(CellStyle.VERTICAL_BOTTOM);
                    } else if (CENTER.equals(vAlignment)) {
                        proxy.setVerticalAlignment(CellStyle.VERTICAL_CENTER);
                    }
                } else if (expr.part(1).equals(TEXT_JUSTIFICATION)) {
                    boolean mightJustify = false;
                    try {
                        // Justification is switched on for values of 0.5 or more. It replaces
                        // whatever horizontal alignment was applied before it in this loop.
                        mightJustify = numberQ(expr.part(2)) && expr.part(2).asDouble() >= 0.5;
                    } catch (final ExprFormatException e) {
                        /*
                         * This case happens if it did not look like a number. So
                         * just fall back to false
                         */
                        assert false : e;
                        debugException(e);
                    }
                    if (mightJustify) {
                        proxy.setAlignment(CellStyle.ALIGN_JUSTIFY);
                    }
                } else if (expr.equals(INVISIBLE_RULE)) {
                    proxy.setHidden(true);
                }
            }
        }

        // If the style wraps the date directly, writeCell has already stored it. It is rewritten
        // only when it did not fit as a numeric cell and a format string was given, so the text
        // follows that format. If the date was inside a wrapper, this is its first write.
        if (isDateInput) {
            /*
             * Note: In the case that we are styling a Date input, we can just
             * do it all in one shot and save a round trip
             */
            if (cellEntry.part(1).equals(base)) {
                if (cell.getCellType() != Cell.CELL_TYPE_NUMERIC
                        && format != null) {
                    this.setDate(cell, base, proxy, format);
                }
            } else {
                this.setDate(cell, base, proxy, format);
            }
        }

        // Options that were not given are passed as null or -1. The style used here is the one
        // left after any rewrite above.
        final Font font = this.fontManager.getFont(fontBold, fontCharSet, fontColor,
                fontHeight, fontFamily, fontIsItalic, fontStrikeOut,
                typeOffset, underline, oldCellStyle);
        if (rowHeight > 0) {
            // For example, ItemSize -> {w, 2} with a 10 pt font (200 twips) gives a 20 pt row.
            final float fontHeightInPoints = (font.getFontHeight() / 20f);
            final float rowHeightInPoints = rowHeight
                    * fontHeightInPoints;
            final Row r = cell.getRow();
            r.setHeightInPoints(rowHeightInPoints);
        }

        proxy.setFont(font.getIndex());

        proxy.lock();
        cell.setCellStyle(proxy.toCellStyle());
    }

    public void addMergedCells(final String sheetName, final Expr[][] aTable) {
        this.addMergedCells(this.getSheet(sheetName), aTable);
    }

    public void addMergedCells(final int sheetNumber, final Expr[][] aTable) {
        this.addMergedCells(this.getSheet(sheetNumber), aTable);
    }

    /**
     * Turns SpanFromLeft and SpanFromAbove markers into merged ranges. The loop variable i is also
     * used as a cursor, so after a run has been merged the outer loop carries on past it.
     */
    public void addMergedCells(final Sheet sheet, final Expr[][] sheetFormat) {
        final MutableCellGroups groups = new MutableCellGroups(sheet);

        final int numRows = sheetFormat.length;

        for (int j = 0; j < numRows; j++) {
            final int numColumns = sheetFormat[j].length;

            for (int i = 0; i < numColumns; i++) {
                Expr content = this.getExprContent(sheetFormat[j][i]);
                if (STYLE.equals(content.head()) && content.length() > 0) {
                    /*
                     * If we have Style[content, ...] then we should take content
                     * as the expression. The rest is the format.
                     */
                    content = content.part(1);
                }
                /*
                 * Merged cells are going to be handled differently than other
                 * styles. For example, the Excel format for setting cell span
                 * is to define single cells, but then merge them.
                 */
                if (i > 0 && SPAN_FROM_LEFT.equals(content)
                        && !groups.contains(i - 1, j)) {
                    // A horizontal run starts at the cell left of the first marker and takes in
                    // every SpanFromLeft that follows. For example, {a, SpanFromLeft,
                    // SpanFromLeft, b} merges columns 0 to 2 of that row.
                    final int start = i - 1;
                    while (++i < numColumns
                            && SPAN_FROM_LEFT.equals(this
                                    .getExprContent(sheetFormat[j][i]))) {
                        // Do nothing
                    }
                    groups.add(new CellRangeAddress(j, j, start, --i));
                } else if (j > 0 && SPAN_FROM_ABOVE.equals(content)) {
                    /*
                     * Look for a range whose bottom-left cell is directly above
                     */
                    final CellRangeAddress prevGroup = groups.getBottomLeft(i,
                            j - 1);
                    if (prevGroup != null) {
                        final int prevLastCol = prevGroup.getLastColumn();
                        // The scan moves right over SpanFromBoth markers as far as the range's
                        // last column. For example, if a range covers columns 0 to 2 of the row
                        // above and this row is {SpanFromAbove, SpanFromBoth, SpanFromBoth}, the
                        // range grows down one row. A shorter run leaves the range as it is, but
                        // the scanned cells are still skipped.
                        do {
                            i++;
                        } while (i <= prevLastCol
                                && i < numColumns
                                && SPAN_FROM_BOTH.equals(this
                                        .getExprContent(sheetFormat[j][i])));
                        /*
                         * Only extend the range down if the whole row below it
                         * spans into it
                         */
                        final boolean coversWidth = i > prevLastCol
                                || i >= numColumns;
                        i--;
                        if (coversWidth) {
                            assert prevGroup.getLastRow() == j - 1;
                            // This changes the range object held in the group list, so the change
                            // reaches the sheet through addToSheet.
                            prevGroup.setLastRow(j);
                            assert prevGroup.getLastColumn() == i;
                        }
                    } else {
                        /*
                         * Otherwise merge with the cell directly above
                         */
                        groups.add(new CellRangeAddress(j - 1, j, i, i));
                    }
                }
            }
        }

        /*
         * Add To Sheet
         */
        groups.addToSheet();
    }

    /**
     * Working set of merged ranges, seeded from the sheet. knownGroups records what the sheet
     * already has, so addToSheet adds only ranges that are new. All lookups are linear scans.
     */
    private static class MutableCellGroups implements
            Iterable<CellRangeAddress> {
        private final Collection<CellRangeAddress> groups, knownGroups;
        private final Sheet sheet;

        public MutableCellGroups(final Sheet sheet) {
            this.sheet = sheet;
            this.groups = new ArrayList<>();
            for (int i = sheet.getNumMergedRegions(); i-- > 0;) {
                this.groups.add(sheet.getMergedRegion(i));
            }
            this.knownGroups = new ArrayList<>(this.groups);
        }

        public boolean add(final CellRangeAddress e) {
            return this.groups.add(e);
        }

        public boolean remove(final Object o) {
            return this.groups.remove(o);
        }

        public boolean contains(final CellRangeAddress c) {
            return this.groups.contains(c);
        }

        public CellRangeAddress get(final int col, final int row) {
            for (final CellRangeAddress c : this.groups) {
                if (contains(c, col, row)) {
                    return c;
                }
            }
            return null;
        }

        public boolean contains(final int col, final int row) {
            return this.get(col, row) != null;
        }

        public CellRangeAddress getBottomLeft(final int col, final int row) {
            for (final CellRangeAddress c : this.groups) {
                // Only the first column and the last row are compared. A range whose lower-left
                // corner is at (col, row) matches whatever its width.
                if (col == c.getFirstColumn() && row == c.getLastRow()) {
                    return c;
                }
            }
            return null;
        }

        private static boolean contains(final CellRangeAddress me,
                final int col, final int row) {
            return col >= me.getFirstColumn() && row >= me.getFirstRow()
                    && col <= me.getLastColumn() && row <= me.getLastRow();
        }

        /**
         * The ranges that were added join knownGroups, so calling this again does not add the same
         * range twice. The comparison relies on CellRangeAddress equality.
         */
        public void addToSheet() {
            final Collection<CellRangeAddress> left = new ArrayList<>(
                    this.groups);
            left.removeAll(this.knownGroups);
            for (final CellRangeAddress c : left) {
                this.sheet.addMergedRegion(c);
                this.knownGroups.add(c);
            }
        }

        @Override
        public Iterator<CellRangeAddress> iterator() {
            return this.groups.iterator();
        }
    }

    public Expr writeImageData(final int sheetNumber, final Expr[][] imageData) {
        if (this.getSheet(sheetNumber) == null) {
            return FAILED;
        }
        this.writeImageData(this.getSheet(sheetNumber), imageData);
        return NULL;
    }

    public Expr writeImageData(final String sheetName, final Expr[][] imageData) {
        final Sheet sheet = this.getSheet(sheetName);
        if (sheet == null) {
            StdLink.getLink().message(
                    "Export::noelem",
                    new String[] { sheetName, "XLS" });
            return FAILED;
        } else {
            this.writeImageData(sheet, imageData);
            return NULL;
        }
    }

    private void writeImageData(final Sheet sheet, final Expr[][] imageData) {
        final int numRows = imageData.length;
        final KernelLink ml = StdLink.getLink();

        for (int i = 0; i < numRows; i++) {
            this.writeImage(sheet, imageData[i]);
            if (ml.wasInterrupted()) {
                return;
            }
        }
    }

    private void writeImage(final Sheet sheet, final Expr[] imageData) {
        // A row with fewer than three entries removes the sheet the images were going to.
        if (imageData.length < 3) {
            this.workbook.removeSheetAt(this.workbook.getSheetIndex(sheet
                    .getSheetName()));
            return;
        }

        String rawImage;
        try {
            // Expected row layout: {raw bytes, picture type, scale} with an optional {col, row}
            // anchor.
            rawImage = imageData[0].asString();
        } catch (final ExprFormatException e) {
            debugException(e);
            rawImage = imageData[0].toString();
        }

        final int imageType;
        try {
            imageType = imageData[1].asInt();
        } catch (final ExprFormatException e) {
            debugException(e);
            StdLink.getLink().message("Export::fmterr", "XLS");
            return;
        }

        final Expr scale = imageData[2];

        int colAnchor = 0;
        int rowAnchor = 0;

        if (imageData.length > 4) {
            try {
                colAnchor = imageData[3].asInt();
                // If reading the row fails, the column already read is kept and the row stays 0.
                rowAnchor = imageData[4].asInt();
            } catch (final ExprFormatException e) {
                debugException(e);
                StdLink.getLink().message("Export::fmterr", "XLS");
            }
        }

        this.writeImage(sheet, rawImage, imageType, scale, colAnchor,
                rowAnchor);
    }

    private void writeImage(final Sheet sheet, final String rawImage,
            final int imageType, final Expr scale, final int colAnchor,
            final int rowAnchor) {
        final byte[] imageData;

        try {
            // Each char in the range U+0000 to U+00FF maps to the byte of the same value. Higher
            // chars become '?'.
            imageData = rawImage.getBytes("iso-8859-1");
        } catch (final UnsupportedEncodingException e) {
            /*
             * iso-8859-1 is always supported
             */
            throw new AssertionError(e);
        }

        // imageType is passed to POI unchanged as its picture type code. The picture is stored
        // once in the workbook and referenced from this sheet by its index.
        final int pictureIdx = this.workbook.addPicture(imageData, imageType);

        final CreationHelper helper = this.workbook.getCreationHelper();
        final Drawing drawing = sheet.createDrawingPatriarch();
        final ClientAnchor anchor = helper.createClientAnchor();
        // set top-left corner of the picture,
        // subsequent call of Picture#resize() will operate relative to it
        anchor.setCol1(colAnchor);
        anchor.setRow1(rowAnchor);
        final Picture pict = drawing.createPicture(anchor, pictureIdx);

        // Automatic keeps the picture's own size. A number scales relative to that size, and a
        // non-numeric scale posts Export::fmterr and falls back to the picture's own size.
        if (scale.equals(AUTOMATIC)) {
            pict.resize();
        } else {
            /*
             * Fall back to the automatic size if the scale is not a number
             */
            try {
                pict.resize(scale.asDouble());
            } catch (final ExprFormatException e) {
                debugException(e);
                StdLink.getLink().message("Export::fmterr", "XLS");
                pict.resize();
            }
        }
    }

}
