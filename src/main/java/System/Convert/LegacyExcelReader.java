/*
 * Loads a legacy binary Excel workbook with jxl and turns it into J/Link Expr lists for the
 * Wolfram kernel. A workbook becomes a list of sheets, each sheet a list of rows, and each row a
 * list of cell values. Either constructor opens the workbook once; if opening fails, the workbook
 * stays null, a message goes to the kernel, and the read methods return ExcelDump.FAILED. Reads
 * pass down through readSheet, readRow and readCell, which maps each jxl cell type to a value.
 * After dispose closes the stream and the workbook, read and readImages return FAILED.
 */
package System.Convert;

import com.wolfram.jlink.Expr;
import com.wolfram.jlink.KernelLink;
import com.wolfram.jlink.StdLink;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import jxl.BooleanCell;
import jxl.Cell;
import jxl.CellType;
import jxl.DateCell;
import jxl.FormulaCell;
import jxl.NumberCell;
import jxl.Sheet;
import jxl.Workbook;

public class LegacyExcelReader implements ExcelReaderInterface {
  /**
   * Set only by dispose; the read overloads and readImages check it before touching the workbook.
   */
  private boolean isDisposed = false;
  /**
   * Stays null when opening fails, and every public method checks it before use.
   */
  private Workbook workbook = null;
  private InputStream fileStream = null;

  public LegacyExcelReader(String fileName) {
    try {
      fileStream = new FileInputStream(fileName);
      workbook = Workbook.getWorkbook(fileStream);
    } catch (FileNotFoundException e) {
      ExcelDump.debugException( e );
      // A missing file gets its own message naming the file, not the format error, and there is no
      // stream to close because the FileInputStream constructor threw.
      StdLink.getLink().message("Import::fnfnd", fileName);
      workbook = null;
    } catch (IOException e) {
      handleException(e, fileStream);
    } catch (Exception e) {
      // Parse failures from jxl land here; handleException reports a format error and closes the
      // file this constructor opened, while workbook stays null.
      handleException(e, fileStream);
    }
  }

  public LegacyExcelReader(InputStream stream) {
    fileStream = stream.markSupported() ? stream : new PushbackInputStream(stream);
    try{
      workbook = Workbook.getWorkbook(fileStream);
    } catch (IOException e) {
      // Null is passed, so the caller's stream is not closed here; it is closed only by dispose,
      // since fileStream keeps it.
      handleException(e, null);
    } catch (Exception e) {
      handleException(e, null);
    }
  }

  public void dispose() {
    isDisposed = true;
    if (fileStream != null)
    {
      try {
        fileStream.close();
      } catch (IOException e) {
        handleException(e, null);
      }
    }
    if (workbook != null)
    {
      workbook.close();
    }
  }

  public Expr getNames() {
    if (workbook == null) return ExcelDump.FAILED;
    String[] sheetNames = workbook.getSheetNames();
    Expr[] exprs = new Expr[sheetNames.length];
    for (int i = 0; i < sheetNames.length; i++)
      exprs[i] = new Expr(sheetNames[i]);
    return new Expr(Expr.SYM_LIST, exprs);
  }

  public Expr read(boolean formulas, boolean grouped, boolean styled) {
    if ((isDisposed) || (workbook == null)) {
      return ExcelDump.FAILED;
    }
    int numberOfSheets = workbook.getNumberOfSheets();
    KernelLink link = StdLink.getLink();
    Expr[] exprs = new Expr[numberOfSheets];
    int i = numberOfSheets;
    // Sheets are read from the last index down to 0, but each one goes into its own slot, so the
    // list keeps workbook order. An interrupt before any sheet returns ExcelDump.NULL and drops
    // the sheets read so far.
    while ( i-- > 0 ) {
      if (link.wasInterrupted()) return ExcelDump.NULL;
      exprs[i] = readSheet(workbook.getSheet(i), formulas, grouped, styled);
    }
    return new Expr(Expr.SYM_LIST, exprs);
  }

  private Expr readSheet(Sheet sheet, boolean formulas, boolean grouped, boolean styled) {
    int rows = sheet.getRows();
    Expr[] exprs = new Expr[rows];
    for (int i = 0; i < rows; i++) {
      // Each row list is as long as the cell array jxl returns for that row, so row lists need not
      // be of equal length.
      exprs[i] = readRow(sheet.getRow(i), formulas, grouped, styled);
    }
    return new Expr(Expr.SYM_LIST, exprs);
  }

