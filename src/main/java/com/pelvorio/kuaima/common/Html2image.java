/*
 * Renders HTML to a Bitmap and saves bitmaps to files. The HTML is loaded into a new WebView, the
 * WebView's captured Picture is drawn onto an RGB_565 canvas, and savePic writes the result as
 * JPEG or PNG based on a numeric type code.
 */
package com.pelvorio.kuaima.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.webkit.WebView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class Html2image {
    static boolean pdf_inited=false;

    public static Bitmap doConvert(String html, Context c)
        {
            WebView wv = new WebView(c);
            wv.loadDataWithBaseURL(null,html, "text/html", "utf-8", null);
            // Passing 0,0 makes the bitmap take the captured picture's own width and height.
            return doConvert(wv,0,0);
        }

    public static Bitmap doConvert(WebView wv, int w, int h){
        Picture pic = wv.capturePicture();

        // The picture's size is used only when both sizes are zero. For example, (0,0) becomes the
        // picture's width and height, while (300,200) crops or pads the drawing to 300x200.
        if(w==0&&h==0) {
            w = pic.getWidth();
            h = pic.getHeight();
        }

        // RGB_565 has no alpha channel, so transparent areas of the page come out opaque.
        Bitmap  b = Bitmap.createBitmap(w,h, Bitmap.Config.RGB_565); //for smaller memory usage
        Canvas c = new Canvas(b);
        pic.draw(c);

        return b;
    }

    /**
     * Returns true once the stream is flushed and closed. Returns false for a null or recycled
     * bitmap, for a file that cannot be opened, or when flush or close throws.
     */
    public static boolean savePic(String fileName, Bitmap bm, int type) {
        if (bm == null || bm.isRecycled()) {
            return false;
        }

        File file = new File(fileName);
        try {
            BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(file));
            do {
                // Type 1 writes JPEG at quality 85, 2 writes PNG, 3 writes JPEG at 75 and 5 writes
                // JPEG at 100. Any other code writes no bytes, but the empty file is still
                // flushed, closed and reported as true.
                if (type == 1) {
                    bm.compress(Bitmap.CompressFormat.JPEG, 85, outputStream);
                } else if (type == 2) {
                    bm.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                } else if (type == 3) {
                    bm.compress(Bitmap.CompressFormat.JPEG, 75, outputStream);
                } else if (type == 5) {
                    bm.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                }

                try {
                    outputStream.flush();
                    outputStream.close();

                    return true;
                } catch (IOException e) {
                    e.printStackTrace();
                    // This second close releases the file handle even when flush failed; any error
                    // it raises is dropped.
                    try {
                        outputStream.close();
                    } catch (IOException ignored) {
                    }
                }
            } while (false);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }
}
