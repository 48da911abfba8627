package System.Convert;

import com.wolfram.jlink.Expr;
import com.wolfram.jlink.KernelLink;
import com.wolfram.jlink.LoopbackLink;
import com.wolfram.jlink.MathLinkException;
import com.wolfram.jlink.MathLinkFactory;
import com.wolfram.jlink.StdLink;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFDateUtil;
import org.apache.poi.hssf.usermodel.HSSFPalette;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Hyperlink;
import org.apache.poi.ss.usermodel.PictureData;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellRangeAddressBase;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFFont;

/**
 * Methods to handle reading data from an Excel file
 *
 */
public class ExcelReader implements ExcelReaderInterface {

  private InputStream inStream = null;
  private Workbook workbook = null;
  private boolean isDisposed = false;

  /**
   * @param fileName - file to read
   */
  public ExcelReader(String fileName) {
    try {
      inStream = new FileInputStream(fileName);
      workbook = WorkbookFactory.create(inStream);
    }
    catch (FileNotFoundException e) {
      ExcelDump.debugException(e);
      // The stream was never opened, so there is nothing to close, and the read methods then
      // return FAILED.
      StdLink.getLink().message("Import::fnfnd", fileName);
      workbook = null;
    }
    catch (IOException e) {
      // This constructor opened the stream, so it closes it when parsing fails.
      handleException(e, inStream);
    }
    catch (InvalidFormatException e) {
      handleException(e, inStream);
    }
  }

  /**
   * @param exception thrown
   * @param stream to close
   */
  private void handleException(Exception exception, InputStream stream) {
    ExcelDump.debugException(exception);
    workbook = null;
    inStream = null;
    StdLink.getLink().message("Import::fmterr", "XLS");
    if (stream != null) {
      try {
        stream.close();
      }
      catch (IOException ex) {
        ExcelDump.debugException(ex);
      }
    }
  }

  /**
   * @param is stream to read the workbook from
   */
  public ExcelReader(InputStream is) {
    // WorkbookFactory reads the leading bytes to detect the format, so a stream without mark
    // support is wrapped to let those bytes be pushed back before parsing.
    inStream = is.markSupported() ? is : new PushbackInputStream(is);

    try {
      workbook = WorkbookFactory.create(inStream);
    }
    catch (IOException e) {
      // The caller owns this stream, so it is not closed here. handleException also clears
      // inStream, so dispose leaves the stream open as well.
      handleException(e, null);
    }
    catch (InvalidFormatException e) {
      handleException(e, null);
    }
  }

  /**
   * Close streams
   *
   * @see java.lang.Object#finalize()
   */
  @Override
  protected void finalize() throws Throwable {
    dispose();
    super.finalize();
  }

  /**
   * Make sure resources are cleaned up. Once disposed, this library cannot be
   * used again.
   */
  public void dispose() {
    // The flag is set before closing, so later checked calls throw even if closing fails.
    isDisposed = true;
    if (inStream != null) {
      try {
        inStream.close();
        // The field is cleared only after a successful close, so a failed close is retried by a
        // later dispose, such as the one in finalize.
        inStream = null;
      }
      catch (IOException e) {
        ExcelDump.debugException(e);
      }
    }
  }

  /**
   * If disposed, throw an exception
   */
  private void checkDisposed() {
    if (isDisposed) {
      throw new IllegalStateException(this + "has been disposed");
    }
  }

  /**
   * @return workbook sheet names as a list of Expr results
   */
  public Expr getNames() {
    checkDisposed();

    // The workbook stays null when construction failed.
    if (workbook == null) {
      return ExcelDump.FAILED;
    }

    final int nSheets = workbook.getNumberOfSheets();
    final Expr[] exprs = new Expr[nSheets];
    for (int i = 0; i < nSheets; i++) {
      exprs[i] = new Expr(workbook.getSheetName(i));
    }

    return new Expr(Expr.SYM_LIST, exprs);
  }

