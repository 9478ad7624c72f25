package com.bravazo.shutterfolio.data;

import java.io.Serializable;

/**
 * An album category or subcategory, sorted by name. Ids are interned, so callers may compare
 * them with ==.
 */
public class SmugCategory implements Serializable, Comparable<SmugCategory>
{
	private static final long serialVersionUID = 1L;
	private String m_id;
	private String m_name;

	public SmugCategory(String id, String name) {
		m_id = id == null ? null : id.intern();
		m_name = name;
	}

	public String getId() {
		return m_id;
	}

	public String getName() {
		return m_name;
	}

	@Override
	public int compareTo(SmugCategory other) {
		return String.valueOf(m_name).compareToIgnoreCase(String.valueOf(other.m_name));
	}
}
