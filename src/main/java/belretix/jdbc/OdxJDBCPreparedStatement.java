/*
 * Builds SQL by text substitution instead of server-side binding. initialize cuts the SQL into
 * fragments around each parameter marker, the setters store each parameter as SQL literal text in
 * m_values, and combineSQL joins fragments and literals into one string for the inherited execute
 * methods. String, date and stream values go through prepValue, which wraps them in single quotes
 * and doubles embedded quotes and the connection's escape character. initialize must run before
 * any setter or execute call, since it creates m_sqls and m_values. Every parameter must be set
 * before executing, and addBatch clears them all afterwards.
 */
package belretix.jdbc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.Reader;
import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Locale;

import belretix.client.OdxCLJConnection;
import belretix.client.OdxCLJException;

public final class OdxJDBCPreparedStatement extends OdxJDBCStatement implements PreparedStatement {
	
	/**
	 * One literal per marker, with index 0 for parameter 1; null means not yet set, and combineSQL
	 * refuses to build the SQL while any entry is null.
	 */
	private String		m_values[];
	/**
	 * Fragments between markers, one more than m_values has entries once initialize has run; still
	 * null before that, which checkSQL reports as error 25513.
	 */
	private ArrayList<String>	m_sqls;
	/**
	 * When nonzero, prepValue doubles this character inside quoted values, just as it doubles
	 * single quotes.
	 */
	private char    	m_sqlEscape  = 0;	/* NOTE: 0 = Unassigned escape char	*/
	
	protected OdxJDBCPreparedStatement(OdxJDBCConnection cn) {
		super(cn);
	}
	
	protected void initialize(OdxCLJConnection cn, String sql, int _rsType, int _rsConcur, boolean _noThread) throws SQLException {
		initialize(cn,_rsType,_rsConcur,_noThread);

		/* Check for escape character option	*/
		m_sqlEscape = cn.parseSqlEscapeOption(sql);

		/* Generate the parameter list			*/
		m_sqls = new ArrayList<String>();
		// Splits the SQL at each '?' so that m_sqls holds the text before each marker plus the
		// trailing text, giving one more entry than there are parameters. A '?' inside single or
		// double quotes does not count; one inside a comment does.
		while (true) {
			int idx = -1;
			// Holds the opening quote character, so a quote of the other kind inside it is plain
			// text; an unclosed quote hides every later '?'.
			char quote = 0;
			// Each pass rescans from the start of the shortened sql with quote state reset, which
			// holds because every cut falls outside quotes.
			for (int c = 0; idx < 0 && c < sql.length(); c++) {
				char ch = sql.charAt(c);
				if (quote == 0 && ch == '?') idx = c;
				else if (quote == 0 && (ch == '\'' || ch == '"')) quote = ch;
				else if (ch == quote) quote = 0;
			}
			if (idx < 0) {
				m_sqls.add(sql);
				break;
			}
			if (idx==0) {
				m_sqls.add("");
			} else {
				m_sqls.add(sql.substring(0,idx));
			}
			// A trailing '?' leaves an empty last fragment, so the fragment count stays one above
			// the marker count.
			if (idx==sql.length()-1) {
				sql = "";
			} else {
				sql = sql.substring(idx+1);
			}
		}
		// Example: "a=? AND b='?' AND c=?" gives fragments "a=", " AND b='?' AND c=" and "", so
		// there are two parameters.
		m_values = new String[m_sqls.size()-1];
		return;
	}
	
	/**
	 * Interleaves fragment x with value x: fragments "a=", " AND b=", "" and values "1", "'x'"
	 * give "a=1 AND b='x'". Error 25518 is raised at the first unset value.
	 */
	private String combineSQL() throws SQLException {
		StringBuffer sql = new StringBuffer();
		int x;
		for (x=0; x<m_values.length; x++) {
			if (m_values[x]==null) {
				throw OdxCLJException.error(25518);
			}
			sql.append(m_sqls.get(x));
			sql.append(m_values[x]);
		}
		// Here x equals m_values.length and this appends the trailing fragment; with no markers it
		// is the whole SQL.
		sql.append(m_sqls.get(x));
		return sql.toString();
	}
	private void checkSQL() throws SQLException {
		if (m_sqls==null) {
			throw OdxCLJException.error(25513);
		}
		return;
	}
	private void checkIndex(int idx) throws SQLException {
		checkSQL();
		// Parameters are 1-based, from 1 to m_values.length; with no markers every index fails
		// with 25519.
		if ((idx>0) && (idx<=m_values.length))
			return;
		throw OdxCLJException.error(25519);
	}
	
