/*
 * Writes workbooks with ExcelDump.write from nested Expr arrays, indexed by sheet, row and cell,
 * then checks them by reading back through ExcelDump.read or by opening the file with POI. Most
 * tests run once for .xls and once for .xlsx, and the file extension chooses the format. A
 * RecordingLink installed before each test collects the messages posted on failure. Each test
 * writes into its own temporary folder.
 */
package System.Convert;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.wolfram.jlink.Expr;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Hyperlink;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The export jobs, through ExcelDump.write, read back with POI or with ExcelDump.read.
 */
public class ExportTest {

    /**
     * A fresh folder per test, removed afterwards, so file names can repeat across tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private RecordingLink link;

    /**
     * A new link per test, so messages starts empty and messages from earlier tests never reach
     * the assertions.
     */
    @Before
    public void setUp() {
        link = RecordingLink.install();
    }

    private static Expr sym(String name) {
        return new Expr(Expr.SYMBOL, name);
    }

    /**
     * Builds head[args...] with head as a symbol; for example, call("Hyperlink", a, b) is
     * Hyperlink[a, b].
     */
    private static Expr call(String head, Expr... args) {
        return new Expr(sym(head), args);
    }

    private static Expr list(Expr... args) {
        return new Expr(Expr.SYM_LIST, args);
    }

    private static Expr rule(String name, Expr value) {
        return call("Rule", sym(name), value);
    }

    /**
     * Wraps the rows as a one-sheet workbook array indexed [sheet][row][column].
     */
    private static Expr[][][] sheet(Expr[]... rows) {
        return new Expr[][][] {rows};
    }

    /**
     * No sheets at all; passed where a test has no formulas or no images to write.
     */
    private static final Expr[][][] NONE = new Expr[0][][];

    private String path(String name) {
        return new File(tmp.getRoot(), name).getPath();
    }

    /**
     * WorkbookFactory picks HSSF or XSSF from the file's content, which lets the tests check which
     * format the extension produced.
     */
    private static Workbook open(String file) throws Exception {
        try (InputStream in = new FileInputStream(file)) {
            return WorkbookFactory.create(in);
        }
    }

    @Test
    public void valuesReadBack() throws Exception {
        // Sheet S1 holds one row with one value of each kind, and S2 holds a single string. On
        // success, write returns the file name as an Expr string.
        final Expr[][][] data = {
            {{new Expr(1), new Expr(2.5), new Expr("a"), Expr.SYM_TRUE, Expr.SYM_NULL,
                list(new Expr(2020), new Expr(1), new Expr(2)),
                list(new Expr(2021), new Expr(3), new Expr(4), new Expr(5), new Expr(6), new Expr(7)),
                call("Hyperlink", new Expr("site"), new Expr("http://example.com/"))}},
            {{new Expr("x")}}};
        for (final String name : new String[] {"out.xls", "out.xlsx"}) {
            final String file = path(name);
            assertEquals(new Expr(file),
                    ExcelDump.write(file, new String[] {"S1", "S2"}, data, NONE, NONE));
            // Read back, the integer 1 becomes 1.0, {2020, 1, 2} is padded to {2020, 1, 2, 0, 0,
            // 0.0}, and the six-field date keeps its fields with the seconds as a real.
            assertEquals("{{{1.0, 2.5, \"a\", True, Null, {2020, 1, 2, 0, 0, 0.0}, "
                    + "{2021, 3, 4, 5, 6, 7.0}, Hyperlink[\"site\", \"http://example.com/\"]}}, "
                    + "{{\"x\"}}}", ExcelDump.read(file, false, false, false).toString());
            assertEquals(name.endsWith("xlsx"), open(file) instanceof XSSFWorkbook);
        }
    }

