package com.dalvato.sync.client.engine.parser;

import java.util.Stack;
import java.util.Vector;

/**
 * This class is a super class of a sync reader.
 */
public abstract class BSyncMLCommonReader
{
	/**
	 * A temporary wrapper class which it contains an object and a type. This is
	 * used to in the internal stack.
	 */
	public static class TObject
	{
		/**
		 * The item list used by the field element reading by this class and
		 * which need to make a Vector of its value.
		 */
		protected Vector _itemList;
		/**
		 * The current object to initialize.
		 */
		public Object _object;
		/**
		 * The type of the object
		 */
		public int _type;
		
		/**
		 * Unique constructor of the class.
		 * 
		 * @param a_Object is the object to recover.
		 * @param a_Type is the type.
		 */
		public TObject(Object a_Object, int a_Type)
		{
			// Each wrapper gets its own list, so values gathered for one object never mix with
			// those of another.
			_itemList = new Vector();
			_object = a_Object;
			_type = a_Type;
		}
	}
	
	/**
	 * The current tag which is parsed.
	 */
	protected int _currentTag;
	
	/**
	 * The stack of objects to initialize.
	 */
	protected Stack _stackObject;
	/**
	 * The current structure object saved.
	 */
	protected TObject _currentObject;
	
	/**
	 * Default constructor.
	 */
	public BSyncMLCommonReader()
	{
		// Parsing starts with no tag read, an empty stack and no current object.
		_currentTag = 0;
		_stackObject = new Stack();
		_currentObject = null;
	}
}
