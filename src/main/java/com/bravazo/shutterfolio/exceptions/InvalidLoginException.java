/*
 * Login-failure exception with code 1, the login error text and no cause.
 */
package com.bravazo.shutterfolio.exceptions;

import com.bravazo.shutterfolio.R;

public class InvalidLoginException extends UserException
{
	public InvalidLoginException()
	{
		super(1, R.string.error_login, null);
	}
}
