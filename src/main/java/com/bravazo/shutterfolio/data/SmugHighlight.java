/*
 * Serializable wrapper around one path string, fixed by the constructor and read through getPath.
 */
package com.bravazo.shutterfolio.data;

import java.io.Serializable;

public class SmugHighlight implements Serializable {

	private static final long serialVersionUID = 845801780870483381L;

	private String				m_path				= null;

	public SmugHighlight(String path) {
		m_path = path;
	}
	
	public String getPath() {
		return m_path;
	}
	
	
}
