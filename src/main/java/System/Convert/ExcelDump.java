/*
 * Static entry points for the Wolfram Language kernel, called through J/Link, that read Excel
 * files into Expr values and write Expr matrices back out as Excel files. Every read-side method
 * first tries ExcelReader and, on a RuntimeException, disposes it and retries with
 * LegacyExcelReader. If the fallback also fails, the first exception is rethrown, so callers see
 * the primary reader's failure. Write methods fill an ExcelWriter, turn its $Failed or $Aborted
 * result into a return value, and only then emit bytes. The volatile debug flag decides whether
 * caught exceptions print stack traces.
 */
package System.Convert;

import com.wolfram.jlink.Expr;
import com.wolfram.jlink.KernelLink;
import com.wolfram.jlink.StdLink;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * Java Utility Class for Mathkernel Link
 */
public class ExcelDump {
	
	/**
	 * Symbols handed back to the kernel: write methods return FAILED on error, and a writer result
	 * equal to ABORTED is turned into NULL.
	 */
	static final Expr 
		  FAILED = new Expr(Expr.SYMBOL, "$Failed")
		, ABORTED = new Expr(Expr.SYMBOL, "$Aborted");
	
	static final Expr 
		  TRUE = Expr.SYM_TRUE
		, FALSE = Expr.SYM_FALSE
		, NULL = Expr.SYM_NULL;
	
	/**
	 * Prebuilt kernel symbols used when building cell, style and layout expressions; BLUE is the
	 * expression RGBColor[0, 0, 1] rather than a named symbol.
	 */
	static final Expr 
		  HYPERLINK = new Expr(Expr.SYMBOL, "Hyperlink")
		, AUTOMATIC = new Expr(Expr.SYMBOL, "Automatic")
		, SPAN_FROM_LEFT = new Expr(Expr.SYMBOL, "SpanFromLeft")
		, SPAN_FROM_ABOVE = new Expr(Expr.SYMBOL, "SpanFromAbove")
		, SPAN_FROM_BOTH = new Expr(Expr.SYMBOL, "SpanFromBoth")
		, ABSOLUTE_TIME = new Expr(Expr.SYMBOL, "AbsoluteTime")
		, DATE_LIST = new Expr(Expr.SYMBOL, "DateList")
		, STYLE = new Expr(Expr.SYMBOL, "Style")
		, RULE = new Expr(Expr.SYMBOL, "Rule")
		, FRAME = new Expr(Expr.SYMBOL, "Frame")
		, FONT_FAMILY = new Expr(Expr.SYMBOL, "FontFamily")
		, FONT_SIZE = new Expr(Expr.SYMBOL, "FontSize")
		, FONT_COLOR = new Expr(Expr.SYMBOL, "FontColor")
		, RGBCOLOR = new Expr(Expr.SYMBOL, "RGBColor")
		, IMAGE_SIZE = new Expr(Expr.SYMBOL, "ImageSize")
		, ITEM_SIZE = new Expr(Expr.SYMBOL, "ItemSize")
		, LOCKED = new Expr(Expr.SYMBOL, "Locked")
		, LEFT = new Expr(Expr.SYMBOL, "Left")
		, RIGHT = new Expr(Expr.SYMBOL, "Right")
		, TOP = new Expr(Expr.SYMBOL, "Top")
		, BOTTOM = new Expr(Expr.SYMBOL, "Bottom")
		, CENTER = new Expr(Expr.SYMBOL, "Center")
		, ALL = new Expr(Expr.SYMBOL, "All")
		, FULL = new Expr(Expr.SYMBOL, "Full")
		, ALIGNMENT = new Expr(Expr.SYMBOL, "Alignment")
		, TEXT_ALIGNMENT = new Expr(Expr.SYMBOL, "TextAlignment")
		, TEXT_JUSTIFICATION = new Expr(Expr.SYMBOL, "TextJustification")
		
		, RED = new Expr(Expr.SYMBOL, "Red")
		, BLUE = new Expr(RGBCOLOR, new Expr[]{Expr.INT_ZERO,Expr.INT_ZERO,Expr.INT_ONE});
	
	// FontStyle
	static final Expr 
		BOLD = new Expr(Expr.SYMBOL, "Bold") // FontWeight
		, ITALIC = new Expr(Expr.SYMBOL, "Italic") // FontSlant
		, UNDERLINED = new Expr(Expr.SYMBOL, "Underlined")
		, STRIKETHROUGH = new Expr(RULE, new Expr[] { new Expr(Expr.SYMBOL, "FontVariations"), new Expr(RULE, new Expr[] { new Expr("StrikeThrough"), TRUE }) }) // FontVariations
		, INVISIBLE = new Expr(Expr.SYMBOL, "Invisible")
		, SUBSCRIPT = new Expr(Expr.SYMBOL, "Subscript")
		, SUPERSCRIPT = new Expr(Expr.SYMBOL, "Superscript")
		, INVISIBLE_RULE = new Expr(RULE, new Expr[] { new Expr(Expr.STRING, "Invisible"), TRUE })
	;
	//------------------------------------------------------------------------
	
