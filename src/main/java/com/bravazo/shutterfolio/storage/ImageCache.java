package com.bravazo.shutterfolio.storage;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.util.LruCache;

import com.bravazo.shutterfolio.operations.SmugMug;

public class ImageCache
{
	public static final int MEMORY_CACHE_MAX_SIZE = 1024 * 1024 * 64;
    private LruCache<String, Bitmap> mMemoryCache;
    
    public ImageCache()
    {
    	clear();
    }
    public void clear()
    {
       // Get memory class of this device, exceeding this amount will throw an
        // OutOfMemory exception.
        final int memClass = (int) (Runtime.getRuntime().maxMemory());

        // Use the memory above 64MB, or 1/8th of the available memory if there is none,
        // capped at 64MB.
        int cacheSize = memClass - MEMORY_CACHE_MAX_SIZE;
        if (cacheSize <= 0)
        	cacheSize = memClass / 8;
        cacheSize = Math.min(MEMORY_CACHE_MAX_SIZE, cacheSize);
        SmugMug.log("Alex - Creating cache: " + cacheSize);
        mMemoryCache = new LruCache<String, Bitmap>(cacheSize) 
        {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) 
            {
                // The cache size will be measured in bytes rather than number
                // of items.
            	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1)
            		return bitmap.getByteCount();
            	else
            		return bitmap.getRowBytes() * bitmap.getHeight();
            }

			@Override
			protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue)
			{
			}
        };
    }
    public void put(String id, Bitmap bitmap)
    {
    	mMemoryCache.put(id, bitmap);
    }
    public Bitmap get(String id)
    {
    	return mMemoryCache.get(id);
    }
    public void remove(String id)
    {
    	mMemoryCache.remove(id);
    }
    public boolean hasRoomForPrefetch()
    {
    	return mMemoryCache.evictionCount() == 0;
    }
    public int getCacheId()
    {
    	return mMemoryCache.hashCode();
    }
    
    public Bitmap decodeFile(final String path)
    {
    	return decodeFile(path, null);
    }
    public Bitmap decodeFile(final String path, BitmapFactory.Options options)
    {
    	Bitmap bm = get(path + "false");
    	if (bm == null)
    	{
        	if (options == null)
        		options = new BitmapFactory.Options();
        	options.inJustDecodeBounds = true;
        	if (options.inSampleSize < 1)
        		options.inSampleSize = 1;
        	BitmapFactory.decodeFile(path, options);
        	options.inJustDecodeBounds = false;
			addInBitmapOptions(options);
        	bm = BitmapFactory.decodeFile(path, options);
        	if (bm != null)
        		put(path + "false", bm);
    	}
    	return bm;
    }
	private void addInBitmapOptions(BitmapFactory.Options options) 
	{
		// inBitmap only works with mutable bitmaps so force the decoder to
		// return mutable bitmaps.
		options.inMutable = true;
	    // Try and find a bitmap to use for inBitmap
	    Bitmap inBitmap = getBitmapFromReusableSet(options);
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && inBitmap != null)
	    	options.inBitmap = inBitmap;
	}
    private Bitmap getBitmapFromReusableSet(BitmapFactory.Options options) 
    {
        // No reusable bitmaps are kept, so there is never one to offer.
        return null;
}
	private static boolean canUseForInBitmap(Bitmap candidate, BitmapFactory.Options targetOptions) 
	{
		boolean ret = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) 
        {
                // From Android 4.4 (KitKat) onward we can re-use if the byte size of the new bitmap
                // is smaller than the reusable bitmap candidate allocation byte count.
                int width = targetOptions.outWidth / targetOptions.inSampleSize;
                int height = targetOptions.outHeight / targetOptions.inSampleSize;
                int byteCount = width * height * getBytesPerPixel(candidate.getConfig());
                if (byteCount <= candidate.getAllocationByteCount())
                	ret = true;
                else
                	ret = false;
        }
        else 
        	// On earlier versions, the dimensions must match exactly and the inSampleSize must be 1
        	 if (candidate.getWidth() == targetOptions.outWidth && candidate.getHeight() == targetOptions.outHeight && targetOptions.inSampleSize == 1)
        		 ret = true;
        	 else
        		 ret = false;
        
        return ret;
	}
    private static int getBytesPerPixel(Config config) 
    {
    	int ret = 0;
        if (config == Config.ARGB_8888) 
        	ret = 4;
        else if (config == Config.RGB_565) 
        	ret = 2;
        else if (config == Config.ARGB_4444) 
        	ret = 2;
        else if (config == Config.ALPHA_8) 
        	ret = 1;
        else
        	ret = 1;
        return ret;
}
}
