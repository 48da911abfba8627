/*
 * Creates an Access 2000 database with one Orders table of four column types and two rows, then
 * closes and reopens it. It checks that MDBDump.jreadTable returns each row as an Object array in
 * column order, holding the same Java values that were inserted.
 */
package System.Convert;

import static org.junit.Assert.assertEquals;

import com.healthmarketscience.jackcess.ColumnBuilder;
import com.healthmarketscience.jackcess.DataType;
import com.healthmarketscience.jackcess.Database;
import com.healthmarketscience.jackcess.DatabaseBuilder;
import com.healthmarketscience.jackcess.Table;
import com.healthmarketscience.jackcess.TableBuilder;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The rows of an Access table, as the kernel gets them.
 */
public class MDBDumpTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void rowsOfTable() throws Exception {
        final File file = new File(tmp.getRoot(), "shop.mdb");
        // Closing the database at the end of try-with-resources writes it out before it is opened
        // again below.
        try (Database db = DatabaseBuilder.create(Database.FileFormat.V2000, file)) {
            final Table orders = new TableBuilder("Orders")
                    .addColumn(new ColumnBuilder("Id", DataType.LONG))
                    .addColumn(new ColumnBuilder("Item", DataType.TEXT))
                    .addColumn(new ColumnBuilder("Price", DataType.DOUBLE))
                    .addColumn(new ColumnBuilder("Paid", DataType.BOOLEAN))
                    .toTable(db);
            orders.addRow(1, "pen", 1.25, true);
            orders.addRow(2, "ink", 3.5, false);
        }
        try (Database db = DatabaseBuilder.open(file)) {
            // One array per row; LONG comes back as Integer, TEXT as String, DOUBLE as Double and
            // BOOLEAN as Boolean.
            final Object[][] rows = MDBDump.jreadTable(db.getTable("Orders"));
            assertEquals(2, rows.length);
            assertEquals(Arrays.asList(1, "pen", 1.25, true), Arrays.asList(rows[0]));
            assertEquals(Arrays.asList(2, "ink", 3.5, false), Arrays.asList(rows[1]));
        }
    }
}
