package com.dalvato.sync.client.engine.pim.api;

/**
 * Error of the PIM API, with the reason code of the failure.
 */
public class PIMException extends Exception
{
	private static final long serialVersionUID = 1L;

	private final int mReason;

	public PIMException(String message, int reason)
	{
		super(message);
		mReason = reason;
	}

	public int getReason()
	{
		return mReason;
	}
}