  /**
   * @param formulas : true -> formulas, false -> values
   * @param grouped : true -> group cells
   * @param styled : true -> include styling information
   * @return sheet data as a list where each item is the result of
   * readSheet(sheet, formulas, grouped, styled)
   */
  public Expr read(boolean formulas, boolean grouped, boolean styled) {

    checkDisposed();

    if (workbook == null) {
      return ExcelDump.FAILED;
    }

    final int nSheets = workbook.getNumberOfSheets();
    KernelLink link = StdLink.getLink();
    int q = nSheets;
    Expr[] exprs = new Expr[nSheets];

    // Sheets are read last to first, but each result is stored at its own index, so the list keeps
    // workbook order. An interrupt discards everything read so far.
    while (q-- > 0) {
      if (link.wasInterrupted()) {
        return ExcelDump.NULL;
      }

      exprs[q] = readSheet(workbook.getSheetAt(q), formulas, grouped, styled);
    }

    return new Expr(Expr.SYM_LIST, exprs);
  }

  /**
   * Read a sheet of an Excel file
   *
   * @param name the name of the sheet to read
   * @param formulas : true -> formulas, false -> values
   * @param grouped : true -> group cells
   * @return list of lists where the row of data produced by readRow is the
   * content of each list
   */
  public Expr read(String name, boolean formulas, boolean grouped) {
    checkDisposed();

    if (workbook == null) {
      return ExcelDump.FAILED;
    }

    final Sheet sheet = ExcelDump.getSheet(workbook, name, "Import");

    if (sheet == null) {
      return ExcelDump.FAILED;
    }

    return readSheet(sheet, formulas, grouped, false);
  }

  /**
   * Read a sheet of an Excel file
   *
   * @param sheetNum the number of the sheet to read
   * @param formulas : true -> formulas, false -> values
   * @param grouped : true -> group cells
   * @return list of lists where the row of data produced by readRow is the
   * content of each list
   */
  public Expr read(int sheetNum, boolean formulas, boolean grouped) {

    if (workbook == null) {
      return ExcelDump.FAILED;
    }

    // zero-indexing and negative indexing like Mathematica designators: ExcelDump.getSheet counts
    // negative numbers from the end, so with 3 sheets -1 becomes 2.
    final Sheet sheet = ExcelDump.getSheet(workbook, sheetNum, "Import");

    if (sheet == null) {
      return ExcelDump.FAILED;
    }

    return readSheet(sheet, formulas, grouped, false);
  }

  /**
   * Read a sheet of an Excel file
   *
   * @param sheet the sheet to read
   * @param formulas : true -> formulas, false -> values
   * @param grouped : true -> grouped cells
   * @param styled : true -> include styling information
   * @return sheet data as a list of lists where the data of each row is
   * determined by readRow
   */
  private Expr readSheet(Sheet sheet, boolean formulas, boolean grouped, boolean styled) {

    if (sheet.getPhysicalNumberOfRows() == 0) {
      // no useful content so return the empty list
      return ExcelDump.EMPTY_LIST;
    }

    final int minRow = sheet.getFirstRowNum();
    final int maxRow = sheet.getLastRowNum();
    // Rows are indexed from 0 whatever the first used row is, so the array holds maxRow + 1
    // entries. First row 3 and last row 5 give 6 entries, and the first 3 are empty.
    final Expr[] rows = new Expr[maxRow + 1];

    CellContentManager ccm = grouped ? new CellGroupManager(sheet) :
            DefaultCellContentManager.getInstance();

    // Styling wraps whichever manager was chosen, so span markers for merged cells are themselves
    // wrapped in a style.
    if (styled) {
      ccm = new CellFormatManager(ccm);
    }

    KernelLink link = StdLink.getLink();
    int i = 0;

    // the rows before the first row have no entries
    while (i < minRow) {
      rows[i++] = ExcelDump.EMPTY_LIST;
    }

    while (i <= maxRow) {

      // Checked once per row; an interrupt returns NULL and discards the rows read so far.
      if (link.wasInterrupted()) {
        return ExcelDump.NULL;
      }

      // missing rows are filled with empty lists
      final Row row = sheet.getRow(i);
      rows[i++] = (row == null) ? ExcelDump.EMPTY_LIST : readRow(row, formulas, ccm);
    }

    return new Expr(Expr.SYM_LIST, rows);
  }