	/*-------------------------------------------------------------------------
	Method:	private String prepValue()
	Purpose:	Quotes a value for inclusion in the SQL text.
	Notes:		Single quotes are doubled. If an SQL escape character was
				set through the connection's escape option, occurrences of
				it are doubled as well.
	-------------------------------------------------------------------------*/
	private String  prepValue(String value) {
		StringBuffer	b;
		char			cnv[];
		char			out[];
		int i,pos;

		b = new StringBuffer();
		b.append("\'");
		// Fast path: nothing inside needs doubling, so the value is copied as is.
		if (	   (value.indexOf("\'")        ==-1)
				&& ((m_sqlEscape == 0)
					||(value.indexOf(m_sqlEscape)==-1)) ) {
			b.append(value);
		} else {
			cnv  = value.toCharArray();
			// Starts with 64 spare slots; the check below grows the buffer by 64 whenever fewer
			// than two slots remain, since one input character can yield two. Example: O'Brien
			// becomes 'O''Brien'.
			out = new char[cnv.length+64];
			for (i=0, pos=0; i<cnv.length; ) {
				// The doubled character is written here, and the original follows at the shared
				// copy step below.
				if      (cnv[i] == '\'')   {
					out[pos++] = cnv[i];
				}
				else if ((m_sqlEscape != 0)
						&&(cnv[i] == m_sqlEscape)) {
					out[pos++] = m_sqlEscape;
				}
				if (pos + 1 >= out.length) {
					char out2[] = new char[out.length+64];
					System.arraycopy(out, 0, out2, 0, out.length);
					out = out2;
				}
				out[pos++] = cnv[i++];
			}
			b.append(out, 0, pos);
		}
		b.append("\'");
		return b.toString();
	}

	/* JDBC METHODS BEGIN HERE	*/
	public ResultSet executeQuery() throws SQLException {
		// Without this, combineSQL would fail on the null m_values before initialize; checkSQL
		// reports error 25513 instead.
		checkSQL();
		return super.executeQuery(combineSQL());
	}
	public int executeUpdate() throws SQLException {
		checkSQL();
		return super.executeUpdate(combineSQL());
	}
	public String getNativeSQL() throws SQLException {
		// Returns the substituted text without running it; it fails with 25518 if any parameter is
		// unset.
		checkSQL();
		return combineSQL();
	}
	
	public void setNull(int _i, int _type) throws SQLException {
		checkIndex(_i);
		// The literal NULL goes in unquoted, and the type code is ignored.
		m_values[_i-1] = "NULL";
	}
	public void setBoolean(int _i, boolean _obj) throws SQLException {
		// Booleans bind as the numbers 1 and 0, not as TRUE or FALSE.
		checkIndex(_i); m_values[_i-1] = String.valueOf((_obj)?(1):(0));
	}
	public void setByte(int _i, byte _obj) throws SQLException {
		checkIndex(_i); m_values[_i-1] = String.valueOf(_obj);
	}
	public void setShort(int _i, short _obj) throws SQLException {
		checkIndex(_i); m_values[_i-1] = String.valueOf(_obj);
	}
	public void setInt(int _i, int _obj) throws SQLException {
		checkIndex(_i); m_values[_i-1] = String.valueOf(_obj);
	}
	public void setLong(int _i, long _obj) throws SQLException {
		checkIndex(_i); m_values[_i-1] = String.valueOf(_obj);
	}
	public void setFloat(int _i, float _obj) throws SQLException {
		// Numbers go in unquoted in Java's own text form, so a double of 1e10 appears as 1.0E10.
		checkIndex(_i); m_values[_i-1] = String.valueOf(_obj);
	}
	public void setDouble(int _i, double _obj) throws SQLException {
		checkIndex(_i); m_values[_i-1] = String.valueOf(_obj);
	}
	public void setBigDecimal(int _i, BigDecimal _obj) throws SQLException {
		checkIndex(_i); m_values[_i-1] = _obj.toString();
	}
	public void setString(int _i, String _obj) throws SQLException {
		checkIndex(_i); m_values[_i-1] = prepValue(_obj);
	}
	public void setBytes(int _i, byte[] _obj) throws SQLException {
		// Bytes become quoted Base64 text: bytes 1, 2, 3 become 'AQID'.
		checkIndex(_i); setString(_i, Base64.getEncoder().encodeToString(_obj));
	}
	public void setDate(int _i, Date _obj) throws SQLException {
		checkIndex(_i);
		// Date.toString gives the yyyy-mm-dd form, which is then quoted.
		m_values[_i-1] = prepValue(_obj.toString());
	}
	public void setTime(int _i, Time _obj) throws SQLException {
		checkIndex(_i); m_values[_i-1] = prepValue(_obj.toString());
	}
	public void setTimestamp(int _i, Timestamp _obj) throws SQLException {
		checkIndex(_i);
		// Timestamp.toString always includes a fractional part of at least one digit, for example
		// ending in ":00.0".
		m_values[_i-1] = prepValue(_obj.toString());
	}
	public void setAsciiStream(int _i, InputStream _obj, int _k) throws SQLException {
		checkIndex(_i);
		// The stream is read to _k bytes or its end. _k must not be negative.
		try {
			byte asc[] = _obj.readNBytes(_k);
			// ISO 8859-1 maps each byte to exactly one character, so all _k bytes survive
			// decoding.
			m_values[_i-1] = prepValue(new String(asc, "8859_1"));
		} catch (IOException _ex ) {
			throw OdxCLJException.error(_ex);
		}
	}
	@Deprecated
	public void setUnicodeStream(int _i, InputStream _obj, int _k) throws SQLException {
		checkIndex(_i);
		try {
			byte uni[] = _obj.readNBytes(_k);
			// The bytes are decoded as UTF-8, so a multibyte character yields fewer characters
			// than bytes.
			m_values[_i-1] = prepValue(new String(uni, "UTF8"));
		} catch (IOException _ex ) {
			throw OdxCLJException.error(_ex);
		}
	}
	public void setBinaryStream(int _i, InputStream _obj, int _k) throws SQLException {
		checkIndex(_i);
		byte b[];
		// Reads up to _k bytes; setBytes then binds them as Base64.
		try { b = _obj.readNBytes(_k); }
		catch (IOException _ex) { throw OdxCLJException.error(_ex); }
		setBytes(_i, b);
	}
	public void clearParameters() throws SQLException {
		int i;
		// Afterwards every parameter must be set again, or combineSQL fails with 25518.
		for (i=0; i<m_values.length; i++) {
			m_values[i]=null;
		}
	}
	
