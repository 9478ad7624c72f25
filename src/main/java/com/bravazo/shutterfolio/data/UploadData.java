/*
 * One queued upload: source URL, caption, keywords, target album, hidden flag, size in bytes,
 * progress and status. Identity is the URL alone, since equals and hashCode both use m_url. The
 * fragment reference is transient, so it is dropped when the object is serialized.
 */
package com.bravazo.shutterfolio.data;

import android.support.v4.app.Fragment;

import java.io.Serializable;

public class UploadData implements Serializable {
	/**
	 * Status codes kept in m_status. New, failed and stop are negative; uploading and complete are
	 * positive.
	 */
	public static final int STATE_NEW = -1;
	public static final int STATE_UPLOADING = 1;
	public static final int STATE_COMPLETE = 2;
	public static final int STATE_FAILED = -2;
	public static final int STATE_STOP = -3;
	
	public static final int PUBLIC = 0;
	public static final int PRIVATE_LINK = 1;
	public static final int PRIVATE = 2;
	
	public String m_url = null;
	public String m_caption = null;
	public String m_keywords = null;
	public String m_album = null;
	public String m_albumTitle = null;
	public boolean m_hidden = false;
	public long m_size = 0;
	public int m_progress = 0;
	/**
	 * Null after deserialization; the list adapter sets it to its parent while uploading and
	 * clears it once the upload ends or stops.
	 */
	public transient Fragment m_activity = null;
	public long m_status = STATE_NEW;

	/**
	 * Needs m_url to be set, because the hash is the URL's hash.
	 */
	@Override
	public int hashCode() {
		return m_url.hashCode();
	}

	@Override
	public boolean equals(Object o) {
		// null never matches; otherwise the result depends on m_url alone, so other fields are
		// ignored.
		if (o == null) {
			return false;
		} else {
			return m_url.equals(((UploadData) o).m_url);
		}
	}
}
