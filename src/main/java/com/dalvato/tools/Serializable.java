/*
 * Abstract base for types that write themselves to a DataOutput; the static deserialize here does
 * not read its input and returns null.
 */
package com.dalvato.tools;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public abstract class Serializable
{
	public Serializable( )
	{
	}

	public static Serializable deserialize( DataInput _in ) throws IOException
	{
		return( null );
	}

	public abstract void serialize( DataOutput _out ) throws IOException;
}