	/*
	 * Utilities
	 */
	static final Expr EMPTY_STRING = new Expr(Expr.STRING, ""); 
    /**
     * One shared zero-length array, so EMPTY_LIST and any other empty argument list need no new
     * allocation.
     */
    static final Expr[] noExprs = new Expr[0]; 
    static final Expr EMPTY_LIST = new Expr(Expr.SYM_LIST, noExprs); 
	
	/*
	 * Border bit flags
	 */
	public static final byte
	  BORDER_TOP = 0x0001
	, BORDER_LEFT = 0x0002
	, BORDER_BOTTOM = 0x0004
	, BORDER_RIGHT = 0x0008
	;
	
	// debug flag
    private static volatile boolean debug = false;

	/*
	 * debug
	 */
    public static boolean isDebug() {
        // The flag is volatile, so a value set by setDebug on one thread is seen by readers on
        // other threads.
        return ExcelDump.debug;
    }

	public static void setDebug(boolean debug) {
	    ExcelDump.debug = debug;
	}

	/**
	 * Prints the stack trace only while debug is on; otherwise the throwable is silently dropped,
	 * and callers report errors through kernel messages instead.
	 */
	static void debugException(Throwable t, PrintStream output) {
		if (isDebug()) {
			t.printStackTrace(output);
		}
	}

	static void debugException(Throwable t) {
	    debugException(t, System.err);
	}

    /**
     * Holds only static members, so it is never instantiated.
     */
    private ExcelDump() {}

	static Sheet getSheet(Workbook workbook, int index, String funcSymbol) {
		Sheet sh = null;
		// Negative indexes count back from the last sheet: with 3 sheets, -1 becomes 2 and -3
		// becomes 0.
		if(index < 0) // negative index counts from the end
			index = workbook.getNumberOfSheets() + index; 
		try {
			sh = workbook.getSheetAt(index);
		} catch (IllegalArgumentException e) {
			debugException(e);
			// Reports the index as 1-based (index 2 is shown as 3) and leaves sh null, so callers
			// must check for null instead of catching.
			StdLink.getLink().message(funcSymbol + "::noelem", new String[] {Integer.valueOf(index + 1).toString(), "XLS"});
		}
			
		return sh;
	}

	static Sheet getSheet(Workbook workbook, String name, String funcSymbol) {
		Sheet sh = workbook.getSheet(name);
		
		// Passing a null funcSymbol suppresses the kernel message, giving a silent null for a
		// missing sheet.
		if(sh == null && funcSymbol != null)
			StdLink.getLink().message(funcSymbol + "::noelem", new String[] {name, "XLS"});
		
		return sh;
	}
	
	public static Expr getNames(String filename) {
		ExcelReaderInterface reader = null;

		try {
			reader = new ExcelReader(filename);
			return reader.getNames();

		} catch (RuntimeException e) {
			// Disposes the failed reader and clears the reference here, so the finally block does
			// not dispose it a second time.
			if (reader != null)
				reader.dispose();
			reader = null;
			try {
				// If this constructor throws, reader stays null and the finally block skips
				// disposal.
				reader = new LegacyExcelReader(filename);
				return reader.getNames();
			} catch (RuntimeException e2) {
				// Rethrows the first reader's exception and discards e2, so the reported error
				// comes from ExcelReader.
				throw e;
			}
		} finally {
			// Disposes whichever reader produced the result, or the fallback reader if its read
			// call failed.
			if (reader != null)
				reader.dispose();
		}
	}

	public static Expr read(String filename, boolean formulas) {
		// Grouping and styling both default to false.
		return read(filename, formulas, false, false);
	}
	
	/**
	 * Styling stays off in this overload.
	 */
	public static Expr read(String filename, boolean formulas, boolean grouped) {
		return read(filename, formulas, grouped, false);
	}
	
	public static Expr read(String filename, boolean formulas, boolean grouped, boolean styled) {
		ExcelReaderInterface reader = null;

		try {
			reader = new ExcelReader(filename);
			// Only this overload forwards the styled flag; the sheet-by-name and sheet-by-index
			// reads take no style option.
			return reader.read(formulas, grouped, styled);
		} catch (RuntimeException e) {
			if (reader != null)
				reader.dispose();
			reader = null;
			try {
				reader = new LegacyExcelReader(filename);
				return reader.read(formulas, grouped, styled);
			} catch (RuntimeException e2) {
				throw e;
			}
		} finally {
			if (reader != null)
				reader.dispose();
		}
	}

	/**
	 * Reads a single sheet chosen by name, without grouping.
	 */
	public static Expr read(String filename, String name, boolean formulas) {
		return read(filename, name, formulas, false);
	}