  private Expr readRow(Row row, boolean formulas, CellContentManager ccm) {
    // getLastCellNum is one past the last cell index, or -1 for a row without cells, so it serves
    // directly as the array length. Cells in columns 0 and 4 give 5 entries, and the gaps are
    // filled below.
    final short maxCol = row.getLastCellNum();

    if (maxCol < 0) {
      return ExcelDump.EMPTY_LIST;
    }

    Expr[] exprs = new Expr[maxCol];

    for (int i = 0; i < maxCol; i++) {

      final Cell cell = row.getCell(i);

      if (cell == null) {
        // a missing cell may still be part of a merged region
        final Object obj = ccm.getContents(i, row.getRowNum(), ExcelDump.NULL);
        exprs[i] = (obj instanceof Expr) ? ((Expr) obj) : new Expr(obj.toString());
      }
      else {
        exprs[i] = readCell(cell, formulas, ccm);
      }
    }

    return new Expr(Expr.SYM_LIST, exprs);
  }

  /**
   * Excel returns a Java object which needs to be converted into an Expr
   *
   * @param expr
   * @return the expr
   */
  static Expr toExpr(Expr expr) {
    return expr;
  }

  /**
   * Numbers are passed on as reals
   *
   * @param num
   * @return the number as a real Expr
   */
  static Expr toExpr(Number num) {
    // Every number becomes a real, so a stored 3 comes back as 3.0.
    return new Expr(num.doubleValue());
  }

  /**
   * The number[3] inside each color's getTriplet() is an rgb triplet in 0..255
   *
   * @param hssfc
   * @return an RGBColor expression
   */
  static Expr toExpr(HSSFColor hssfc) {
    final short[] vals = hssfc.getTriplet();
    Expr[] rgb = new Expr[3];
    int i = 3;

    while (i-- > 0) {
      // Components run 0..255 and are scaled to 0..1, so {255, 128, 0} becomes {1.0, 0.502, 0.0}.
      rgb[i] = new Expr(vals[i] / 255.0); // 0,0,0 is black
    }

    return new Expr(ExcelDump.RGBCOLOR, rgb);
  }

  /**
   * @param str
   * @return the string as an Expr
   */
  static Expr toExpr(String str) {
    return new Expr(str);
  }

  /**
   * @param bool
   * @return True or False
   */
  static Expr toExpr(Boolean bool) {
    return bool ? ExcelDump.TRUE : ExcelDump.FALSE;
  }

  /**
   * Mathematica dates are {year, month, day, hour, minutes, seconds}, where
   * the seconds include the millisecond fraction.
   *
   * @param date
   * @return the date as a list
   */
  static Expr toExpr(Date date) {

    // The calendar uses the default time zone and locale.
    final Calendar c = Calendar.getInstance();
    c.setTime(date);
    // Milliseconds become a fraction of the seconds, so 12 s and 250 ms give 12.25.
    final double secs = c.get(Calendar.SECOND) + c.get(Calendar.MILLISECOND) / 1000.0;

    return new Expr(Expr.SYM_LIST, new Expr[]{
              new Expr(c.get(Calendar.YEAR)),
              new Expr(1 + c.get(Calendar.MONTH)), // 0 indexed
              new Expr(c.get(Calendar.DAY_OF_MONTH)),
              new Expr(c.get(Calendar.HOUR_OF_DAY)),
              new Expr(c.get(Calendar.MINUTE)),
              new Expr(secs)});
  }

  /**
   * Excel returns a Java object which needs to be converted into an Expr
   *
   * @param obj
   * @return the converted object
   */
  static Expr toExpr(Object obj) {

    // Expr is tested first so content that is already converted, such as span markers or FAILED,
    // passes through unchanged.
    if (obj instanceof Expr) {
      return (Expr) obj;
    }

    if (obj instanceof Number) {
      return toExpr((Number) obj);
    }

    if (obj instanceof String) {
      return toExpr((String) obj);
    }

    if (obj instanceof Boolean) {
      return toExpr((Boolean) obj);
    }

    if (obj instanceof Date) {
      return toExpr((Date) obj);
    }

    if (obj instanceof HSSFColor) {
      return toExpr((HSSFColor) obj);
    }

    // Any other object is sent through a loopback link to get its Expr form, and if that fails its
    // toString is used. The link is closed on every path.
    LoopbackLink lb = null;

    try {
      lb = MathLinkFactory.createLoopbackLink();
      lb.put(obj);
      return lb.getExpr();
    }
    catch (MathLinkException ex) {
      ExcelDump.debugException(ex);
      // just give the toString
    }
    finally {
      if (lb != null) {
        lb.close();
      }
    }

    return new Expr(obj.toString());
  }

