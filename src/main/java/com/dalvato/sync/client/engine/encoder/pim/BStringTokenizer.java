package com.dalvato.sync.client.engine.encoder.pim;

import java.util.Enumeration;

/**
 * Implements a string tokenizer splitting on a delimiter string and returning tokens as an enumeration
 */
public class BStringTokenizer implements Enumeration {

	private String _data;
	private String _delim;
	private int _prevDelimIndex;
	private int _nextDelimIndex;
	private boolean _IgnoreEscapedDelim;

	/**
	 * Constructs a string tokenizer for the specified string. The delim argument is the delimiter string
	 * separating tokens.
	 * 
	 * @param a_Data
	 *            the string to be parsed.
	 * @param a_Delim
	 *            the delimiter string
	 * @param a_IgnoreEscapedDelim
	 *            set to true if delimiters preceded by '\\' would be ignored
	 */
	public BStringTokenizer(final String a_Data, final String a_Delim,
			final boolean a_IgnoreEscapedDelim) {
		this._data = a_Data;
		this._delim = a_Delim;
		this._prevDelimIndex = 0;
		this._nextDelimIndex = -1;
		this._IgnoreEscapedDelim = a_IgnoreEscapedDelim;
	}

	/**
	 * Tests if there are more tokens available from this tokenizer's string. If this method returns true,
	 * then a subsequent call to nextElement will successfully return a token.
	 * 
	 * @return true if and only if there is at least one token in the string after the current position;
	 *         false otherwise.
	 */
	@Override
	public boolean hasMoreElements() {
		// hasMoreElements advances the cursor each time it is called. Calling it twice without
		// nextElement skips a token.
		boolean value = true;

		if ((this._data == null) || (this._nextDelimIndex >= this._data.length())) {
			value = false;
		} else {
			// previous index that has been returned up to now is updated only
			// if nextElement() has been called. But, if we are here it's because
			// another index has been generated. If we have an non-updated value
			// (from previous call to infinite loop) then update it.
			if (this._nextDelimIndex != -1) {
				// Moves past the delimiter just found. The value -1 marks a fresh or reset
				// tokenizer that starts at 0.
				this._prevDelimIndex = this._nextDelimIndex + this._delim.length();
			}
			this._nextDelimIndex = this._data.indexOf(this._delim, this._prevDelimIndex);

			// if _IgnoreEscapedDelim == true and the previous character is a '\'
			// then goto next occurrence of the delimiter
			while ((this._nextDelimIndex > 0) && (this._IgnoreEscapedDelim)
					&& (this._data.charAt(this._nextDelimIndex - 1) == '\\')) {
				this._nextDelimIndex = this._data.indexOf(this._delim,
						this._nextDelimIndex + this._delim.length());
			}

			if (this._nextDelimIndex == -1) { // last element
				// A trailing delimiter yields no final empty token. For example, "a;" gives only
				// "a".
				if (this._prevDelimIndex == this._data.length()) { // last delim
					value = false;
				} else { // last element, but without delim
					this._nextDelimIndex = this._data.length();
				}
			}
		}
		return value;
	}

	/**
	 * Returns the next token from this string tokenizer.
	 * 
	 * @return the next token from this string tokenizer.
	 */
	@Override
	public Object nextElement() {
		String token;
		// Empty tokens between adjacent delimiters come back as null. For example, "a;;b" gives
		// "a", null, "b".
		if ((this._data == null) || (this._prevDelimIndex == this._nextDelimIndex)) {
			token = null;
		} else {
			token = this._data.substring(this._prevDelimIndex, this._nextDelimIndex);
		}
		return token;
	}

	/**
	 * Returns the next token from this string tokenizer.
	 * 
	 * @return the next token from this string tokenizer.
	 */
	public String getNextToken() {
		String token;

		if (hasMoreElements()) {
			token = (String) nextElement();
		} else {
			token = null;
		}
		return token;
	}

	/**
	 * Reset the state of tokenizer and get the number of tokens contained in the string
	 * 
	 * @return number of tokens
	 */
	public int getNbTokens() {
		int nbTokens = 0;
		// Counts by advancing the cursor, then resets it. Tokens already read are therefore seen
		// again afterwards.
		while (hasMoreElements()) {
			nbTokens++;
		}
		this._prevDelimIndex = 0;
		this._nextDelimIndex = -1;
		return nbTokens;
	}

}
