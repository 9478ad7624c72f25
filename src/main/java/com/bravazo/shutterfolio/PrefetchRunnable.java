/*
 * Loads one photo variant ahead of display and, for thumbnails, warms the shared ImageCache. A
 * file not yet on disk is fetched through SmugMug.getImage and the bitmap is cached. A thumbnail
 * already on disk is decoded into the cache instead. Prefetcher reads the priority to order queued
 * work, and the cancelled flag is checked before each costly step.
 */
package com.bravazo.shutterfolio;

import android.app.Activity;
import android.graphics.Bitmap;

import com.bravazo.shutterfolio.data.SmugAlbum;
import com.bravazo.shutterfolio.data.SmugImage;
import com.bravazo.shutterfolio.operations.SmugMug;
import com.bravazo.shutterfolio.storage.ImageCache;
import com.bravazo.shutterfolio.tasks.ICancelTask;

import java.io.File;

public class PrefetchRunnable implements Runnable, ICancelTask
{
	Activity	m_context = null;
	SmugMug		m_smugMug = null;
	SmugAlbum	m_album = null;
	SmugImage	m_image = null;
	String		m_type = "thumbnail";
	int			m_priority = 0;
	volatile boolean		m_cancelled = false;
	
	public PrefetchRunnable(Activity context, SmugMug smugMug, SmugAlbum album, SmugImage image, String type, int priority)
	{
		m_context = context;
		m_smugMug = smugMug;
		m_album = album;
		m_image = image;
		m_type = type;
		m_priority = priority;
	}
	
	@Override
	public void run()
	{
		try
		{
			if (!isCancelled())
			{
				String albumId = (String)m_album.get("id");
				
				String thumbnailFilename = m_image.getFileName(m_type);
				String dataDirectory = SDKHelper.getDataDirectoryProperty(m_context);
				// The local path is the data directory, then the storage location, then "." plus
				// the album id, then "/." plus the image id, with the variant's file name inside.
				File dataDir = new File(dataDirectory + SDKHelper.getStorageLocation(m_context) + "." + albumId + "/." + m_image.get("id") + "/");
				File dest = new File(dataDir, thumbnailFilename);
				
				if (dest == null || !dest.exists())
				{
					if (!isCancelled())
					{
				    	String localURL = m_image.getURLForType(m_context, (String)m_album.get("URL"), m_type);
				    	Bitmap bm = m_smugMug.getImage(m_context, m_context, this, null, albumId, m_image, "thumbnail", localURL, false, 330);
				    	ImageCache cache = m_smugMug.getImageCache();
				    	// Only thumbnails enter the cache, and only while it has prefetch room.
				    	// The key is the file path with "false" appended.
				    	if (bm != null && cache.hasRoomForPrefetch() && "thumbnail".equals(m_type))
				    		cache.put(dest.getAbsolutePath() + "false", bm);
					}
				}
				else
				{
					if (!isCancelled() && "thumbnail".equals(m_type))
				    {
						ImageCache cache = m_smugMug.getImageCache();
						if (cache.hasRoomForPrefetch())
							cache.decodeFile(dest.getAbsolutePath());
				    }
					
				}
			}
		}
		catch (Throwable t)
		{
			// Every failure is logged and swallowed, so the worker thread keeps taking tasks.
			SmugMug.log("", t);
		}
	}
	public int getPriority()
	{
		return m_priority;
	}
	@Override
	public boolean isCancelled()
	{
		return m_cancelled;
	}
	@Override
	public boolean cancel(boolean mayInterruptIfRunning)
	{
		m_cancelled = mayInterruptIfRunning;
		return true;
	}
	@Override
	public void execute()
	{
		// Runs synchronously on the calling thread.
		run();
	}

}
