/*
 * Reports column metadata for a result set, mostly by passing each column index unchanged to the
 * wrapped OdxCLJResultSet. Some answers are fixed for every column: nothing is auto-increment,
 * case-sensitive, a currency or definitely writable, everything is searchable, and nullability is
 * unknown. isSigned and getColumnClassName derive their answers from the column's java.sql.Types
 * code, and getColumnTypeName asks OdxCLJNative for a name. Beyond the standard interface, it
 * exposes further column attributes read from the same wrapped set.
 */
package belretix.jdbc;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Types;

import belretix.client.OdxCLJNative;
import belretix.client.OdxCLJResultSet;
import belretix.client.OdxCLJTrace;

/*-------------------------------------------------------------------------
Class:      Meta Data
-------------------------------------------------------------------------*/
public final class OdxJDBCResultSetMetaData implements ResultSetMetaData {
    /**
     * Set once by the constructor; every column query reads from it.
     */
    private OdxCLJResultSet m_oaResultSet;
    
    /*-----------------------------------------------------------------------
    Method:		OdxJDBCResultSetMetaData  (constructor)
    -----------------------------------------------------------------------*/
    protected OdxJDBCResultSetMetaData(OdxCLJResultSet _aResultSet) {
    	// Traces this instance before the wrapped set is assigned.
    	OdxCLJTrace.print(this,null);
    	m_oaResultSet = _aResultSet;
    }
    protected void dump() {
    	OdxCLJTrace.print("Inside " + this); OdxCLJTrace.print(" - " + m_oaResultSet);
    }
    
	public int getColumnCount()        throws SQLException { return m_oaResultSet.getColumnCount  ();		        }
	public boolean isAutoIncrement(int _i)   throws SQLException { return false;				        }
	public boolean isCaseSensitive(int _i)   throws SQLException { return false;					}
	public boolean isSearchable(int _i)      throws SQLException { return true;					}
	public boolean isCurrency(int _i)        throws SQLException { return false;					}
	/**
	 * Every column reports columnNullableUnknown, whatever the underlying type.
	 */
	public int isNullable(int _i)            throws SQLException { return columnNullableUnknown; }
	/**
	 * Only the numeric column types listed are reported as signed; every other type answers false.
	 */
	public boolean isSigned(int _i)          throws SQLException {
		// Example: BIGINT and NUMERIC answer true, while BIT, CHAR and DATE answer false.
		switch ( m_oaResultSet.getColumnDatatype(_i) ) {
		
		case Types.BIGINT
		:
		case Types.INTEGER
		:
		case Types.TINYINT
		:
		case Types.SMALLINT
		:
		case Types.FLOAT
		:
		case Types.REAL
		:
		case Types.DOUBLE
		:
		case Types.DECIMAL
		:
		case Types.NUMERIC
		:
			return true;
		}
	return false;
}
	public int getColumnDisplaySize(int _i)  throws SQLException { return m_oaResultSet.getColumnDisplaySize(_i);   	}
	public String getColumnLabel  (int _i)   throws SQLException { return m_oaResultSet.getColumnLabel  (_i);   	}
	public String getColumnName   (int _i)   throws SQLException { return m_oaResultSet.getColumnName   (_i);      }
	/**
	 * The schema name is taken from the column's database, and the catalog name (below) from its
	 * environment.
	 */
	public String getSchemaName   (int _i)   throws SQLException { return m_oaResultSet.getColumnDatabase(_i);      	}
	public int getPrecision       (int _i)   throws SQLException { return m_oaResultSet.getPrecision    (_i);		}
	public int getScale           (int _i)   throws SQLException { return m_oaResultSet.getScale        (_i);		}
	
