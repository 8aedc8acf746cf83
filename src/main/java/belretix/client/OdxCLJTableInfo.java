/*
 * Builds a catalog result set listing tables. initialize turns JDBC table-type names into a bit
 * mask, fetches matching entries through the status, takes the row count from the entries and
 * declares five CHAR columns. getValueString then reads each cell for the current row from the
 * native buffer, except REMARKS, which is always empty.
 */
package belretix.client;

import java.sql.SQLException;
import java.sql.Types;

public final class OdxCLJTableInfo extends OdxCLJResultSet {

  private byte[] m_tableInfo;

  protected OdxCLJTableInfo initialize(OdxCLJStatus status, String odxdb, String odxac, String odxvf, String[] tableType) throws SQLException {

    // table type flags: 1 = table, 2 = local temporary, 4 = system table
    int  tableTypeFlags;

    // Null means all types (mask 7). Unrecognised names add nothing: {"TABLE", "VIEW"} gives 1,
    // and {"VIEW"} gives 0, which skips the native call and yields zero rows.
    if (tableType != null) {
      tableTypeFlags = 0;
      for (int i = 0; i < tableType.length; i++) {
        if (tableType[i].equalsIgnoreCase("TABLE")) {
          tableTypeFlags |= 1;
        } else if (tableType[i].equalsIgnoreCase("SYSTEM TABLE")) {
          tableTypeFlags |= 4;
        } else if (tableType[i].equalsIgnoreCase("LOCAL TEMPORARY")) {
          tableTypeFlags |= 2;
        }
      }
    } else {
      tableTypeFlags = 7;
    }

    if (tableTypeFlags == 0) {
      setRowCount(0);
    } else {
      m_tableInfo = status.getTableInfo(odxdb, odxac, odxvf, tableTypeFlags);
      setRowCount(OdxCLJNative.getInfoCount(m_tableInfo));
    }

    setColumnCount(5);
    setColumnInfo(1, "TABLE_CAT", Types.CHAR, 32);
    setColumnInfo(2, "TABLE_SCHEM", Types.CHAR, 32);
    setColumnInfo(3, "TABLE_NAME", Types.CHAR, 32);
    setColumnInfo(4, "TABLE_TYPE", Types.CHAR, 20);
    setColumnInfo(5, "REMARKS", Types.CHAR, 60);

    return this;
  }

  @Override
  protected String getValueString(int column) {
    // REMARKS is never read from the native buffer and is always empty.
    if (column == 5)
      return "";
    return new String(OdxCLJNative.getTableInfoValue(m_tableInfo, getRow(), column));
  }

  @Override
  public void close() throws SQLException {
    super.close();
    m_tableInfo = null;
  }

}
