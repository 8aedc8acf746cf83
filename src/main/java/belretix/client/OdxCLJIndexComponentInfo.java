/*
 * Exposes the components of an index as a twelve-column result set backed by one byte buffer
 * fetched from the status object. initialize stores that buffer, takes the row count from the
 * native count, and declares the column layout. After that, the typed getters decode the requested
 * column for the current row from the same buffer through native helpers. close drops the buffer
 * after the base close.
 */
package belretix.client;

import java.sql.SQLException;
import java.sql.Types;

/***********************************************************************************************
 *
 * Class for multi-component index information
 *
 **********************************************************************************************/
public final class OdxCLJIndexComponentInfo extends OdxCLJResultSet {
  private byte [] m_componentInfo;

  public final static int tableIndexBelretix = 101;
  public final static int tableIndexCompositeBelretix = 102;

  protected OdxCLJIndexComponentInfo initialize(OdxCLJStatus odx, String catalog, String schema, String table, String index) throws SQLException {
    // This buffer is shared by every getter below, which address it by the current row from
    // getRow().
    m_componentInfo = odx.getComponentInfo(catalog, schema, table, index);
    setRowCount(OdxCLJNative.getInfoCount(m_componentInfo));

    // Order matters!!
    setColumnCount(12);
    
    setColumnInfo(1, "TABLE_CAT", Types.CHAR, 32);
    setColumnInfo(2, "TABLE_SCHEM", Types.CHAR, 32);
    setColumnInfo(3, "TABLE_NAME", Types.CHAR, 32);
    setColumnInfo(4, "INDEX_NAME", Types.CHAR, 32);
    setColumnInfo(5, "COLUMN_NAME", Types.CHAR, 32);
    setColumnInfo(6, "DATA_TYPE", Types.INTEGER, 2);
    setColumnInfo(7, "TYPE_NAME", Types.CHAR, 32);
    setColumnInfo(8, "COLUMN_SIZE", Types.INTEGER, 4);
    setColumnInfo(9, "START_BYTE", Types.INTEGER, 4);
    setColumnInfo(10,"COMPONENT_SIZE", Types.INTEGER, 4);
    setColumnInfo(11,"TYPECAST", Types.INTEGER, 4);
    setColumnInfo(12,"ORDINAL_POSITION", Types.INTEGER, 2);
    
    return this;
  }

  protected String getValueString(int column) {
    switch (column) {
    case  1: 
    case  2:
    case  3:
    case  4:
    case  5:
      // The JDBC column number is passed unchanged as the native field index, and a new String is
      // built from the returned value.
      return new String(OdxCLJNative.getComponentInfoValueString(m_componentInfo, getRow(), column));
    case 7:
      // TYPE_NAME is not read directly; it is derived from the DATA_TYPE field (column 6) of the
      // same row and turned into a name by getTypeName.
      int type = OdxCLJNative.getComponentInfoValueInt(m_componentInfo, getRow(),6);
      return new String(OdxCLJNative.getTypeName(type));
    }
    // Any other column, including the integer ones, gives null from this getter.
    return null;
  }

  protected int getValueInt(int column) {
    switch (column) {
    case  6:
    case  8:
    case  9:
    case 10:
    case 11:
    case 12:
      // Each integer column reads the native field with the same number; column 7 and the string
      // columns fall through to 0.
      return OdxCLJNative.getComponentInfoValueInt(m_componentInfo, getRow(), column);
    }
    return 0;
  }

  public void close() throws SQLException {
    super.close();
    m_componentInfo = null;
  }
}