  private Expr readRow(Cell[] cells, boolean formulas, boolean grouped, boolean styled) {
    int length = cells.length;
    Expr[] exprs = new Expr[length];
    for (int i = 0; i < length; i++) {
      exprs[i] = readCell(cells[i], formulas, grouped, styled);
    }
    return new Expr(Expr.SYM_LIST, exprs);
  }

  private Expr readCell(Cell cell, boolean formulas, boolean grouped, boolean styled) {
    CellType type = cell.getType();
    Expr expr = null;
    // In formula mode, only formula cells give text and error cells give FAILED; every other cell
    // leaves expr null and ends up as ExcelDump.NULL.
    if (formulas) {
      if ((type == CellType.NUMBER_FORMULA) ||
          (type == CellType.BOOLEAN_FORMULA) ||
          (type == CellType.STRING_FORMULA) ||
          (type == CellType.DATE_FORMULA)) {
        try {
          expr = new Expr(((FormulaCell)cell).getFormula());
        } catch (Exception e) {
          // A failing getFormula leaves this cell null, so it becomes ExcelDump.NULL.
          handleException(e, fileStream);
        }
      }
      else if ((type == CellType.ERROR) || (type == CellType.FORMULA_ERROR)) {
        expr = ExcelDump.FAILED;
      }
    }
    else if ((type == CellType.NUMBER) || (type == CellType.NUMBER_FORMULA)) {
      expr = new Expr(((NumberCell)cell).getValue());
    }
    else if ((type == CellType.BOOLEAN) || (type == CellType.BOOLEAN_FORMULA)) {
      if (((BooleanCell)cell).getValue()){
        expr = ExcelDump.TRUE;
      }
      else {
        expr = ExcelDump.FALSE;
      }
    }
    else if ((type == CellType.DATE) || (type == CellType.DATE_FORMULA)) {
      Date date = ((DateCell)cell).getDate();
      // jxl gives the date as a UTC instant, so its fields are taken in UTC. Calendar.MONTH is
      // zero-based, so March (2) is sent as 3.
      Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
      calendar.setTime(date);
      // {year, month (1-based), day, hour, minute, second}
      expr = new Expr(Expr.SYM_LIST,
          new Expr[] { new Expr(calendar.get (Calendar.YEAR)),
            new Expr(calendar.get (Calendar.MONTH)+1),
            new Expr(calendar.get (Calendar.DAY_OF_MONTH)),
            new Expr(calendar.get (Calendar.HOUR_OF_DAY)),
            new Expr(calendar.get (Calendar.MINUTE)),
            new Expr((double)calendar.get (Calendar.SECOND))});
    }
    else if ((type == CellType.ERROR) || (type == CellType.FORMULA_ERROR)) {
      expr = ExcelDump.FAILED;
    }
    else {
      // Text cells and any other remaining type, empty cells included, become the string from
      // getContents.
      expr = new Expr(cell.getContents());
    }
    if (expr == null) expr = ExcelDump.NULL;
    // Style wrapping happens only for value reads, never for formula reads.
    if ((styled) && !formulas) {
      return new Expr(ExcelDump.STYLE, new Expr[] { expr });
    }
    return expr;
  }

  public Expr read(String sheetName, boolean formulas, boolean grouped) {
    if ((isDisposed) || (workbook == null)) return ExcelDump.FAILED;
    Sheet sheet = workbook.getSheet(sheetName);
    if (sheet == null) return ExcelDump.FAILED;
    // An unknown sheet name gives FAILED, and styling is always off for single-sheet reads.
    return readSheet(sheet, formulas, grouped, false);
  }

  public Expr read(int sheetIndex, boolean formulas, boolean grouped) {
    if ((isDisposed) || (workbook == null)) return ExcelDump.FAILED;
    // negative numbers count from the end, as in ExcelReader; jxl throws on a missing index
    if (sheetIndex < 0) sheetIndex += workbook.getNumberOfSheets();
    Sheet sheet = (sheetIndex >= 0 && sheetIndex < workbook.getNumberOfSheets()) ? workbook.getSheet(sheetIndex) : null;
    if (sheet == null) return ExcelDump.FAILED;
    return readSheet(sheet, formulas, grouped, false);
  }

  public Expr readImages() {
    if ((!isDisposed) && (workbook != null)) {
      // No images are extracted here, so a readable workbook always yields an empty list.
      return ExcelDump.EMPTY_LIST;
    }
    return ExcelDump.FAILED;
  }

  private void handleException(Exception e, InputStream stream) {
    StdLink.getLink().message("Import::fmterr", "XLS");
    if (stream != null) {
      try {
        // A failed close only goes to debugException, after the format error has been sent.
        stream.close();
      } catch (IOException ee) {
        ExcelDump.debugException( ee );
      }
    }
  }
}