  /**
   * @param cell
   * @param formulas
   * @param ccm
   * @return the cell content, wrapped in a hyperlink if the cell has one
   */
  private Expr readCell(Cell cell, boolean formulas, CellContentManager ccm) {

    Object content = ccm.getContents(cell, formulas);

    // Hyperlinks are attached only in value mode; formula mode returns the bare formula content.
    if (!formulas) {

      Hyperlink hl = cell.getHyperlink();

      if (hl != null) {
        String address = hl.getAddress();
        if (hl.getType() == Hyperlink.LINK_DOCUMENT) {
          address = "spreadsheet://" + address;
        }
        content = new Expr(ExcelDump.HYPERLINK, new Expr[]{
                  toExpr(content),
                  new Expr(address)});
      }
    }

    return toExpr(content);
  }

  /**
   * Extract the binary data of embedded images in the file.
   *
   * @return list of the image data blocks
   */
  public Expr readImages() {
    checkDisposed();

    if (workbook == null) {
      return ExcelDump.FAILED;
    }

    KernelLink link = StdLink.getLink();
    final List<? extends PictureData> pics = workbook.getAllPictures();
    Expr[] exprs = new Expr[pics.size()];

    int i = 0;

    for (PictureData pic : pics) {

      // Checked once per picture; an interrupt discards the data gathered so far.
      if (link.wasInterrupted()) {
        return ExcelDump.NULL;
      }

      byte[] bytes = pic.getData();

      try {
        // ISO-8859-1 maps each byte to exactly one character in 0..255, so the string carries the
        // image bytes one to one.
        exprs[i++] = new Expr(new String(bytes, "ISO-8859-1"));
      }
      catch (UnsupportedEncodingException ex) {
        ExcelDump.debugException(ex);
        link.message("Import::fmterr", "XLS");
        return ExcelDump.FAILED;
      }
    }

    return new Expr(Expr.SYM_LIST, exprs);
  }

  /**
   * x is the column and y the row. The coordinate variant handles cells absent from the row, and
   * the Cell variant reads a present cell.
   */
  private interface CellContentManager {

    public Object getContents(int x, int y, Object content);

    public Object getContents(Cell cell, boolean formulas);
  }

  private static class DefaultCellContentManager implements CellContentManager {

    /**
     * The manager holds no state, so one shared instance serves every sheet.
     */
    private final static DefaultCellContentManager instance = new DefaultCellContentManager();

    protected DefaultCellContentManager() {
    }

    @Override
    public Object getContents(int x, int y, Object content) {
      return content;
    }

    /**
     * Assume all cells are correctly typed
     *
     * @param cell
     * @param formulas
     * @return the formula or the value of the cell
     */
    @Override
    public Object getContents(Cell cell, boolean formulas) {

      Object content = ExcelDump.NULL;
      int type = cell.getCellType();

      // In value mode a formula cell reports its cached result type. The formula is not evaluated
      // here, and the last saved result is returned.
      if (!formulas && type == Cell.CELL_TYPE_FORMULA) {
        type = cell.getCachedFormulaResultType();
      }

      // cached result is an error
      if (type == Cell.CELL_TYPE_ERROR) {
        content = ExcelDump.FAILED;
      }
      else {

        if (formulas) {
          content = (type == Cell.CELL_TYPE_FORMULA) ?
                  cell.getCellFormula() : ExcelDump.NULL;
        } // not formulas
        else {

          switch (type) {

            case Cell.CELL_TYPE_BLANK:
              // leave as null
              break;
            case Cell.CELL_TYPE_BOOLEAN:
              content = cell.getBooleanCellValue();
              break;
            case Cell.CELL_TYPE_FORMULA: // already resolved to the cached type
            case Cell.CELL_TYPE_ERROR: // already handled above
              assert (false); // we should not reach here
              break;
            case Cell.CELL_TYPE_NUMERIC:
              // Numbers count as dates only if the cell's format is a date format.
              content = HSSFDateUtil.isCellDateFormatted(cell) ?
                      cell.getDateCellValue() : cell.getNumericCellValue();
              break;
            case Cell.CELL_TYPE_STRING:
              content = cell.getStringCellValue();
              break;
            default:
              content = ExcelDump.NULL;
              break;
          }
        }
      }

      // Content goes through the coordinate variant so a subclass such as CellGroupManager can
      // replace it with a span marker.
      return getContents(cell.getColumnIndex(), cell.getRowIndex(), content);
    }