	/**
	 * This may throw an error if a value cannot be parsed.
	 * Non-binary values are converted through their toString
	 * representation before being parsed or stored.
	 */
	@SuppressWarnings("deprecation")
	public void setObject(int _i, Object _obj, int _type, int _k) throws SQLException {
		// Type codes not listed in any case are refused with 25524, like the unsupported ones.
		switch (_type) {
		/* Valid types on non-BLOB */
		case Types.BIGINT
		:
			setLong(_i,    Long.parseLong	(_obj.toString())); break;
		// Boolean.valueOf is true only for "true" in any letter case, so "1" or "yes" binds as 0.
		case Types.BIT
		:
		case Types.BOOLEAN
		:
			setBoolean(_i, Boolean.valueOf	(_obj.toString())); break;
		// Parse failures surface as NumberFormatException from the library parser, not as
		// SQLException.
		case Types.TINYINT
		:
			setByte(_i,    Byte.parseByte	(_obj.toString())); break;
		case Types.SMALLINT
		:
			setShort(_i,   Short.parseShort	(_obj.toString())); break;
		case Types.INTEGER
		:
			setInt(_i,     Integer.parseInt	(_obj.toString())); break;
		case Types.REAL
		:	/* No break badness, since they both go the same place. */
		case Types.FLOAT
		:
			setFloat(_i,   Float.parseFloat	(_obj.toString())); break;
		case Types.DOUBLE
		:
			setDouble(_i,  Double.parseDouble(_obj.toString())); break;

		// Example: "2.345" with _k of 2 rounds half-up to 2.35.
		case Types.DECIMAL
			:	/* No break badness, since they both go the same place. */
		case Types.NUMERIC
		:
			BigDecimal b = new BigDecimal     (_obj.toString());
			// A scale of -1, from the three-argument form, keeps the value's own scale.
			if (_k >= 0) b = b.setScale(_k, RoundingMode.HALF_UP);
			setBigDecimal(_i, b);
			break;

		/* String based types */
		case Types.CHAR
		     :	/* No break badness, since they all go the same place. */
		case Types.VARCHAR
		     :
		case Types.NCHAR
		     :
		case Types.NVARCHAR
		     :
		case Types.LONGNVARCHAR
		     :
		case Types.LONGVARCHAR
			:
		case Types.DATE
 		     :
		case Types.TIME
	     :
		case Types.TIMESTAMP
		     :
			setString(_i,  _obj.toString());
			// DATE, TIME and TIMESTAMP objects are quoted in their toString form, without
			// reformatting.
			break;

		/* Valid types on BLOB-like data */
		case Types.BINARY
		:	/* No break badness, since they all go the same place. */
		case Types.VARBINARY
	    :
		case Types.LONGVARBINARY
		:
		case Types.BLOB
		:
			if      (_obj instanceof Blob) {
				// Blobs are read through setBlob, byte arrays are bound directly, and other
				// Serializable objects are Java-serialized and bound as Base64.
				setBlob(_i,   (Blob) _obj);
			}
			else if (_obj instanceof byte[]) {
				setBytes(_i, (byte[]) _obj);
			}
			else if (_obj instanceof Serializable) {
				ByteArrayOutputStream to;
				ObjectOutputStream    oos;
				try {
					to = new ByteArrayOutputStream();
					oos = new ObjectOutputStream(to);
					oos.writeObject((Serializable)_obj);
					oos.flush();
					setBytes(_i, to.toByteArray());
				} catch (IOException _ex) {
					throw OdxCLJException.error(_ex);
				}
			} else {
				// 25523 is raised for objects that are neither Blob, byte array nor Serializable.
				throw OdxCLJException.error(25523);
			}
			break;

		/* Invalid types */
		case Types.CLOB
		:
		case Types.ARRAY
		:
		case Types.DISTINCT
		:
		case Types.JAVA_OBJECT
		:
		case Types.OTHER
		:
		case Types.REF
		:
		case Types.STRUCT
		:
		default
		:
			throw OdxCLJException.error(25524);

		}
		return;
	}
	public void setObject(int _i, Object _obj, int _type) throws SQLException {
		// A scale of -1 tells the NUMERIC case to keep the value's own scale.
		setObject(_i,_obj,_type,-1);
	}
	public void setObject(int _i, Object _obj) throws SQLException {
		checkIndex(_i);
		// Boxed numbers, booleans, dates and times are bound as their typed setters bind them.
		if (_obj instanceof Number) {
			// Every Number subclass, BigDecimal included, goes in unquoted through its toString.
			m_values[_i-1] = _obj.toString();
		}
		else if (_obj instanceof Boolean) {
			setBoolean(_i, (Boolean) _obj);
		}
		else if (_obj instanceof Date) {
			setDate(_i, (Date) _obj);
		}
		else if (_obj instanceof Time) {
			setTime(_i, (Time) _obj);
		}
		else if (_obj instanceof Timestamp) {
			setTimestamp(_i, (Timestamp) _obj);
		}
		else if (_obj instanceof String) {
			setString(_i, (String) _obj);
		}
		else if (_obj instanceof StringBuffer) {
			setString(_i, _obj.toString());
		} else {
			// Any other object takes the binary path, so it is serialized or refused with 25523.
			setObject(_i, _obj , Types.BINARY);
		}
	}
	public boolean execute() throws SQLException {
		checkSQL();
		return super.execute(combineSQL());
    }
    public void addBatch() throws SQLException {
		// The complete statement text is built before clearing, so each batch entry keeps its own
		// values and every parameter must be set again for the next row.
		super.addBatch(combineSQL());
		clearParameters();
    }

