/*
 * Records the free space, the estimated command size and the size without data for a rejected
 * command.
 */
package com.dalvato.sync.client.engine.parser;

public class TBufferOverFlow
{
	public int _freeSize;

	public int _cmdSize;

	public int _cmdEmptySize;

	public TBufferOverFlow(int a_FreeSize, int a_CmdSize, int a_CmdEmptySize)
	{
		_freeSize = a_FreeSize;
		_cmdSize = a_CmdSize;
		_cmdEmptySize = a_CmdEmptySize;
	}

	/**
	 * Room left for data: free 400 and empty 150 give 250.
	 */
	public int getFreeSize()
	{
		return _freeSize - _cmdEmptySize;
	}
}
