/*
 * Factory methods that turn a session error, a numeric code, a code with detail text, raw message
 * bytes or another exception into an SQLException. Each one prints the exception to the trace
 * before returning it, and callers write throw OdxCLJException.error(...), as checkConnection in
 * the connection does. The numeric constants are the vendor codes that go into
 * SQLException.getErrorCode. An SQLState is set only for the timeout code.
 */
package belretix.client;

import java.sql.SQLException;

public class OdxCLJException
{
	/**
	 * Vendor error codes; error(int) and error(int, String) turn them into message text through
	 * OdxCLJStatus.getErrorMessage.
	 */
	public static final int DL_MSG_TIMEOUT_OCCURRED = 10165;
	public static final int DL_MSG_END_OF_DATA = 11032;
	public static final int DL_MSG_CONFLICTING_OPTION = 11104;
	public static final int DL_MSG_NOT_IMPLEMENTED = 25500;
	public static final int DL_MSG_NO_RESULT_SET = 25501;
	public static final int DL_MSG_CONNECTION_NOT_OPEN = 25502;
	public static final int DL_MSG_INVALID_COLUMN_NUMBER = 25503;
	public static final int DL_MSG_STATEMENT_IS_CLOSED = 25504;
	public static final int DL_MSG_FETCH_FORWARD_ONLY = 25505;
	public static final int DL_MSG_INVALID_COLUMN_NAME = 25506;
	public static final int DL_MSG_NO_STORED_PROCEDURE = 25507;
	public static final int DL_MSG_NO_ROLLBACK = 25508;
	public static final int DL_MSG_ALWAYS_AUTO_COMMIT = 25509;
	public static final int DL_MSG_NO_MODIFIED_ACCESS = 25510;
	public static final int DL_MSG_NO_TRANSACTION = 25511;
	public static final int DL_MSG_REUSE_CLOSED_CONNECTION = 25512;
	public static final int DL_MSG_NO_PREPARED_SQL = 25513;
	public static final int DL_MSG_RESULT_SET_IN_BATCH = 25515;
	public static final int DL_MSG_INCORRECT_FETCH_SIZE = 25516;
	public static final int DL_MSG_UNKNOWN_URL = 25517;
	public static final int DL_MSG_VALUE_NEEDED = 25518;
	public static final int DL_MSG_INCORRECT_PARAM_INDEX = 25519;
	public static final int DL_MSG_BINARY_TOO_LONG = 25520;
	public static final int DL_MSG_INCORRECT_START_POS = 25521;
	public static final int DL_MSG_NO_SQL_IN_BATCH = 25522;
	public static final int DL_MSG_UNKNOWN_OBJECT_TYPE = 25523;
	public static final int DL_MSG_OBJECT_NOT_SUPPORTED = 25524;
	public static final int DL_MSG_NO_DATABASE_IN_DS = 25525;
	public static final int DL_MSG_INCORRECT_USERNAME = 25526;
	public static final int DL_MSG_INCORRECT_PASSWORD = 25527;
	public static final int DL_MSG_USERNAME_REQUIRED = 25528;
	public static final int DL_MSG_PASSWORD_REQUIRED = 25529;
	public static final int DL_MSG_DS_ALREADY_OPEN = 25530;
	public static final int DL_MSG_DATASOURCE_CLOSED = 25531;
	public static final int DL_MSG_CONNECTION_MGR_CLOSED = 25532;
	public static final int DL_MSG_NO_FETCH = 25533;
	public static final int DL_MSG_NO_SCROLLABLE_RESULTSET = 25534;
	public static final int DL_MSG_NO_CONNECTION_AVAILABLE = 25535;
	public static final int DL_MSG_NO_UPDATEABLE_RESULTSET = 25536;
	public static final int DL_MSG_INTERNAL_ERROR = 25537;
	public static final int DL_MSG_NO_INSERT_ROW = 25538;
	public static final int DL_MSG_NO_UPDATE_ROW = 25539;
	public static final int DL_MSG_CANT_DELETE_INSERT = 25540;
	public static final int DL_MSG_CANT_FIND_ROW_TO_DELETE = 25541;
	public static final int DL_MSG_CANT_FIND_ROW_TO_UPDATE = 25542;
	public static final int DL_MSG_INVALID_CONFIG_FILE = 25543;
	public static final int DL_MSG_INVALID_CONNECTION_OPTION = 25544;
	public static final int DL_MSG_UNKNOWN_RULE_NAME = 25545;
	public static final int DL_MSG_MISSING_CLASSNAME = 25546;
	public static final int DL_MSG_MISSING_DFLT_SERVER = 25547;
	public static final int DL_MSG_MISSING_CONDITIONS = 25548;
	public static final int DL_MSG_NULL_JDBC_DRIVER = 25549;
	public static final int DL_MSG_NULL_CONN_STRING = 25550;
	public static final int DL_MSG_NO_SERVER_TO_CONNECT = 25551;
	public static final int DL_MSG_UNABLE_TO_LOAD_DRIVER = 25552;
	public static final int DL_MSG_UNKNOWN_RULE_TYPE = 25553;
	public static final int DL_MSG_UNABLE_TO_LOAD_CLASS = 25554;

	/**
	 * Both the message and the code are read from the status, so it must still hold the error
	 * being reported.
	 */
	public static SQLException error(OdxCLJStatus status)
	{
		int errorCode = status.getErrorCode();
		SQLException ex = new SQLException(status.getErrorMessage(), getSQLState(errorCode), errorCode);
		OdxCLJTrace.print(ex);
		return ex;
	}

	public static SQLException error(int errorCode)
	{
		SQLException ex = new SQLException(OdxCLJStatus.getErrorMessage(errorCode), getSQLState(errorCode), errorCode);
		OdxCLJTrace.print(ex);
		return ex;
	}

	/**
	 * The detail is appended after the standard text, for example code 25517 with detail "x" gives
	 * "<text for 25517>: x".
	 */
	public static SQLException error(int errorCode, String message)
	{
		SQLException ex = new SQLException(String.format("%s: %s", OdxCLJStatus.getErrorMessage(errorCode), message), getSQLState(errorCode), errorCode);
		OdxCLJTrace.print(ex);
		return ex;
	}

	/**
	 * Message bytes are decoded with the platform default charset.
	 */
	public static SQLException error(byte[] message, int errorCode)
	{
		SQLException ex = new SQLException(new String(message), getSQLState(errorCode), errorCode);
		OdxCLJTrace.print(ex);
		return ex;
	}

	/**
	 * Only the message is carried over; the new exception has no SQLState and a vendor code of 0.
	 */
	public static SQLException error(Exception ex)
	{
		SQLException ex2 = new SQLException(ex.getMessage());
		OdxCLJTrace.print(ex2);
		return ex2;
	}

	private static String getSQLState(int errorCode)
	{
		switch(errorCode)
		{
		// HYT00 is the standard SQLSTATE for a timeout expired; every other code leaves the
		// SQLState null.
		case DL_MSG_TIMEOUT_OCCURRED:
			return "HYT00";
		}
		return null;
	}

}
