/*
 * Presents index metadata as a thirteen-column result set whose column names follow JDBC's
 * index-info result. initialize fetches one byte buffer from the status object, sets the row count
 * from it, and declares the layout. The getters then read the current row from that buffer.
 * Several columns are answered with fixed values instead of buffer reads: INDEX_QUALIFIER,
 * FILTER_CONDITION, CARDINALITY and PAGES. NON_UNIQUE does not come from the buffer either. close
 * releases the buffer after the base close.
 */
package belretix.client;

import java.sql.SQLException;
import java.sql.Types;

/***********************************************************************************************
 *
 * Class for index information
 *
 **********************************************************************************************/
public final class OdxCLJIndexInfo extends OdxCLJResultSet {
  private byte [] m_indexInfo;

  public final static int tableIndexBelretix = 101;
  public final static int tableIndexCompositeBelretix = 102;

  protected OdxCLJIndexInfo initialize(OdxCLJStatus odx, String catalog, String schema, String table, boolean unique, boolean approximate) throws SQLException {
    // unique and approximate are handed straight to the status call, and this class applies no
    // filtering of its own.
    m_indexInfo = odx.getIndexInfo(catalog, schema, table, unique, approximate);
    setRowCount(OdxCLJNative.getInfoCount(m_indexInfo));

    // Order matters!!
    setColumnCount(13);
    
    setColumnInfo(1,  "TABLE_CAT", Types.CHAR, 32);
    setColumnInfo(2,  "TABLE_SCHEM", Types.CHAR, 32);
    setColumnInfo(3,  "TABLE_NAME", Types.CHAR, 32);
    setColumnInfo(4,  "NON_UNIQUE", Types.BIT, 2);
    setColumnInfo(5,  "INDEX_QUALIFIER", Types.CHAR, 32);
    setColumnInfo(6,  "INDEX_NAME", Types.CHAR, 32);
    setColumnInfo(7,  "TYPE", Types.INTEGER, 2);
    setColumnInfo(8,  "ORDINAL_POSITION", Types.INTEGER, 2);
    setColumnInfo(9,  "COLUMN_NAME", Types.CHAR, 32);
    setColumnInfo(10, "ASC_OR_DESC", Types.CHAR, 2);
    setColumnInfo(11, "CARDINALITY", Types.INTEGER, 4);
    setColumnInfo(12, "PAGES", Types.INTEGER, 4);
    setColumnInfo(13, "FILTER_CONDITION", Types.CHAR, 60);
    
    return this;
  }

  protected String getValueString(int column) {
    switch (column) {
    case  1:
    case  2:
    case  3:
    case  6:
    case  9:
      // These string columns read the native field with the same number at the current row.
      return new String(OdxCLJNative.getIndexInfoValueString(m_indexInfo, getRow(), column));
    case  5:
    case 13:
      // INDEX_QUALIFIER and FILTER_CONDITION never touch the buffer and are always null.
      return null;
    case 10: 
      int val = OdxCLJNative.getIndexInfoValueInt(m_indexInfo, getRow(), column);
      // We consider a value of zero unknown; any other value is reported as ascending.
      return ((val == 0) ? null : "A");
    }
    return null;
  }

  /**
   * Only the column number decides the result: column 4 gives true, and every other column gives
   * false without reading the buffer.
   */
  protected boolean getValueBoolean(int column) {
    // NON_UNIQUE is always reported as true
    return (column == 4);
  }

  protected int getValueInt(int column) {
    switch (column) {
    case  7:
      int val = OdxCLJNative.getIndexInfoValueInt(m_indexInfo, getRow(), column);
      // A native zero maps to tableIndexBelretix (101), and any other value maps to
      // tableIndexCompositeBelretix (102).
      return ((val == 0) ? tableIndexBelretix : tableIndexCompositeBelretix);
    case  8:
      // ORDINAL_POSITION is returned as stored in the native field of the same number.
      return OdxCLJNative.getIndexInfoValueInt(m_indexInfo, getRow(), column);
    case 11:
    case 12:
      // CARDINALITY and PAGES, like any column not listed, are always reported as 0.
      return 0;
    }
    return 0;
  }

  public void close() throws SQLException {
    super.close();
    // The buffer reference is dropped only after the base close has run.
    m_indexInfo = null;
  }
}