    @Test
    public void datesWithAndWithoutDateHead() throws Exception {
        // The three cells are the DateList form, a list of two fields and a list of three fields.
        final Expr[][][] data = sheet(new Expr[] {
            call("DateList", list(new Expr(2021))),
            list(new Expr(2020), new Expr(1)),
            list(new Expr(2020), new Expr(1), new Expr(2))});
        final String file = path("dates.xlsx");
        // With DateList as the date head, DateList[{2021}] is written as a date and reads back as
        // {2021, 1, 1, 0, 0, 0.0}. The two-field list is stored as its text and the three-field
        // list as a date.
        ExcelDump.write(file, new String[] {"S"}, data, NONE, NONE, false, sym("DateList"));
        assertEquals("{{{{2021, 1, 1, 0, 0, 0.0}, \"{2020, 1}\", {2020, 1, 2, 0, 0, 0.0}}}}",
                ExcelDump.read(file, false, false, false).toString());
        // With Null as the date head, the DateList expression is not treated as a date and is
        // stored as its text.
        ExcelDump.write(file, new String[] {"S"}, data, NONE, NONE, false, Expr.SYM_NULL);
        assertEquals("\"DateList[{2021}]\"",
                ExcelDump.read(file, false, false, false).part(1).part(1).part(1).toString());
    }

    @Test
    public void writeFailures() throws Exception {
        // A parent folder that does not exist makes the write fail and post Export::errfile with
        // the path.
        final String unwritable = path("no/such/dir/out.xls");
        assertEquals(ExcelDump.FAILED, ExcelDump.write(unwritable, new String[] {"S"},
                sheet(new Expr[] {new Expr(1)}), NONE, NONE));
        assertEquals(Arrays.asList("Export::errfile: " + unwritable), link.messages);
        final String file = path("out.xls");
        // Two sheet names with only one sheet of data also fail the write, and the file ends up
        // with no bytes.
        assertEquals(ExcelDump.FAILED, ExcelDump.write(file, new String[] {"S1", "S2"},
                sheet(new Expr[] {new Expr(1)}), NONE, NONE));
        assertEquals(0, new File(file).length());
        // a sheet name the workbook rejects fails the write, with formatting on too
        assertEquals(ExcelDump.FAILED, ExcelDump.write(file, new String[] {"a/b"},
                sheet(new Expr[] {new Expr(1)}), NONE, NONE, true, Expr.SYM_NULL));
    }

    @Test
    public void formulas() throws Exception {
        final String file = path("f.xlsx");
        // The formula array lines up with the data by sheet, row and column. Null means no
        // formula, so only C1 gets A1+B1.
        ExcelDump.write(file, new String[] {"S"}, sheet(new Expr[] {new Expr(1), new Expr(2)}),
                sheet(new Expr[] {Expr.SYM_NULL, Expr.SYM_NULL, new Expr("A1+B1")}), NONE);
        // With the second read argument true, a formula cell returns its text and plain value
        // cells return Null.
        assertEquals("{{{Null, Null, \"A1+B1\"}}}",
                ExcelDump.read(file, true, false, false).toString());
    }