    /**
     * @return the single instance of this content manager
     */
    public static CellContentManager getInstance() {
      return instance;
    }
  }

  private static class CellFormatManager implements CellContentManager {

    private static Map<?,?> indexedColors = null;
    
    /**
     * Built lazily on first use and shared by all instances; synchronized so concurrent first
     * calls build it only once.
     */
    private static synchronized Map<?,?> indexedColors() {
      if ( indexedColors != null ) {
        return indexedColors;
      }
      
      // these cannot be changed
      indexedColors = Collections.unmodifiableMap( new HashMap<Object,Object>(HSSFColor.getIndexHash()) );
      return indexedColors;
    }
    
    private final CellContentManager ccm;

    public CellFormatManager(CellContentManager ccm) {

      if (ccm == null) {
        throw new NullPointerException();
      }

      this.ccm = ccm;
    }

    @Override
    public Object getContents(int x, int y, Object content) {
      // no formatting here for prepopulated cell grids
      return new Expr(ExcelDump.STYLE, new Expr[]{toExpr(ccm.getContents(x, y, content))});
    }

    @Override
    public Object getContents(Cell cell, boolean formulas) {

      // ask the default supplier for the content and then wrap with a style directive
      return wrapStyle(cell, toExpr(ccm.getContents(cell, formulas)));
    }
    
    /**
     * A helper function for a rule argument and a value
     * @param arg
     * @param val
     * @return arg -> val
     */
    private Expr rule( Expr arg, Expr val ) {
      return new Expr(ExcelDump.RULE, new Expr[]{ arg, val });
    }

    /**
     * Add a rule to a collection
     * @param arg
     * @param val
     * @param rules
     */
    private void addRule(final Expr arg, final Expr val, final Collection<Expr> rules) {
      rules.add( rule(arg,val) );
    }
    
    /**
     * Add a rule to a collection
     * @param arg
     * @param num
     * @param rules
     */
    private void addRule(final Expr arg, final double num, final Collection<Expr> rules) {
      addRule(arg, new Expr(num), rules);
    }
    
    /**
     * Add a rule to a collection
     * @param arg
     * @param num
     * @param rules
     */
    private void addRule(final Expr arg, final int num, final Collection<Expr> rules) {
      addRule(arg, new Expr(num), rules);
    }
    
    /**
     * Add a rule to a collection
     * @param arg
     * @param obj
     * @param rules
     */
    private void addRule(final Expr arg, final Object obj, final Collection<Expr> rules) {
      addRule(arg, toExpr(obj), rules);
    }
    
    /**
     * Wrap the supplied content in a style directive
     *
     * @param cell the cell being evaluated
     * @param content the content of the cell
     * @return a style(content, style_rules)
     */
    private Object wrapStyle(Cell cell, Expr content) {

      // A set drops duplicate rules, and the order of rules in the output is not fixed.
      final Collection<Expr> rules = new HashSet<Expr>();
      rules.add( sizeRule(cell) );

      final CellStyle style = cell.getCellStyle();

      addAlignments(style, rules);
      addBorders(style, rules);

      final String formatRule = style.getDataFormatString();

      // do not include a 'number format' rule if it is general format
      if (!formatRule.equalsIgnoreCase("General")) {
        rules.add(new Expr(formatRule));
      }

      addFont(cell, style, rules);
      
      if ( style.getHidden() ) {
         rules.add( ExcelDump.INVISIBLE_RULE );
      }
      
      if ( style.getLocked() ) {
        rules.add( ExcelDump.LOCKED );
      }

      // The content is the first argument, followed by the rules.
      final Expr[] args = new Expr[rules.size() + 1];
      args[0] = content;
      
      int q = 1;      
      for(Expr arg : rules ) {
        args[q++] = arg;
      }

      return new Expr(ExcelDump.STYLE, args);
    }

