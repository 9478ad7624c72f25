/*
 * Checked exception for a required captcha, built with code 1 and the captcha error text. It
 * carries the token and URL passed in, and holds a captcha code that stays null until setCaptcha
 * stores it.
 */
package com.bravazo.shutterfolio.exceptions;

import com.bravazo.shutterfolio.R;

public class CaptchaRequiredException extends UserException
{
	private static final long serialVersionUID = 4786451704582334442L;
	private String m_token = null;
	private String m_url = null;
	private String m_code = null;
	
	public CaptchaRequiredException(String token, String url)
	{
		super(1, R.string.error_captcha, null);
		m_token = token;
		m_url = url;
	}
	
	public String getToken()
	{
		return m_token;
	}
	
	public String getUrl()
	{
		return m_url;
	}
	
	public void setCaptcha(String code)
	{
		m_code = code;
	}
	
	public String getCaptcha()
	{
		return m_code;
	}
}