    @Test
    public void stylesReadBack() throws Exception {
        // The strike-through rule as written, kept so its string form can be compared with what is
        // read back.
        final Expr strike = call("Rule", sym("FontVariations"),
                call("Rule", new Expr("StrikeThrough"), Expr.SYM_TRUE));
        final Expr blue = call("RGBColor", new Expr(0), new Expr(0), new Expr(1));
        // One cell carries many style options at once: weight, slant, underline, strike-through,
        // size, family, color, frame, alignment, item size, a number format and Locked.
        final Expr full = call("Style", new Expr("b"), sym("Bold"), sym("Italic"),
                sym("Underlined"), strike, rule("FontSize", new Expr(14)),
                rule("FontFamily", new Expr("Courier New")), rule("FontColor", blue),
                rule("Frame", new Expr(15)), rule("Alignment", list(sym("Center"), sym("Top"))),
                rule("ItemSize", list(new Expr(20), new Expr(2))), new Expr("0.00"), sym("Locked"));
        final Expr bold = call("Style", new Expr("c"), sym("Bold"));
        // Row 1 holds the full style and then two cells that are only Bold. Row 2 holds an
        // invisible cell, a subscript, and a superscript with size 9.5.
        final Expr[][][] data = sheet(new Expr[] {full, bold, bold},
                new Expr[] {call("Style", call("Invisible", new Expr("h"))),
                    call("Style", call("Subscript", new Expr("s"))),
                    call("Style", call("Superscript", new Expr(1.5)), new Expr(9.5))});
        for (final String name : new String[] {"st.xls", "st.xlsx"}) {
            final String file = path(name);
            ExcelDump.write(file, new String[] {"S"}, data, NONE, NONE, true, Expr.SYM_NULL);
            // With the fourth read argument true, each cell comes back as Style[value,
            // options...], which ImportTest.rules turns into a set of option strings.
            final Expr sheet = ExcelDump.read(file, false, false, true).part(1);
            assertTrue(ImportTest.rules(sheet.part(1).part(1)).containsAll(Arrays.asList(
                    "Bold", "Italic", "Underlined", strike.toString(), "Rule[FontSize, 14.0]",
                    "Rule[FontFamily, \"Courier New\"]", "RGBColor[0.0, 0.0, 1.0]",
                    "Rule[Frame, 15]", "Rule[Alignment, {Center, Top}]",
                    "Rule[ItemSize, {20.0, 2.0}]", "\"0.00\"", "Locked")));
            final Set<String> hidden = ImportTest.rules(sheet.part(2).part(1));
            assertTrue(hidden.toString(), hidden.contains("Rule[\"Invisible\", True]"));
            assertFalse(hidden.toString(), hidden.contains("Locked"));

            final Workbook wb = open(file);
            final Sheet s = wb.getSheetAt(0);
            // The two Bold-only cells must share one font index, so equal font requests do not add
            // a second font.
            final short boldFont = s.getRow(0).getCell(1).getCellStyle().getFontIndex();
            assertEquals(boldFont, s.getRow(0).getCell(2).getCellStyle().getFontIndex());
            // Font 0, the workbook's default, must not have picked up bold from any styled cell.
            assertFalse(wb.getFontAt((short) 0).getBold());
            final Font sub = wb.getFontAt(s.getRow(1).getCell(1).getCellStyle().getFontIndex());
            final Font sup = wb.getFontAt(s.getRow(1).getCell(2).getCellStyle().getFontIndex());
            assertEquals(Font.SS_SUB, sub.getTypeOffset());
            assertEquals(Font.SS_SUPER, sup.getTypeOffset());
            // 9.5 points is 190 in POI's units of a twentieth of a point.
            assertEquals(190, sup.getFontHeight());
            // Sheet protection is checked only through the HSSF sheet API.
            if (s instanceof HSSFSheet) {
                assertTrue(((HSSFSheet) s).getProtect());
            }
        }
    }

    @Test
    public void spansBecomeMergedRanges() throws Exception {
        // SpanFromLeft joins a cell to the one on its left, and SpanFromAbove joins it to the one
        // above.
        final Expr left = sym("SpanFromLeft");
        final Expr above = sym("SpanFromAbove");
        final Expr[][][] data = sheet(new Expr[] {new Expr("a"), left, left, new Expr("b")},
                new Expr[] {new Expr("c"), new Expr("d")},
                new Expr[] {above, new Expr("e")});
        for (final String name : new String[] {"m.xls", "m.xlsx"}) {
            final String file = path(name);
            ExcelDump.write(file, new String[] {"S"}, data, NONE, NONE, true, Expr.SYM_NULL);
            final Sheet s = open(file).getSheetAt(0);
            final Set<String> ranges = new HashSet<>();
            for (int i = 0; i < s.getNumMergedRegions(); i++) {
                ranges.add(s.getMergedRegion(i).formatAsString());
            }
            // The two spans after a give A1:C1, and the span under c gives A2:A3; b, d and e stay
            // single cells.
            assertEquals(new HashSet<>(Arrays.asList("A1:C1", "A2:A3")), ranges);
        }
    }