    public void setCharacterStream(int _i, Reader _r, int _len) throws SQLException
	{
		checkIndex(_i);
		// Like the byte streams, this reads to _len characters or the end of the reader.
		char  c[] = new char[_len];
		int n = 0, r;
		// Stops at end of stream, where read returns -1, or when a read returns zero characters.
		try         { while (n < _len && (r = _r.read(c, n, _len - n)) > 0) n += r; }
		catch (IOException _ex ) { throw OdxCLJException.error(_ex); }
		m_values[_i-1] = prepValue(new String(c, 0, n));
	}

	public void setRef(int _i, Ref _ref) throws SQLException {
		// References are refused with 25500, the same code setClob uses.
		throw OdxCLJException.error(25500); }

	public void setBlob(int _i, Blob _blob) throws SQLException {
		// The whole blob is read into memory. A length above Integer.MAX_VALUE is refused with
		// 25520 before any read, and try-with-resources closes the stream.
		checkIndex(_i); long len = _blob.length();
		if (len > Integer.MAX_VALUE) throw OdxCLJException.error(25520);
		try (InputStream is = _blob.getBinaryStream()) { setBinaryStream(_i, is, (int) len); }
		catch (IOException _ex) { throw OdxCLJException.error(_ex); }
	}
    public void setClob(int _i, Clob _clob) throws SQLException {
		throw OdxCLJException.error(25500); }
    public void setArray(int _i, Array _array) throws SQLException {
		// The array is bound as its quoted toString text.
		checkIndex(_i); m_values[_i-1] = prepValue(_array.toString());   }
    public ResultSetMetaData getMetaData() throws SQLException {
    	// With no result set yet this runs the query, so every parameter must be set; otherwise
    	// the result set from an earlier execution is reused.
    	if (m_resultSet==null) executeQuery();
    	return m_resultSet.getMetaData(); }
    /**
     * The value is written in the calendar's zone, in the text form of the two-argument form.
     */
    public void setDate(int _i, Date _date, Calendar _cal) throws SQLException {
    	// The value is formatted as yyyy-MM-dd in the calendar's time zone, not the JVM default.
    	setString(_i, inZone("yyyy-MM-dd", _date, _cal)); }
    public void setTime(int _i, Time _time, Calendar _cal) throws SQLException {
    	setString(_i, inZone("HH:mm:ss", _time, _cal)); }
    public void setTimestamp(int _i, Timestamp _stamp, Calendar _cal) throws SQLException {
    	String s = _stamp.toString();
    	// The fraction is taken from toString and appended after whole seconds; fractional seconds
    	// do not depend on zone, so ".5" stays ".5".
    	setString(_i, inZone("yyyy-MM-dd HH:mm:ss", _stamp, _cal) + s.substring(s.lastIndexOf('.'))); }
    private String inZone(String _pattern, java.util.Date _value, Calendar _cal) {
    	// Locale.ROOT keeps the output in plain ASCII digits whatever the default locale is.
    	SimpleDateFormat f = new SimpleDateFormat(_pattern, Locale.ROOT);
    	f.setTimeZone(_cal.getTimeZone()); return f.format(_value); }
    public void setNull(int _i, int _k, String _s) throws SQLException {
    	checkIndex(_i);
    	                                       // Both the type code and the type name are ignored,
    	                                       // and NULL goes in unquoted.
    	                                       m_values[_i-1] = "NULL";           } 
	public void setURL(int _i, URL _url) throws SQLException {
    	// This and every setter below throw SQLFeatureNotSupportedException without checking the
    	// index.
    	throw new SQLFeatureNotSupportedException();                } 
    public ParameterMetaData getParameterMetaData() throws SQLException {
		throw new SQLFeatureNotSupportedException();                } 
    public void setRowId(int _i, RowId _rowid) throws SQLException {
		throw new SQLFeatureNotSupportedException();                } 
    public void setNString(int _i, String _s) throws SQLException {
		throw new SQLFeatureNotSupportedException();                } 
    public void setNCharacterStream(int _i, Reader _r, long _l) throws SQLException {
		throw new SQLFeatureNotSupportedException();                } 
	public void setNClob(int _i, NClob _clob) throws SQLException {
		throw new SQLFeatureNotSupportedException();                } 
    public void setClob(int _i, Reader _r, long _l) throws SQLException {
		throw new SQLFeatureNotSupportedException();                } 
    public void setBlob(int _i, InputStream _is, long _l) throws SQLException {
		throw new SQLFeatureNotSupportedException();                } 
    public void setNClob(int _i, Reader _r, long _l) throws SQLException {
		throw new SQLFeatureNotSupportedException();                } 
    public void setSQLXML(int _i, SQLXML _xml) throws SQLException {
		throw new SQLFeatureNotSupportedException();                } 
    public void setAsciiStream(int _i, InputStream _is, long _l) throws SQLException {
		throw new SQLFeatureNotSupportedException();                } 
    public void setBinaryStream(int _i, InputStream _is, long _l) throws SQLException {
		throw new SQLFeatureNotSupportedException();                } 
    public void setCharacterStream(int _i, Reader _r, long _l) throws SQLException {
		throw new SQLFeatureNotSupportedException();                } 
    public void setAsciiStream(int _i, InputStream _is) throws SQLException {
		throw new SQLFeatureNotSupportedException();                } 
    public void setBinaryStream(int _i, InputStream _is) throws SQLException {
		throw new SQLFeatureNotSupportedException();                } 
    public void setCharacterStream(int _i, Reader _r) throws SQLException {
		throw new SQLFeatureNotSupportedException();                } 
    public void setNCharacterStream(int _i, Reader _r) throws SQLException {
		throw new SQLFeatureNotSupportedException();                } 
    public void setClob(int _i, Reader _r) throws SQLException {
		throw new SQLFeatureNotSupportedException();                } 
    public void setBlob(int _i, InputStream _is) throws SQLException {
    	throw new SQLFeatureNotSupportedException();                } 
    public void setNClob(int _i, Reader _r) throws SQLException {
    	throw new SQLFeatureNotSupportedException();                } 
    
}
