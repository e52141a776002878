/*
 * Parser and writer failure carrying an integer type code, usually one of the constants below,
 * plus an optional integer parameter.
 */
package com.dalvato.sync.client.engine.parser;

public class SyncParserException extends Exception
{
	private static final long serialVersionUID = 1L;

	public static final int QUOTA_EXCEEDED = 1;

	public static final int BUFFER_OVERFLOW = 7;

	public static final int ITEM_NOT_SUPPORTED = 2;

	public static final int ID_NOT_FOUND = 3;

	public static final int DATA_BASE_NOT_FOUND = 4;

	public static final int AUTHENTICATION_FAILED = 5;

	public static final int SYSTEM = 6;

	public static final int BUFFER_NOT_INITIALIZED = 8;

	public static final int SOURCE_LOC_URI_MISSING = 9;

	public static final int SOURCE_PARENT_LOC_URI_MISSING = 10;

	public static final int ENCODING_MISSING = 11;

	public static final int INVALID_FORMAT = 12;

	private int _exceptionType;

	private int _intParameter;

	public SyncParserException(int a_ErrorType)
	{
		_exceptionType = a_ErrorType;
	}

	public SyncParserException(int a_ErrorType, String a_Message)
	{
		super(a_Message);
		_exceptionType = a_ErrorType;
	}

	/**
	 * Sets the type to BUFFER_OVERFLOW and stores the overflow's getFreeSize, the room left for
	 * data, as the int parameter. The other constructors leave that parameter at 0.
	 */
	public SyncParserException(TBufferOverFlow a_BufferOverFlow)
	{
		super("Buffer overflow");
		_exceptionType = BUFFER_OVERFLOW;
		_intParameter = a_BufferOverFlow.getFreeSize();
	}

	public int getExceptionType()
	{
		return _exceptionType;
	}

	public int getIntParameter()
	{
		return _intParameter;
	}
}
