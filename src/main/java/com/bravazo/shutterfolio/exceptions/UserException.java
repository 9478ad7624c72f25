/*
 * Checked exception pairing a numeric code with a string resource id for its message; either stays
 * -1 when a constructor leaves it unset.
 */
package com.bravazo.shutterfolio.exceptions;

public class UserException extends Exception
{
	private int m_code = -1;
	private int m_text = -1;
	
	/**
	 * Leaves the code at -1 and sets no cause.
	 */
	public UserException(int res)
	{
		m_text = res;
	}

	public UserException(int code, int res, Throwable cause)
	{
		super(cause);
		m_text = res;
		m_code = code; 
	}

	public UserException(int res, Throwable cause)
	{
		super(cause);
		m_text = res;
	}

	public int getCode()
	{
		return m_code;
	}
	
	public int getResourceText()
	{
		return m_text;
	}
}
