package com.dalvato.sync.client.engine.xml;

/**
 * The Class XmlParserException.
 */
public class XmlParserException
	extends
		Exception
{
	
	private static final long serialVersionUID = 0L;

	/** FILE_NOT_FOUND exception type. */
	public static final int FILE_NOT_FOUND = 2;

	/** PARSING_ERROR exception type. */
	public static final int PARSING_ERROR = 3;


	/**
	 * Builds a readable message for an error type. For FILE_NOT_FOUND the message is inserted as
	 * the file name. Any unknown type returns the message itself, or "Unknown error" if it is
	 * null.
	 */
	static public String getMessage (int a_ErrorType, String a_Message)
	{
		StringBuilder stringBuffer = new StringBuilder(100);
		switch (a_ErrorType)
		{
			case FILE_NOT_FOUND:
				stringBuffer.append("file " + a_Message + " not found");
				break;
			case PARSING_ERROR:
				stringBuffer.append("parsing error");
				break;
			default:
				if (a_Message != null)
				{
					stringBuffer.append(a_Message);
				}
				else
				{
					stringBuffer.append("Unknown error");
				}
		}
		return stringBuffer.toString();
	}

	private int _exceptionType;

	/**
	 * XmlParserException constructor.
	 * 
	 * @param a_ErrorType exception type
	 * @param a_Cause cause exception
	 */
	public XmlParserException (int a_ErrorType, Throwable a_Cause)
	{
		// The cause is kept so that the underlying IO or SAX error stays reachable through
		// getCause().
		super(a_Cause);
		_exceptionType = a_ErrorType;
	}

	/**
	 * Gets the exception type.
	 * 
	 * @return the exception type
	 */
	public int getExceptionType ()
	{
		return _exceptionType;
	}
}
