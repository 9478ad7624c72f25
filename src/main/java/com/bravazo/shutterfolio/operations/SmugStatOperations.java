/*
 * Maps statistics JSON onto SmugStatistics: getStats produces the object, and fromJSON copies each
 * known counter that is present.
 */
package com.bravazo.shutterfolio.operations;

import com.bravazo.shutterfolio.R;
import com.bravazo.shutterfolio.data.SmugStatistics;
import com.bravazo.shutterfolio.exceptions.UserException;

import org.json.JSONException;
import org.json.JSONObject;

public class SmugStatOperations extends SmugBasicOperations {
	
	/**
	 * Returns a new empty JSONObject whatever the arguments, without any request. fromJSON on it
	 * therefore leaves every counter at its default.
	 */
	public static JSONObject getStats(String sessionID, boolean album, String id, int month, int year) throws UserException {
			
		JSONObject stats = new JSONObject();

		return stats;
	}

	/**
	 * Each key is optional. A present value that getInt cannot read as a number ends the
	 * conversion with a UserException carrying error_json.
	 */
	public static SmugStatistics fromJSON(JSONObject stats) throws UserException {
		
		try {
			SmugStatistics statistics = new SmugStatistics();
			
			if (stats.has("Bytes"))
				statistics.m_bytes = stats.getInt("Bytes");
			if (stats.has("Hits"))
				statistics.m_hits = stats.getInt("Hits");
			if (stats.has("Large"))
				statistics.m_large = stats.getInt("Large");
			if (stats.has("Medium"))
				statistics.m_medium = stats.getInt("Medium");
			if (stats.has("Original"))
				statistics.m_original = stats.getInt("Original");
			if (stats.has("Small"))
				statistics.m_small = stats.getInt("Small");
			if (stats.has("Video1280"))
				statistics.m_video1280 = stats.getInt("Video1280");
			if (stats.has("Video1920"))
				statistics.m_video1920 = stats.getInt("Video1920");
			if (stats.has("Video320"))
				statistics.m_video320 = stats.getInt("Video320");
			if (stats.has("Video640"))
				statistics.m_video640 = stats.getInt("Video640");
			if (stats.has("Video960"))
				statistics.m_video960 = stats.getInt("Video960");
			if (stats.has("X2Large"))
				statistics.m_X2Large = stats.getInt("X2Large");
			if (stats.has("X3Large"))
				statistics.m_X3Large = stats.getInt("X3Large");
			if (stats.has("XLarge"))
				statistics.m_XLarge = stats.getInt("XLarge");

			return(statistics);
		} catch (JSONException e) {
			SmugMug.log("JSONException", e);
			throw new UserException(R.string.error_json, e);
		}
	}
}
