/*
 * Read-only in-memory Blob whose bytes come either from a copy of the array passed to the
 * constructor or from draining an input stream in setInputStream, after which m_length matches the
 * array length. The read methods use one-based positions over that array, and position(Blob, long)
 * reduces to the byte-array search by reading the whole pattern blob. The write methods, truncate,
 * free and the ranged stream throw SQLFeatureNotSupportedException.
 */
package belretix.jdbc;

import java.sql.SQLException;

import belretix.client.OdxCLJException;

public final class OdxJDBCBlob
implements java.sql.Blob
{
	private long m_length;
	private byte[] m_data;

	/**
	 * Leaves no data and a length of zero until setInputStream fills the blob.
	 */
	protected OdxJDBCBlob(){}
	
	protected OdxJDBCBlob( byte[] data )
	{
		// Copying means later changes to the caller's array do not show in the blob.
		m_data = new byte[data.length];
		System.arraycopy( data, 0, m_data, 0, data.length );
		m_length = data.length;
	}

	/**
	 * Reads in 10240-byte chunks until end of stream and replaces any earlier content; the stream
	 * is not closed here, and an IOException is rethrown through OdxCLJException.error.
	 */
	protected void setInputStream( java.io.InputStream is )
	throws SQLException
	{
		int bufinc = 10240;
		try
		{
		    java.io.ByteArrayOutputStream baos
				= new java.io.ByteArrayOutputStream( bufinc );
		    java.io.BufferedInputStream bis = new  java.io.BufferedInputStream( is );
			byte[] bb = new byte[bufinc];
		    int read = bis.read( bb, 0, bufinc );
			while ( read != -1 )
			{
				baos.write( bb, 0, read );
				bb = new byte[bufinc];
				read = bis.read( bb, 0, bufinc );
			}
			m_data = baos.toByteArray();
			m_length = m_data.length;
		}
		catch ( java.io.IOException ioe )
		{
			throw OdxCLJException.error( ioe );
		}
	}

	public long length()
	throws SQLException
	{
		return m_length;
	}

	public byte[] getBytes( long pos, int length )
	throws SQLException
	{
		// pos is one-based, as in position(); it may be one past the last byte, giving no bytes.
		if ( pos < 1 || pos > m_length + 1 )
			throw OdxCLJException.error( 25521 );
		// The requested length is clipped to the bytes left, e.g. a blob of 100 bytes read at pos
		// 91 for 20 returns 10 bytes.
		if ( length > m_length - pos + 1 )
			length = (int)( m_length - pos + 1 );
		byte[] copy = new byte[length];
		System.arraycopy( m_data, (int)pos - 1, copy, 0, length );
		return copy;
	}

	public java.io.InputStream getBinaryStream()
	throws SQLException
	{
		// Streams over the whole internal array from its first byte.
		return new java.io.ByteArrayInputStream( m_data );
	}

	/**
	 * Plain scan from the one-based start, returning the one-based index of the first full match
	 * or -1; starts where the pattern would run past the end are skipped. E.g. data {1,2,3,2,3},
	 * pattern {2,3}, start 3: i begins at 2, data[2] is 3, then i 3 matches both bytes, so 4 is
	 * returned.
	 */
	public long position( byte[] pattern, long start )
	throws SQLException
	{
		for ( int i =(int)(start- 1); i < m_data.length; i++ )
			if ( pattern.length <= m_data.length - i )
				if ( m_data[i] == pattern[0] )
				{
					boolean found = true;
					for( int j = 1; j < pattern.length; j++ )
						if ( m_data[i + j] != pattern[j] )
						{
							found = false;
							break;
						}
					if ( found )
						return i + 1;
				}
		return -1;
	}

	public long position( java.sql.Blob pattern, long start )
	throws SQLException
	{
		return position( pattern.getBytes( 1, (int)pattern.length() ), start );
	}

	/**
	 * Every method that would change or release the blob is unsupported.
	 */
	public int setBytes( long pos, byte[] bytes )
		throws SQLException
	{
	    throw new java.sql.SQLFeatureNotSupportedException(); 
	}

	public int setBytes( long pos, byte[] bytes, int offset, int len )
		throws SQLException
	{
		throw new java.sql.SQLFeatureNotSupportedException();
	}

	public java.io.OutputStream setBinaryStream( long pos )
		throws SQLException
	{
		throw new java.sql.SQLFeatureNotSupportedException(); 
	}

	public void truncate( long len )
		throws SQLException
	{
	    throw new java.sql.SQLFeatureNotSupportedException();
	}

	public void free( )
		throws SQLException
	{
	    throw new java.sql.SQLFeatureNotSupportedException(); 
	}


	public java.io.InputStream getBinaryStream( long pos, long length )
		throws SQLException
	{
	    throw new java.sql.SQLFeatureNotSupportedException(); 
	}
}
