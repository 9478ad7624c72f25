/*
 * Contract for an activity that accepts a tag filter string.
 */
package com.bravazo.shutterfolio;

public interface ITagFilterActivity {
	public void setTagFilter (String filter);
}
