/*
 * Presents a table's primary-key columns as a six-column result set named after JDBC's primary-key
 * result. initialize fetches one byte buffer from the status object, takes the row count from its
 * native count, and declares the layout. The getters then decode the current row from that buffer.
 */
package belretix.client;

import java.sql.SQLException;
import java.sql.Types;

/***********************************************************************************************
 *
 * Class for table primary keys
 *
 **********************************************************************************************/
public final class OdxCLJPrimaryKeys extends OdxCLJResultSet {
  private byte [] m_primaryKeys;

  protected OdxCLJPrimaryKeys initialize(OdxCLJStatus status, String catalog, String schema, String table) throws SQLException {
    m_primaryKeys = status.getPrimaryKeys(catalog, schema, table);
    setRowCount(OdxCLJNative.getInfoCount(m_primaryKeys));

    // Order matters!!
    setColumnCount(6);
    
    setColumnInfo(1, "TABLE_CAT", Types.CHAR, 32);
    setColumnInfo(2, "TABLE_SCHEM", Types.CHAR, 32);
    setColumnInfo(3, "TABLE_NAME", Types.CHAR, 32);
    setColumnInfo(4, "COLUMN_NAME", Types.CHAR, 32);
    setColumnInfo(5, "KEY_SEQ", Types.INTEGER, 2);
    setColumnInfo(6, "PK_NAME", Types.CHAR, 32);
    
    return this;
  }

  protected String getValueString(int column) {
    switch (column) {
    case 1: 
    case 2:
    case 3:
    case 4: 
      // Columns 1–4 read the native field with the same number and copy it into a new String.
      return new String(OdxCLJNative.getPrimaryKeysValueString(m_primaryKeys, getRow(), column));
    case 6: 
      // PK_NAME is never read from the buffer and is always null.
      return null;
    }
    return null;
  }

  protected int getValueInt(int column) {
    switch (column) {
    case 5: 
      // KEY_SEQ comes from the buffer; every other column returns 0.
      return OdxCLJNative.getPrimaryKeysValueInt(m_primaryKeys, getRow(), column);
    }
    return 0;
  }

  public void close() throws SQLException {
    super.close();
    // Clears the buffer reference after the base close.
    m_primaryKeys = null;
  }
}