	public static Expr read(String filename, String name, boolean formulas, boolean grouped) {
		ExcelReaderInterface reader = null;

		try {
			reader = new ExcelReader(filename);
			return reader.read(name, formulas, grouped);
		} catch (RuntimeException e) {
			if (reader != null)
				reader.dispose();
			reader = null;
			try {
				reader = new LegacyExcelReader(filename);
				return reader.read(name, formulas, grouped);
			} catch (RuntimeException e2) {
				throw e;
			}
		} finally {
			if (reader != null)
				reader.dispose();
		}
	}

	/**
	 * Reads a single sheet chosen by index, without grouping; the same fallback and disposal order
	 * applies.
	 */
	public static Expr read(String filename, int index, boolean formulas) {
		return read(filename, index, formulas, false);
	}

	public static Expr read(String filename, int index, boolean formulas, boolean grouped) {
		ExcelReaderInterface reader = null;

		try {
			reader = new ExcelReader(filename);
			return reader.read(index, formulas, grouped);
		} catch (RuntimeException e) {
			if (reader != null)
				reader.dispose();
			reader = null;
			try {
				reader = new LegacyExcelReader(filename);
				return reader.read(index, formulas, grouped);
			} catch (RuntimeException e2) {
				throw e;
			}
		} finally {
			if (reader != null)
				reader.dispose();
		}
	}

	/**
	 * Extracts embedded images using the same primary-then-legacy reader fallback.
	 */
	public static Expr readimages(String filename) {
		ExcelReaderInterface reader = null;

		try {
			reader = new ExcelReader(filename);
			return reader.readImages();
		} catch (RuntimeException e) {
			if (reader != null)
				reader.dispose();
			reader = null;
			try {
				reader = new LegacyExcelReader(filename);
				return reader.readImages();
			} catch (RuntimeException e2) {
				throw e;
			}
		} finally {
			if (reader != null)
				reader.dispose();
		}
	}

	public static Expr write(String filename, String[] names, Expr[][][] data,  Expr[][][] formulas, Expr[][][] images) {
		// Writes without formatting and with NULL as the date object setting.
		return write(filename, names, data, formulas, images, false, NULL);
	}

	/**
	 * @param filename the file name
	 * @param names sheet names
	 * @param data data matrix
	 * @param formulas formula matrix
	 * @param images image rows
	 * @param hasFormat passed to the writer's format setting
	 * @param dateObject the date object setting for the writer
	 * @return filename or $Failed on error
	 */
	public static Expr write(String filename, String[] names, Expr[][][] data, Expr[][][] formulas, Expr[][][] images, boolean hasFormat, Expr dateObject) {
		KernelLink ml = StdLink.getLink();
			
		// The file is checked before any workbook is built, so an unwritable path fails fast with
		// Export::errfile.
		if (!ExcelWriter.canWrite(filename)) {
			ml.message("Export::errfile", filename);
			return FAILED;
		}
			
		// The Excel format is derived from the file name and decides which workbook type the
		// writer produces.
		ExcelWriter.ExcelFormat excelFormat =  ExcelWriter.ExcelFormat.formatOf(filename);
		ExcelWriter writer = new ExcelWriter(excelFormat);
		writer.hasFormat(hasFormat);
		writer.setDateObject(dateObject);
		
		Expr result = writer.write(names, data, formulas, images);
		
			
		if(FAILED.equals(result))
			return FAILED;
		// An aborted write returns NULL and nothing reaches the file.
		if(ABORTED.equals(result))
			return NULL;
			
		try {
			// Bytes are written only after the in-memory build succeeded, so a FAILED build never
			// creates a partial file.
			writer.writeFile(filename);
		} catch (IOException e) {
			debugException(e);
			ml.message("Export::errfile", e.getMessage());
			return FAILED;
		}
		
		// On success the filename is returned as a string Expr.
		return new Expr(filename);
	}

	public static Expr write(OutputStream outputStream, ExcelWriter.ExcelFormat
	excelFormat, String[] names, Expr[][][] data, Expr[][][] formulas,
	Expr[][][] images, boolean hasFormat, Expr dateObject) {
		KernelLink ml = StdLink.getLink();

		// A null stream is rejected before any writer work is done.
		if (outputStream == null)
			throw new NullPointerException("null OutputStream");

		// Unlike the filename variant, the format is supplied by the caller and no writability
		// check happens.
		ExcelWriter writer = new ExcelWriter(excelFormat);
		writer.hasFormat(hasFormat);
		writer.setDateObject(dateObject);
		
		Expr result = writer.write(names, data, formulas, images);


		if (FAILED.equals(result))
			return FAILED;
		if (ABORTED.equals(result))
			return NULL;

		try {
			writer.writeFile(outputStream);
		} catch (IOException e) {
			debugException(e);
			ml.message("Export::errfile", e.getMessage());
			return FAILED;
		}

		// Returns TRUE on success, since there is no filename to echo.
		return TRUE;
	}
}
