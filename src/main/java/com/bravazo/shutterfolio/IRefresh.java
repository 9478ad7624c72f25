/*
 * Single-method callback asking an implementer to refresh its contents.
 */
package com.bravazo.shutterfolio;

public interface IRefresh {
	void refresh ();
}
