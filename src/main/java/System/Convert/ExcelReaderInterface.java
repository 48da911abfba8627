package System.Convert;

import com.wolfram.jlink.Expr;

public interface ExcelReaderInterface {

	/**
	 * Close streams
	 */
	public void dispose();

	/**{ "sheet1", "sheet2", ... }
	 * @return workbook sheet names as a list of Expr results
	 */
	public Expr getNames();

	/**
	 * @param formulas
	 * @param grouped
	 * @param styled
	 * @return the data of all sheets
	 */
	public Expr read(boolean formulas, boolean grouped, boolean styled);

	/**
	 * Reads one sheet chosen by its name.
	 */
	public Expr read(String name, boolean formulas, boolean grouped);

	/**
	 * Reads one sheet chosen by a zero-based number; ExcelReader also accepts negative numbers
	 * counting from the end.
	 */
	public Expr read(int sheetNum, boolean formulas, boolean grouped);

	/**
	 * Extract the binary data of embedded images in the file.
	 * 
	 * @return list of the image data blocks
	 */
	public Expr readImages();
}
