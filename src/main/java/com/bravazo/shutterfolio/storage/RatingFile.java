/*
 * Saves and loads a map from names to integer ratings as text lines of the form
 * ":F:name:R:rating". read parses each line into the map and closes the stream. write emits one
 * line per key with a non-null value, in HashMap iteration order, and closes the writer.
 */
package com.bravazo.shutterfolio.storage;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Iterator;

public final class RatingFile
{
	public final static HashMap<String, Integer> read(FileInputStream fis) throws Throwable
	{
		BufferedReader br = new BufferedReader(new InputStreamReader(fis), 4 * 1024);
		HashMap<String, Integer> hashmap = new HashMap<String, Integer>();
		while (br.ready())
		{
			String line = br.readLine();
			if (line != null)
			{
				// For ":F:a.jpg:R:3", nameIndex is 3 and ratingIndex is 11, giving name "a.jpg"
				// and rating 3. A non-numeric rating throws out of read, and a repeated name keeps
				// its last rating.
				int nameIndex = line.indexOf(":F:") + 3;
				int ratingIndex = line.indexOf(":R:") + 3;
				String name = line.substring(nameIndex, ratingIndex - 3);
				Integer rating = Integer.valueOf(line.substring(ratingIndex, line.length()));
				hashmap.put(name, rating);
			}
		}
		br.close();
		fis.close();
		return hashmap;
	}
	public final static void write(FileOutputStream fos, HashMap<String, Integer> hashmap) throws Throwable
	{
		BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(fos));
		for (Iterator<String> i = hashmap.keySet().iterator(); i.hasNext();)
		{
			String key = i.next();
			Integer value = hashmap.get(key);
			if (value != null)
				bw.write(":F:" + key + ":R:" + value + "\n");
		}
		bw.flush();
		bw.close();
	}
}
