/*
 * Wraps java.util.zip Deflater and Inflater for zlib-format compression and decompression of byte
 * arrays and streams. The array methods loop over a 1 KB buffer into a ByteArrayOutputStream. On
 * failure, compress and decompress return the input unchanged and decompress_str returns an empty
 * string. Each method creates its own Deflater or Inflater and calls end on it once done.
 */
package com.pelvorio.comm.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

public class ZLibUtils {

    /**
     * 压缩
     */
    public static byte[] compress(byte[] data) {
        // Starts as the input, so a failure in the loop returns data as given.
        byte[] output = data;

        Deflater compresser = new Deflater();
        compresser.reset();
        compresser.setInput(data);
        compresser.finish();
        // Sizing the buffer to the input length is only a hint; the stream grows if the output is
        // larger.
        ByteArrayOutputStream bos = new ByteArrayOutputStream(data.length);
        try {
            byte[] buf = new byte[1024];
            // finish() is called before looping, so deflate keeps producing output until the whole
            // input and the trailer are written and finished() becomes true.
            while (!compresser.finished()) {
                int i = compresser.deflate(buf);
                bos.write(buf, 0, i);
            }
            output = bos.toByteArray();
        } catch (Exception e) {
            output = data;
            e.printStackTrace();
        } finally {
            try {
                bos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        compresser.end();
        return output;
    }


    public static void compress(byte[] data, OutputStream outputStream) {
        Deflater compresser = new Deflater();
        // Writes to the caller's stream without closing it. finish flushes the remaining
        // compressed bytes and the trailer.
        DeflaterOutputStream dos = new DeflaterOutputStream(outputStream, compresser);
        try {
            dos.write(data, 0, data.length);
            dos.finish();
            dos.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            compresser.end();
        }
    }

    /**
     * 解压
     *
     * @param allow_partial when true, stops at the first empty inflate instead of failing
     */
    public static byte[] decompress(byte[] data, boolean allow_partial) {
        byte[] output = data;

        Inflater decompresser = new Inflater();
        decompresser.reset();
        decompresser.setInput(data);

        ByteArrayOutputStream o = new ByteArrayOutputStream(data.length);
        try {
            byte[] buf = new byte[1024];
            // inflate returns 0 before the end when it needs more input or a dictionary. With
            // allow_partial the bytes inflated so far are kept; otherwise the input is returned
            // unchanged. E.g. truncated data with allow_partial true yields the inflated prefix.
            while (!decompresser.finished()) {
                int i = decompresser.inflate(buf);
                if (i != 0) {
                    o.write(buf, 0, i);
                    continue;
                }
                if (!allow_partial) throw new Exception("INVALID DATA");
                break;
            }
            output = o.toByteArray();
        } catch (Exception e) {
            output = data;
            e.printStackTrace();
        } finally {
            try {
                o.close();
                decompresser.end();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return output;
    }

    /**
     * 解压
     */
    public static String decompress_str(byte[] data) {
        String output = "";

        Inflater decompresser = new Inflater();
        decompresser.reset();
        decompresser.setInput(data);

        ByteArrayOutputStream o = new ByteArrayOutputStream(data.length);
        try {
            byte[] buf = new byte[1024];
            while (!decompresser.finished()) {
                int i = decompresser.inflate(buf);
                // Zero output counts as an error only when the inflater is waiting for input or a
                // dictionary; any other zero-length round just loops again.
                if (i == 0 && (decompresser.needsInput() || decompresser.needsDictionary())) throw new Exception("INVALID DATA");
                o.write(buf, 0, i);
            }
            // The inflated bytes are turned into text with the platform default charset.
            output = new String(o.toByteArray());
        } catch (Exception e) {
            output = "";
            e.printStackTrace();
        } finally {
            try {
                o.close();
                decompresser.end();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return output;
    }


    public static byte[] decompress(InputStream stream) {
        Inflater decompresser = new Inflater();
        InflaterInputStream iis = new InflaterInputStream(stream, decompresser);
        ByteArrayOutputStream bos = new ByteArrayOutputStream(1024);
        try {
            byte[] buf = new byte[1024];
            int len = 1024;
            while (true) {
                // len is both the requested length and the count read, so each read asks for at
                // most as many bytes as the previous one returned. E.g. after a 300-byte read,
                // later reads ask for at most 300 bytes.
                len = iis.read(buf, 0, len);
                if (len <= 0) break;
                else bos.write(buf, 0, len);
            }
        } catch (IOException e) {
            // On a read error, the bytes inflated so far are still returned.
            e.printStackTrace();
        } finally {
            decompresser.end();
        }

        return bos.toByteArray();
    }
}