    /**
     * Column attributes outside ResultSetMetaData, read straight from the wrapped set; callers
     * need this class type to reach them.
     */
    public int    getType         (int _i) throws SQLException { return m_oaResultSet.getType         (_i); }
    public int    getSubtype      (int _i) throws SQLException { return m_oaResultSet.getSubtype      (_i); }
    public String getAlias        (int _i) throws SQLException { return m_oaResultSet.getAlias        (_i); }
    public int    getOaDatatype   (int _i) throws SQLException { return m_oaResultSet.getOaDatatype   (_i); }
    public int    getOaLength     (int _i) throws SQLException { return m_oaResultSet.getOaLength     (_i); }
    public int    getUsage        (int _i) throws SQLException { return m_oaResultSet.getUsage        (_i); }
    public int    getOccurrences  (int _i) throws SQLException { return m_oaResultSet.getOccurrences  (_i); }
    public String getOptions      (int _i) throws SQLException { return m_oaResultSet.getOptions      (_i); }

    /**
     * The "required" counterparts of the datatype, length, usage and options above, also passed
     * through unchanged.
     */
    public int    getRequiredDatatype(int _i) throws SQLException { return m_oaResultSet.getRequiredDatatype(_i); }
    public int    getRequiredLength  (int _i) throws SQLException { return m_oaResultSet.getRequiredLength  (_i); }
    public int    getRequiredUsage   (int _i) throws SQLException { return m_oaResultSet.getRequiredUsage   (_i); }
    public String getRequiredOptions (int _i) throws SQLException { return m_oaResultSet.getRequiredOptions (_i); }

	public String getTableName    (int _i)   throws SQLException { return m_oaResultSet.getColumnTable  (_i);		}
	public String getCatalogName  (int _i)   throws SQLException { return m_oaResultSet.getColumnEnvironment(_i); }
	public int getColumnType      (int _i)   throws SQLException { return m_oaResultSet.getColumnDatatype(_i);}
	public String getColumnTypeName (int _i) throws SQLException { 
		// Maps the numeric Types code from getColumnType to a name through OdxCLJNative.
		return OdxCLJNative.getTypeName( getColumnType(_i));
	}
	public boolean isReadOnly       (int _i) throws SQLException { return (m_oaResultSet.isReadOnly        (_i)); }
	/**
	 * isWritable is always the negation of isReadOnly, yet isDefinitelyWritable answers false even
	 * for writable columns.
	 */
	public boolean isWritable       (int _i) throws SQLException { return (!m_oaResultSet.isReadOnly        (_i)); }
	public boolean isDefinitelyWritable (int _i) throws SQLException { return false; }
	/**
	 * Only the listed type codes map to a class name; all other types return null. BINARY is
	 * reported as java.lang.Byte, and FLOAT and DOUBLE as java.lang.Double.
	 */
	public String getColumnClassName (int _i)   throws SQLException {
		// Example: NUMERIC, DECIMAL, BOOLEAN and VARBINARY columns fall through and return null.
		switch (getColumnType(_i)) {
		case Types.BIGINT:		 return "java.lang.Long";
		case Types.BINARY:		 return "java.lang.Byte";
		case Types.BIT :		 return "java.lang.Boolean";
		case Types.CHAR:		 return "java.lang.String";
		case Types.DATE:		 return "java.sql.Date";
		case Types.FLOAT:		 return "java.lang.Double";
		case Types.DOUBLE:		 return "java.lang.Double";
		case Types.REAL:		 return "java.lang.Float";
		case Types.SMALLINT:	 return "java.lang.Short";
		case Types.INTEGER:		 return "java.lang.Integer";
		case Types.TIME:		 return "java.sql.Time";
		case Types.TIMESTAMP:	 return "java.sql.Timestamp";
		case Types.TINYINT:      return "java.lang.Byte";
		case Types.VARCHAR:      return "java.lang.String";
		}
		return null;
		
	}
	public <T> T unwrap(Class<T> iface) throws SQLException { throw new SQLFeatureNotSupportedException();          }
	/**
	 * Consistent with unwrap above: no interface is reported as wrapped, and unwrap always throws.
	 */
	public boolean isWrapperFor(Class<?> iface) throws SQLException { return false;          }
}
