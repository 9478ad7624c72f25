/*
 * Writes a multipart HTTP body through a counting stream, so an upload reports its progress into
 * the shared UploadData and can be cancelled mid-transfer. After each write the running byte count
 * is turned into a percentage in m_progress, and the uploading list is refreshed on the UI thread.
 * A chunk written while the status is stop or failed throws an IOException that ends the request.
 */
package com.bravazo.shutterfolio.http;

import com.bravazo.shutterfolio.UploadingActivity;
import com.bravazo.shutterfolio.adapters.UploadingListAdapter;
import com.bravazo.shutterfolio.data.UploadData;
import com.bravazo.shutterfolio.operations.SmugMug;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;

public class ProgressMultipartEntity extends MultipartEntity {
    public interface ProgressListener {
        void transferred(long num);
    }
    
    /**
     * Shared with the UI; locking on it guards the status check in write.
     */
    UploadData data = null;

    public ProgressMultipartEntity(UploadData data) {
    	super();
    	this.data = data;
	}

    public ProgressMultipartEntity(final HttpMultipartMode mode, UploadData data) {
        super(mode);
    	this.data = data;
    }

    public ProgressMultipartEntity(HttpMultipartMode mode, final String boundary, final Charset charset, UploadData data) {
        super(mode, boundary, charset);
    	this.data = data;
    }
    
    @Override
    public void writeTo(OutputStream outstream) throws IOException {
        // Every byte of the multipart body passes through the counter before reaching the real
        // stream.
        super.writeTo(new CountingOutputStream(outstream));
    }
    
    public class CountingOutputStream extends FilterOutputStream {
        private long transferred;

        public CountingOutputStream(final OutputStream out) {
            super(out);
            this.transferred = 0;
        }

        @Override
        public void write(final byte[] b, final int off, final int len) throws IOException {
        	// abort the upload when it has been stopped
        	synchronized(data){
        		// Throwing from the write path makes the HTTP client abandon the request, which is
        		// how stopping an upload takes effect.
        		if (data.m_status == UploadData.STATE_STOP || data.m_status == UploadData.STATE_FAILED){
        			throw new IOException("status == STOP");
        		}
        	}
            out.write(b, off, len);
            this.transferred += len;
            this.setTransferred(transferred);
        }

        public void write(final int b) throws IOException {
            out.write(b);
            this.transferred++;
            this.setTransferred(transferred);
        }
        
        public void setTransferred(final long transferred){
        	try {
        		// Skipping an m_size of 0 keeps the division below from dividing by zero.
        		if (data == null || data.m_size == 0 || data.m_activity == null)
        			return;
        		data.m_activity.getActivity().runOnUiThread(new Runnable() {
        			@Override
       				public void run() {
        				// transferred is the running total; multiplying first keeps integer
        				// precision, e.g. 512 of 2048 bytes gives 51200 / 2048 = 25.
        				int percent = (int)(transferred * 100L / data.m_size);
        				if (data != null && data.m_activity != null) {
        					data.m_progress = percent;
        					if (((UploadingActivity)data.m_activity).getListView() != null)
        						((UploadingListAdapter)((UploadingActivity)data.m_activity).getListView().getAdapter()).notifyDataSetChanged();
        				}
        			}
    			});
    		} catch(Throwable x){
    			SmugMug.log("", x);
    		}
        }
    }
}