    @Test
    public void hyperlinks() throws Exception {
        // Three one-argument links whose schemes differ, and one link with a separate label.
        final Expr[][][] data = sheet(new Expr[] {
            call("Hyperlink", new Expr("http://example.com/")),
            call("Hyperlink", new Expr("mailto:a@b.c")),
            call("Hyperlink", new Expr("file:///tmp/x.txt")),
            call("Hyperlink", new Expr("site"), new Expr("http://example.org/"))});
        for (final String name : new String[] {"h.xls", "h.xlsx"}) {
            final String file = path(name);
            ExcelDump.write(file, new String[] {"S"}, data, NONE, NONE);
            final Workbook wb = open(file);
            final String[] text = {"http://example.com/", "a@b.c", "/tmp/x.txt", "site"};
            // The link type follows the scheme: http gives a URL link, mailto an email link and
            // file a file link.
            final int[] types = {Hyperlink.LINK_URL, Hyperlink.LINK_EMAIL, Hyperlink.LINK_FILE,
                Hyperlink.LINK_URL};
            for (int i = 0; i < 4; i++) {
                final Cell cell = wb.getSheetAt(0).getRow(0).getCell(i);
                assertEquals(text[i], cell.getStringCellValue());
                assertEquals(types[i], cell.getHyperlink().getType());
                final Font font = wb.getFontAt(cell.getCellStyle().getFontIndex());
                // Every link cell gets a singly underlined font.
                assertEquals(Font.U_SINGLE, font.getUnderline());
            }
            // The stored email address keeps its mailto: prefix even though the cell text drops
            // it.
            assertEquals("mailto:a@b.c", wb.getSheetAt(0).getRow(0).getCell(1)
                    .getHyperlink().getAddress());
        }
    }

    @Test
    public void images() throws Exception {
        // ISO-8859-1 maps each byte to one char and back, so the PNG bytes survive the trip
        // through a Java string.
        final Expr png = new Expr(new String(ImportTest.png(), StandardCharsets.ISO_8859_1));
        final Expr type = new Expr(Workbook.PICTURE_TYPE_PNG);
        // An image group is a list of images, each given as bytes, picture type and size; the
        // second image uses explicit numbers in place of Automatic.
        final Expr[][] group = {{png, type, sym("Automatic")},
            {png, type, new Expr(2.0), new Expr(3), new Expr(4)}};
        for (final String name : new String[] {"i.xls", "i.xlsx"}) {
            final String file = path(name);
            ExcelDump.write(file, new String[] {"S"}, sheet(new Expr[] {new Expr(1)}), NONE,
                    new Expr[][][] {group});
            // One image group adds one sheet, named Image, after the data sheets.
            assertEquals("{\"S\", \"Image\"}", ExcelDump.getNames(file).toString());
            final Expr images = ExcelDump.readimages(file);
            // readimages gives both images of the group, and the second is byte for byte equal to
            // the PNG.
            assertEquals(2, images.length());
            assertArrayEquals(ImportTest.png(),
                    images.part(2).asString().getBytes(StandardCharsets.ISO_8859_1));
            ExcelDump.write(file, new String[] {"S"}, sheet(new Expr[] {new Expr(1)}), NONE,
                    new Expr[][][] {group, group});
            // With two groups the image sheets are numbered instead, as Image1 and Image2.
            assertEquals("{\"S\", \"Image1\", \"Image2\"}", ExcelDump.getNames(file).toString());
        }
    }

    @Test
    public void writeToStream() throws Exception {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The stream form takes the format explicitly and returns ExcelDump.TRUE instead of a file
        // name.
        assertEquals(ExcelDump.TRUE, ExcelDump.write(out, ExcelWriter.ExcelFormat.XSSF,
                new String[] {"S"}, sheet(new Expr[] {new Expr("x")}), NONE, NONE, false,
                Expr.SYM_NULL));
        final Workbook wb = WorkbookFactory.create(new ByteArrayInputStream(out.toByteArray()));
        assertTrue(wb instanceof XSSFWorkbook);
        assertEquals("x", wb.getSheet("S").getRow(0).getCell(0).getStringCellValue());
    }
}
