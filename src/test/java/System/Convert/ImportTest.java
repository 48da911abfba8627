/*
 * Builds small .xls and .xlsx workbooks with POI and checks what ExcelDump and ExcelReader make of
 * them: sheet names, cell values, formulas, merged ranges read as spans, styles, single sheets
 * chosen by name or index, and pictures. Failures are checked through the return value
 * ExcelDump.FAILED and through the messages a RecordingLink collects. The static helpers png and
 * rules are also used by ExportTest.
 */
package System.Convert;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.wolfram.jlink.Expr;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;

import javax.imageio.ImageIO;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Hyperlink;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The import jobs, each on an .xls and an .xlsx workbook made here, through ExcelDump.
 */
public class ImportTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private RecordingLink link;

    @Before
    public void setUp() {
        link = RecordingLink.install();
    }

    /**
     * Debug is static state in ExcelDump, so switching it off after every test keeps
     * debugPrintsCaughtExceptions from changing what later tests print.
     */
    @After
    public void tearDown() {
        ExcelDump.setDebug(false);
    }

    /**
     * A 4 by 3 black image with one red pixel, encoded as PNG. Tests compare the pictures they
     * read back with the bytes of a fresh call.
     */
    static byte[] png() throws Exception {
        final BufferedImage image = new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB);
        image.setRGB(1, 1, 0xFF0000);
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /**
     * Sheets "Sheet1" (empty) and "Data": row 0 missing; row 1 values; row 2 a formula; row 3 a
     * styled cell and an unlocked one; rows 4 and 5 a merged 2 x 2 range; a picture.
     */
    private String book(String suffix) throws Exception {
        final Workbook wb = suffix.equals("xlsx") ? new XSSFWorkbook() : new HSSFWorkbook();
        wb.createSheet("Sheet1");
        final Sheet data = wb.createSheet("Data");
        // Row 0 is never created, so it reads back as the empty row {}.
        final Row r1 = data.createRow(1);
        r1.createCell(0).setCellValue(1.5);
        r1.createCell(1).setCellValue("text");
        r1.createCell(2).setCellValue(true);
        final CellStyle dateStyle = wb.createCellStyle();
        dateStyle.setDataFormat(wb.createDataFormat().getFormat("yyyy-mm-dd"));
        // Calendar months start at 0, so this is 2 January 2020. With the date format above, it
        // reads back as {2020, 1, 2, 0, 0, 0.0}.
        r1.createCell(3).setCellValue(new GregorianCalendar(2020, 0, 2).getTime());
        r1.getCell(3).setCellStyle(dateStyle);
        // An error cell; it reads back as $Failed whether or not formulas are asked for.
        r1.createCell(4).setCellErrorValue((byte) 7);
        final Hyperlink link = wb.getCreationHelper().createHyperlink(Hyperlink.LINK_URL);
        link.setAddress("http://example.com/");
        r1.createCell(5).setCellValue("site");
        r1.getCell(5).setHyperlink(link);

        final Cell formula = data.createRow(2).createCell(0);
        // A plain read returns the cached value 3.0, while a read with formulas returns A2*2.
        formula.setCellFormula("A2*2");
        formula.setCellValue(3.0);

        final Font font = wb.createFont();
        font.setBold(true);
        font.setItalic(true);
        font.setUnderline(Font.U_SINGLE);
        font.setStrikeout(true);
        font.setColor(HSSFColor.RED.index);
        font.setFontHeightInPoints((short) 14);
        font.setFontName("Courier New");
        final CellStyle styled = wb.createCellStyle();
        styled.setFont(font);
        // The thin top and left borders read back as Rule[Frame, 3].
        styled.setBorderTop(CellStyle.BORDER_THIN);
        styled.setBorderLeft(CellStyle.BORDER_THIN);
        styled.setAlignment(CellStyle.ALIGN_CENTER);
        styled.setVerticalAlignment(CellStyle.VERTICAL_TOP);
        styled.setDataFormat(wb.createDataFormat().getFormat("0.00"));
        // Hidden reads back as Rule["Invisible", True]. styled keeps the default locked flag, so
        // it also reports Locked.
        styled.setHidden(true);
        final CellStyle unlocked = wb.createCellStyle();
        // The only style that clears locked; its cell must not report Locked.
        unlocked.setLocked(false);
        final Row r3 = data.createRow(3);
        r3.createCell(0).setCellValue(2.0);
        r3.getCell(0).setCellStyle(styled);
        r3.createCell(1).setCellValue("plain");
        r3.getCell(1).setCellStyle(unlocked);

        // The cells of the merged range are created empty, so the three cells other than the
        // top-left read as Null.
        for (int r = 4; r < 6; r++) {
            data.createRow(r).createCell(0);
            data.getRow(r).createCell(1);
        }
        data.getRow(4).getCell(0).setCellValue("merged");
        data.addMergedRegion(new CellRangeAddress(4, 5, 0, 1));

        final int picture = wb.addPicture(png(), Workbook.PICTURE_TYPE_PNG);
        final ClientAnchor anchor = wb.getCreationHelper().createClientAnchor();
        // resize fits the default anchor to the picture's own size.
        data.createDrawingPatriarch().createPicture(anchor, picture).resize();

        final File file = tmp.newFile("book." + suffix);
        try (OutputStream out = new FileOutputStream(file)) {
            wb.write(out);
        }
        return file.getPath();
    }

    /**
     * The Data sheet as a plain read returns it: row 0 as {}, the error cell as $Failed, the
     * formula as its cached 3.0, and the empty merged cells as Null.
     */
    private static final String DATA =
            "{{}, {1.5, \"text\", True, {2020, 1, 2, 0, 0, 0.0}, $Failed, "
            + "Hyperlink[\"site\", \"http://example.com/\"]}, {3.0}, {2.0, \"plain\"}, "
            + "{\"merged\", Null}, {Null, Null}}";

    @Test
    public void sheetNames() throws Exception {
        for (final String suffix : new String[] {"xls", "xlsx"}) {
            assertEquals("{\"Sheet1\", \"Data\"}", ExcelDump.getNames(book(suffix)).toString());
        }
    }

    @Test
    public void missingFileAndNoWorkbookFail() throws Exception {
        final File text = tmp.newFile("notes.xls");
        Files.write(text.toPath(), "just text".getBytes(StandardCharsets.US_ASCII));
        // A missing file posts Import::fnfnd with the path, and a text file with an .xls name
        // posts Import::fmterr with XLS.
        assertEquals(ExcelDump.FAILED, ExcelDump.getNames(tmp.getRoot() + "/missing.xlsx"));
        assertEquals(ExcelDump.FAILED, ExcelDump.getNames(text.getPath()));
        assertEquals(Arrays.asList("Import::fnfnd: " + tmp.getRoot() + "/missing.xlsx",
                "Import::fmterr: XLS"), link.messages);
    }

    @Test
    public void valuesOfAllSheets() throws Exception {
        for (final String suffix : new String[] {"xls", "xlsx"}) {
            assertEquals("{{}, " + DATA + "}",
                    ExcelDump.read(book(suffix), false, false, false).toString());
        }
    }

    @Test
    public void formulas() throws Exception {
        // Formula mode returns Null for every value that is not a formula, except that the error
        // cell stays $Failed and row 0 stays {}.
        assertEquals("{{}, {Null, Null, Null, Null, $Failed, Null}, {\"A2*2\"}, {Null, Null}, "
                + "{Null, Null}, {Null, Null}}",
                ExcelDump.read(book("xlsx"), true, false, false).part(2).toString());
    }

    @Test
    public void mergedCellsBecomeSpans() throws Exception {
        for (final String suffix : new String[] {"xls", "xlsx"}) {
            // With the third read argument true, merged ranges are read as spans.
            final Expr data = ExcelDump.read(book(suffix), false, true, false).part(2);
            assertEquals("{\"merged\", SpanFromLeft}", data.part(5).toString());
            // In the 2 by 2 range the top-left cell keeps its value; the cell to its right is
            // SpanFromLeft, the one below is SpanFromAbove and the diagonal one is SpanFromBoth.
            assertEquals("{SpanFromAbove, SpanFromBoth}", data.part(6).toString());
        }
    }

    /**
     * Part 1 of Style[...] is the cell value, so collecting from part 2 on gives only the options,
     * as strings whose order does not matter.
     */
    static Set<String> rules(Expr style) {
        final Set<String> rules = new HashSet<>();
        for (int i = 2; i <= style.length(); i++) {
            rules.add(style.part(i).toString());
        }
        return rules;
    }

    @Test
    public void styles() throws Exception {
        for (final String suffix : new String[] {"xls", "xlsx"}) {
            // Part 2 is the Data sheet, and its part 4 is row 3, which holds the styled cell and
            // the unlocked cell.
            final Expr row = ExcelDump.read(book(suffix), false, false, true).part(2).part(4);
            final Expr styled = row.part(1);
            assertEquals("Style", styled.head().toString());
            assertEquals("2.0", styled.part(1).toString());
            final Set<String> rules = rules(styled);
            // The red HSSF color index set on the font reads back as the symbol Red.
            assertTrue(rules.toString(), rules.containsAll(Arrays.asList("Bold", "Italic",
                    "Underlined", "Rule[FontVariations, Rule[\"StrikeThrough\", True]]",
                    "Rule[FontSize, 14.0]", "Rule[FontFamily, \"Courier New\"]",
                    "Rule[Frame, 3]", "Rule[Alignment, {Center, Top}]", "\"0.00\"",
                    "Rule[\"Invisible\", True]", "Locked", "Red")));
            final Set<String> plain = rules(row.part(2));
            assertFalse(plain.toString(), plain.contains("Locked") || plain.contains("Bold"));
        }
    }

    @Test
    public void oneSheetByNameOrIndex() throws Exception {
        for (final String suffix : new String[] {"xls", "xlsx"}) {
            final String file = book(suffix);
            // A sheet asked for by name comes back without the outer list of sheets. Index 0 is
            // the first sheet, and -1 counts from the end to the last.
            assertEquals(DATA, ExcelDump.read(file, "Data", false).toString());
            assertEquals("{}", ExcelDump.read(file, 0, false).toString());
            assertEquals(DATA, ExcelDump.read(file, -1, false).toString());
        }
    }

    @Test
    public void unknownSheetFails() throws Exception {
        final String file = book("xlsx");
        assertEquals(ExcelDump.FAILED, ExcelDump.read(file, "Nope", false));
        assertEquals(ExcelDump.FAILED, ExcelDump.read(file, 2, false));
        // two sheets: -3 is out of range and must not be counted from the end twice
        assertEquals(ExcelDump.FAILED, ExcelDump.read(file, -3, false));
        // Each message shows the one-based position that was asked for: 2 becomes 3, and -3 on two
        // sheets becomes 2 - 3 + 1 = 0.
        assertEquals(Arrays.asList("Import::noelem: Nope, XLS", "Import::noelem: 3, XLS",
                "Import::noelem: 0, XLS"), link.messages);
    }

    @Test
    public void images() throws Exception {
        for (final String suffix : new String[] {"xls", "xlsx"}) {
            final Expr images = ExcelDump.readimages(book(suffix));
            // The one picture on the Data sheet comes back, byte for byte the PNG that was
            // written.
            assertEquals(1, images.length());
            assertArrayEquals(png(), images.part(1).asString().getBytes(StandardCharsets.ISO_8859_1));
        }
    }

    @Test
    public void excel95FallsBackToLegacyReader() throws Exception {
        // An Excel 95 file kept with the test resources, with the same two sheet names as book.
        final String file = new File(getClass().getResource("excel95.xls").toURI()).getPath();
        assertEquals("{\"Sheet1\", \"Data\"}", ExcelDump.getNames(file).toString());
        // the date cell keeps its fields outside UTC too
        final TimeZone zone = TimeZone.getDefault();
        // New York is behind UTC, so a date converted through the wrong zone would show a
        // different hour or day.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            assertEquals("{{{\"x\"}}, {{\"name\", 1.5, True, {2020, 1, 2, 1, 30, 0.0}}}}",
                    ExcelDump.read(file, false, false, false).toString());
        } finally {
            TimeZone.setDefault(zone);
        }
        assertEquals("{{\"name\", 1.5, True, {2020, 1, 2, 1, 30, 0.0}}}",
                ExcelDump.read(file, -1, false).toString());
        // Index 2 is past the two sheets here as well, and this file yields no pictures.
        assertEquals(ExcelDump.FAILED, ExcelDump.read(file, 2, false));
        assertEquals("{}", ExcelDump.readimages(file).toString());
    }

    @Test
    public void readerOnStreamAnswersAsOnFile() throws Exception {
        final String file = book("xls");
        // One reader opens the path and one reads a stream that is closed before any query, so
        // every answer must match without the stream.
        final ExcelReader byName = new ExcelReader(file);
        final ExcelReader byStream;
        try (InputStream in = new FileInputStream(file)) {
            byStream = new ExcelReader(in);
        }
        assertEquals(byName.getNames(), byStream.getNames());
        assertEquals(byName.read(false, true, true), byStream.read(false, true, true));
        assertEquals(byName.read("Data", true, false), byStream.read("Data", true, false));
        assertEquals(byName.readImages(), byStream.readImages());
        // Both readers are disposed only after all comparisons are done.
        byName.dispose();
        byStream.dispose();
    }

    @Test
    public void debugPrintsCaughtExceptions() throws Exception {
        final PrintStream err = System.err;
        final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // System.err is swapped for a buffer and restored in finally, so other tests print
        // normally.
        System.setErr(new PrintStream(buffer, true));
        try {
            ExcelDump.getNames(tmp.getRoot() + "/missing.xlsx");
            // Without debug, the caught FileNotFoundException leaves no trace on standard error;
            // with debug on, its name appears.
            assertFalse(buffer.toString().contains("FileNotFoundException"));
            ExcelDump.setDebug(true);
            ExcelDump.getNames(tmp.getRoot() + "/missing.xlsx");
            assertTrue(buffer.toString().contains("FileNotFoundException"));
        } finally {
            System.setErr(err);
        }
    }
}
