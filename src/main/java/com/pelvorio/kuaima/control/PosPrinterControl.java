package com.pelvorio.kuaima.control;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.pelvorio.comm.app.ShopApplication;
import com.pelvorio.comm.device.printer.PrinterControl;
import com.pelvorio.comm.session.connection.HttpHelper;
import com.pelvorio.comm.ui.activity.BaseActivity;
import com.pelvorio.comm.utils.IOKFAILED;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * The price-label (价签) printer. Labels are sent as TSPL commands, laid out from the
 * "app.kuaima.printer_tpsl" variables (paper type, size, black mark or gap, dpi).
 */
public class PosPrinterControl extends PrinterControl {

    public PosPrinterControl(Context cont, String bluetooth_addr, String bluetooth_name, String printer_ip) {
        super(cont, bluetooth_addr, bluetooth_name, printer_ip);
    }

    String getVar(String name, String def) {
        return KuaimaBaseApplication.theOne.getPrinterTpslVar(name, def);
    }

    /** SIZE, paper marker and CLS for one label. */
    String labelHeader() {
        String paper_type = getVar("paper_type", "bline");
        StringBuilder sb = new StringBuilder();
        sb.append(String.format("SIZE %s mm,%s mm\r\n", getVar("paper_width", "80"), getVar("paper_height", "40")));
        if (paper_type.equals("bline"))
            sb.append(String.format("BLINE %s mm,%s mm\r\n", getVar("bline_height", "3"), getVar("bline_offset", "-1.5")));
        else if (paper_type.equals("continue"))
            sb.append("GAP 0 mm,0 mm\r\n");
        else
            sb.append(String.format("GAP %s mm,0 mm\r\n", getVar("paper_gap", "0")));
        sb.append("CLS\r\n");
        return sb.toString();
    }

    int mm2dots(String var, String def) {
        return (int) (Float.parseFloat(getVar(var, def)) * Float.parseFloat(getVar("print_dpi", "300")) / 25.4f);
    }

    /** Prints one label per bitmap, each scaled to fit the label. */
    public void printBitmaps(Activity activity, List<Bitmap> bitmaps, IOKFAILED callback) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int label_w = mm2dots("paper_width", "80");
        int label_h = mm2dots("paper_height", "40");
        for (Bitmap src : bitmaps) {
            float scale = Math.min((float) label_w / src.getWidth(), (float) label_h / src.getHeight());
            Bitmap bmp = Bitmap.createScaledBitmap(src, Math.max(1, (int) (src.getWidth() * scale)), Math.max(1, (int) (src.getHeight() * scale)), true);
            int w = bmp.getWidth(), h = bmp.getHeight(), row = (w + 7) / 8;
            // TSPL bitmap rows: one bit a dot, 0 prints black, 1 leaves white.
            byte[] data = new byte[row * h];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int c = bmp.getPixel(x, y);
                    int gray = (((c >> 16) & 0xff) * 30 + ((c >> 8) & 0xff) * 59 + (c & 0xff) * 11) / 100;
                    boolean black = (c >>> 24) > 127 && gray < 128;
                    if (!black) data[y * row + x / 8] |= (byte) (0x80 >> (x % 8));
                }
                for (int x = w; x < row * 8; x++) data[y * row + x / 8] |= (byte) (0x80 >> (x % 8));
            }
            byte[] head = (labelHeader() + String.format("BITMAP %d,%d,%d,%d,0,", (label_w - w) / 2, (label_h - h) / 2, row, h)).getBytes();
            out.write(head, 0, head.length);
            out.write(data, 0, data.length);
            byte[] tail = "\r\nPRINT 1,1\r\n".getBytes();
            out.write(tail, 0, tail.length);
        }
        printBytes(out.toByteArray(), callback);
    }

    /** Downloads the label images (paths starting with "/" are on the session server) and prints them. */
    public void printRemoteBitmaps(BaseActivity activity, JSONArray png_urls, IOKFAILED callback) {
        List<Bitmap> bitmaps = new ArrayList<>();
        for (int i = 0; i < png_urls.length(); i++) {
            String url = png_urls.optString(i);
            if (url.startsWith("/")) url = ShopApplication.theOne.session.getAbsoluteUrl(url);
            InputStream stream = HttpHelper.http_download(url, null, null);
            Bitmap bmp = null;
            if (stream != null) {
                bmp = BitmapFactory.decodeStream(stream);
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (bmp == null) {
                if (callback != null) callback.failed("下载价签失败！");
                return;
            }
            bitmaps.add(bmp);
        }
        printBitmaps(activity, bitmaps, callback);
    }

    /** Prints a test label with the paper settings. */
    public void test(Activity activity, IOKFAILED callback) {
        String text = labelHeader()
                + String.format("TEXT 20,20,\"TSS24.BF2\",0,1,1,\"价签打印测试 %smm x %smm\"\r\n", getVar("paper_width", "80"), getVar("paper_height", "40"))
                + "PRINT 1,1\r\n";
        printBytes(text.getBytes(Charset.forName("GBK")), callback);
    }
}
