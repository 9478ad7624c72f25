/*
 * Callback contract for requesting a media scan of one file path.
 */
package com.bravazo.shutterfolio;

public interface IMediaScanner {
	void scan (String file);
}
