/*
 * Copies each row of a Jackcess table into an array of column values, taking the row count first
 * and reading that many rows.
 */
package System.Convert;

import com.healthmarketscience.jackcess.Table;

import java.util.Iterator;
import java.util.Map;

public class MDBDump {
  public static Object[][] jreadTable(Table table) {
    int rowCount = table.getRowCount();

    Object[][] rows = new Object[rowCount][];

    Iterator rowIterator = table.iterator();

    for (int i = 0 ; i < rowCount ; i++) {
      rows[i] = ((Map)rowIterator.next()).values().toArray();
    }

    return rows;
  }
}