    /**
     * Augment a rule collection with a frame rule, one bit per drawn border
     * @param style
     * @param rules 
     */
    private void addBorders(CellStyle style, Collection<Expr> rules) {

      
      // One bit per drawn side: top 1, left 2, bottom 4, right 8. Top and bottom give 5, and all
      // four give 15. With no borders no frame rule is added.
      byte arg = 0;
      
      if ( style.getBorderTop() != CellStyle.BORDER_NONE ) {
        arg |= ExcelDump.BORDER_TOP;
      }
      
      if ( style.getBorderLeft() != CellStyle.BORDER_NONE ) {
        arg |= ExcelDump.BORDER_LEFT;
      }
     
      if ( style.getBorderBottom() != CellStyle.BORDER_NONE ) {
        arg |= ExcelDump.BORDER_BOTTOM;
      }
    
      if ( style.getBorderRight() != CellStyle.BORDER_NONE ) {
        arg |= ExcelDump.BORDER_RIGHT;
      }
      
      if ( arg != 0 ) {
        addRule( ExcelDump.FRAME, arg, rules );
      }
    }

    /**
     * Augment a rule collection with an alignment rule, if at least one
     * argument was determined
     * @param style
     * @param rules 
     */
    private void addAlignments(CellStyle style, Collection<Expr> rules) {
      
      Expr[] exprs = new Expr[2];
      // m counts the sides left at their default. The rule is added only if at least one side is
      // set, and a default side then shows as AUTOMATIC; left alignment alone gives {LEFT,
      // AUTOMATIC}.
      byte m = 0; // number of defaults

      switch (style.getAlignment()) {
        case CellStyle.ALIGN_CENTER:
        case CellStyle.ALIGN_CENTER_SELECTION:
          exprs[0] = ExcelDump.CENTER;
          break;
        case CellStyle.ALIGN_JUSTIFY:
          exprs[0] = ExcelDump.ALL;
          break;
        case CellStyle.ALIGN_FILL:
          exprs[0] = ExcelDump.FULL;
          break;
        case CellStyle.ALIGN_LEFT:
          exprs[0] = ExcelDump.LEFT;
          break;
        case CellStyle.ALIGN_RIGHT:
          exprs[0] = ExcelDump.RIGHT;
          break;
        default:
          exprs[0] = ExcelDump.AUTOMATIC;
          m++; // use a default
          break;
      }

      switch (style.getVerticalAlignment()) {
        case CellStyle.VERTICAL_CENTER:
          exprs[1] = ExcelDump.CENTER;
          break;
        case CellStyle.VERTICAL_BOTTOM:
          exprs[1] = ExcelDump.BOTTOM;
          break;
        case CellStyle.VERTICAL_JUSTIFY:
          exprs[1] = ExcelDump.ALL;
          break;
        case CellStyle.VERTICAL_TOP:
          exprs[1] = ExcelDump.TOP;
          break;
        default:
          exprs[1] = ExcelDump.AUTOMATIC;
          m++; // use a default
          break;
      }

      if ( m < 2 ) { 
        addRule(ExcelDump.ALIGNMENT, 
                new Expr(Expr.SYM_LIST, exprs), rules);
      }
    }
    
    /**
     * Add the font rules of a cell
     * @param cell
     * @param style
     * @param rules 
     */
    private void addFont(Cell cell, final CellStyle style, final Collection<Expr> rules) {

      final Workbook wb = cell.getSheet().getWorkbook();
      final Font font = wb.getFontAt(style.getFontIndex());

      addRule(ExcelDump.FONT_FAMILY, font.getFontName(), rules);
      // Font height is in twentieths of a point, so 220 becomes 11.0.
      addRule( ExcelDump.FONT_SIZE, font.getFontHeight() / 20.0, rules);

      final short idx = font.getColor();
      Expr clr = null;

      // The red index is checked first, for both file formats.
      if (idx == HSSFColor.RED.index) {
        clr = ExcelDump.RED;
      }
      // XSSF maintains a RGB value as byte[]
      else if (font instanceof XSSFFont) {
        final XSSFColor xssfc = ((XSSFFont) font).getXSSFColor();
        byte[] data = (xssfc == null) ? null : xssfc.getRgb();

        if ( data != null && data.length > 0 ) {
          Expr[] exprs = new Expr[data.length];
          int m = exprs.length;
          while (m-- > 0) {
            // Java bytes are signed, so each component is masked to 0..255 before scaling; (byte)
            // -1 becomes 255 and then 1.0.
            exprs[m] = new Expr( (data[m] & 0xFF)/255.0 );
          }
          clr = new Expr(ExcelDump.RGBCOLOR, exprs);
        }
        else {
          // The index table is keyed by Integer, so the short index is widened before lookup; a
          // boxed Short would never match a key.
          Object obj = indexedColors().get( (int) idx);
          if ( obj instanceof HSSFColor ) {
            clr = toExpr( (HSSFColor) obj);
          }
        }
      } 
      // HSSF colors come from the workbook palette
      else if (idx != Font.COLOR_NORMAL && wb instanceof HSSFWorkbook) {
        final HSSFWorkbook xls = ((HSSFWorkbook) wb);
        final HSSFPalette pt = xls.getCustomPalette();
        clr = toExpr(pt.getColor(idx));
      }
      
      if ( clr != null ) {
        rules.add(clr);
      }

      // Any weight other than normal counts as bold.
      if (font.getBoldweight() != Font.BOLDWEIGHT_NORMAL ) {
        rules.add(ExcelDump.BOLD);
      }

      if (font.getItalic()) {
        rules.add(ExcelDump.ITALIC);
      }

      if (font.getUnderline() != Font.U_NONE) {
        rules.add(ExcelDump.UNDERLINED);
      }

      if (font.getStrikeout()) {
        rules.add(ExcelDump.STRIKETHROUGH);
      }
    }

