/*
 * Sends a local file or an in-memory byte array to an ITaskRunner in chunks of up to 1024 bytes,
 * then judges the server reply. The file constructor only stores the path, and doUpload opens the
 * file when no stream is set; the byte constructor wraps the array in a stream at once. Each chunk
 * passes through runner.uploadData, then onTaskProgress, then a cancel check, and any of these can
 * stop the upload.
 */
package com.pelvorio.comm.sync;

import com.pelvorio.comm.utils.Api;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;

public abstract class UploadTask extends ProgressTask{

    public String to;
    public String from;
    public long time;
    /**
     * Source stream: the byte constructor sets it, otherwise doUpload opens it from from.
     */
    public InputStream is = null;
    /**
     * Passed unchanged to runner.uploadData with every chunk.
     */
    boolean deflate;
    
    public UploadTask(String from, String to, long size, long time, boolean deflate) {
        super(from, size);
        this.from = from;
        this.to = to;
        this.time = time;
        this.deflate = deflate;
    }

    public UploadTask(final byte[] data, String to, long time, boolean deflate) {
        super(to, data.length);
        this.from = null;
        this.to = to;
        this.time = time;
        this.deflate = deflate;

        is = new InputStream() {
            int pos = 0;

            @Override
            public int available() throws IOException {
                return data.length;
            }

            @Override
            public int read(byte[] buffer) throws IOException {
                if (pos >= data.length) {
                    return -1;
                }
                
                int len = data.length - pos;
                int i = 0;
                for (; i < buffer.length && i < len; i++, pos++) {
                    buffer[i] = data[pos];
                }
                
                return i;
             }

            @Override
            public int read() throws IOException {
                return 0;
            }
        };
        
    }
    
    
    @Override
    public String getTaskName() {
        return Api.ifNullOrEmpty(from, to);
    }
    
    public long getProgress() {
        return 0;
    }

    /**
     * Returns true only if the stream runs to its end with every chunk accepted and no cancel; a
     * missing file returns false before anything is sent.
     */
    public boolean doUpload(ITaskRunner runner) {
        if (is == null &&  !Api.isNullOrEmpty(from)) {
            try {
                is = new FileInputStream(new File(from));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return false;
            }
        }
        
        byte[] buffer = new byte[1024];
        int len;
        try {
            while ((len = is.read(buffer)) > 0) {
                // A short last chunk is cut to len so the runner gets only the bytes read.
                if (len < 1024)
                    buffer = Api.truncate(buffer, len);
                
                if (! runner.uploadData(this, buffer, deflate)) {
                    return false;
                }
                
                if (! onTaskProgress(runner, buffer)) {
                    return false;
                }
                
                if (isCancelled()) {
                    return false;
                }
            }
            is.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    
    @Override
    public boolean onResult(String s) {
        super.onResult(s);
        
        try {
            if (Api.isNullOrEmpty(s))
                return false;
            // Success is a reply whose first element is 0; optInt also yields 0 for an empty
            // array, so [] counts as success.
            if (new JSONArray(s).optInt(0) == 0)
                return true;
            return false;
        } catch (JSONException e) {
            return false;
        }
    }

}
