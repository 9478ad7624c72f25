/*
 * Holds one account's user and password plus session, account type and file size limit. Converts
 * the user and password to and from a one-line "::U::user::PW::password" form. Only user and
 * password go into that form, and compareTo compares the form itself, so accounts sort by user
 * first.
 */
package com.bravazo.shutterfolio.storage;

import java.io.Serializable;

public class Account implements Comparable, Serializable
{
	private String m_user = null;
	private String m_password = null;
	private String m_session = null;
	private String m_accountType = null;
	private String m_fileSizeLimit = null;
	
	public Account(String user, String password)
	{
		m_user = user;
		m_password = password;
	}
	public String getUser()
	{
		return m_user;
	}
	/**
	 * Returns the text before the first '@', or the whole user name if there is none.
	 */
	public String getBaseUser() {
		String ret = getUser();
		int offs = ret.indexOf('@');
		if (offs != -1)
			ret = ret.substring(0, offs);
		return ret;
	}
	public String getPassword()
	{
		return m_password;
	}
	public void setPassword(String password)
	{
		this.m_password = password;
	}
	public void setSession(String session)
	{
		this.m_session = session;
	}
	public String getSession()
	{
		return m_session;
	}
	public void setFileSizeLimit(String sizeLimit)
	{
		this.m_fileSizeLimit = sizeLimit;
	}
	public String getFileSizeLimit()
	{
		return this.m_fileSizeLimit;
	}
	public void setAccountType(String accountType)
	{
		this.m_accountType = accountType;
	}
	public String getAccountType()
	{
		return m_accountType;
	}
	/**
	 * Splits at the first "::PW::". For "::U::bob::PW::x", userIndex is 5 and passwordIndex is 14,
	 * giving user "bob" and password "x".
	 */
	public static Account fromData(String data)
	{
		int userIndex = data.indexOf("::U::") + 5;
		int passwordIndex = data.indexOf("::PW::") + 6;
		String user = data.substring(userIndex, passwordIndex - 6);
		String password = data.substring(passwordIndex, data.length());
		return new Account(user, password);
	}
	public String toString()
	{
		return "::U::" + m_user + "::PW::" + m_password;
	}
	/**
	 * A null argument counts as equal.
	 */
	public int compareTo(Object compare)
	{
		return compare == null ? 0 : toString().compareTo(compare.toString());
	}
}