    /**
     * Extract the cell size as width in characters and height in lines of
     * the cell's font
     * @param cell
     * @return an item size rule with a list of doubles
     */
    private Expr sizeRule(Cell cell) {
      final double height = cell.getRow().getHeightInPoints();
      // width is in width of a '0' character.
      final double width = cell.getSheet().getColumnWidth(cell.getColumnIndex()) / 256.0;
      final short fontIdx =cell.getCellStyle().getFontIndex();
      // font height in points
      final double fontHeight = cell.getSheet().getWorkbook().getFontAt(fontIdx).getFontHeight() / 20.0;
      
      return rule( ExcelDump.ITEM_SIZE,
              new Expr(Expr.SYM_LIST, new Expr[]{ new Expr(width),
                        new Expr(height/fontHeight) }));
    }
  }

  /**
   * In Excel files, groups of cells can be merged
   */
  private static class CellGroupManager extends DefaultCellContentManager {

    /**
     * Regions are captured once at construction, so merges made on the sheet later are not seen.
     */
    private final CellRangeAddress[] cellGroups;

    /**
     * Retrieve the cell ranges
     *
     * @param sheet
     */
    public CellGroupManager(Sheet sheet) {
      final int nRegions = sheet.getNumMergedRegions();
      cellGroups = new CellRangeAddress[nRegions];

      int q = nRegions;

      while (q-- > 0) {
        cellGroups[q] = sheet.getMergedRegion(q);
      }
    }

    /**
     * Helper function
     *
     * @param ca
     * @param x
     * @param y
     * @return whether the range contains the cell
     */
    private boolean contains(CellRangeAddressBase ca, int x, int y) {
      // Bounds are inclusive on all four sides.
      return x >= ca.getFirstColumn() && y >= ca.getFirstRow()
              && x <= ca.getLastColumn() && y <= ca.getLastRow();
    }

    /**
     * If the cell is one of the merged set, it gets replaced by "spans" of
     * different types.
     * @param x
     * @param y
     * @param content
     * @return the content or a span marker
     */
    @Override
    public Object getContents(int x, int y, Object content) {

      CellRangeAddress ca = null;

      // try to find the cell's group
      for (CellRangeAddress addr : cellGroups) {
        if (contains(addr, x, y)) {
          ca = addr;
          break;
        }
      }

      if (ca == null) {
        return content;
      }

      // the top left cell of a group keeps its content
      if (ca.getFirstColumn() == x && ca.getFirstRow() == y) {
        return content;
      }

      // The non-corner cells of a region become span markers by position. For a region over
      // columns 0..2 and rows 0..1, (1,0) spans from the left, (0,1) from above and (2,1) from
      // both.
      if (ca.getFirstRow() == y) {
        return ExcelDump.SPAN_FROM_LEFT;
      }
      else if (ca.getFirstColumn() == x) {
        return ExcelDump.SPAN_FROM_ABOVE;
      }
      else {
        return ExcelDump.SPAN_FROM_BOTH;
      }
    }
  }
}
