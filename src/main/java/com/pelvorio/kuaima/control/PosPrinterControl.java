package com.pelvorio.kuaima.control;

import android.app.Activity;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.usb.UsbDevice;

import com.pelvorio.comm.app.ShopApplication;
import com.pelvorio.comm.device.printer.Printer;
import com.pelvorio.comm.device.printer.PrinterControl;
import com.pelvorio.comm.device.printer.adapter.BTAdapter;
import com.pelvorio.comm.device.printer.adapter.SocketAdapter;
import com.pelvorio.comm.device.printer.adapter.USBAdapter;
import com.pelvorio.comm.device.printer.tpsl.TPSLPrinter;
import com.pelvorio.comm.session.connection.HttpHelper;
import com.pelvorio.comm.ui.activity.BaseActivity;
import com.pelvorio.comm.utils.IOKFAILED;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * The price-label (价签) printer: a TPSLPrinter on the same adapters as the receipt printers, with
 * the label laid out from the "app.kuaima.printer_tpsl" variables (paper type, size, black mark or
 * gap, dpi).
 */
public class PosPrinterControl extends PrinterControl {

    public PosPrinterControl(Context cont, String bluetooth_addr, String bluetooth_name, String printer_ip) {
        super(cont, bluetooth_addr, bluetooth_name, printer_ip);
    }

    String getVar(String name, String def) {
        return KuaimaBaseApplication.theOne.getPrinterTpslVar(name, def);
    }

    /** SIZE and paper marker; TPSLPrinter starts each label with CLS. */
    String labelSetup() {
        String paper_type = getVar("paper_type", "bline");
        StringBuilder sb = new StringBuilder();
        sb.append(String.format("SIZE %s mm,%s mm\r\n", getVar("paper_width", "80"), getVar("paper_height", "40")));
        if (paper_type.equals("bline"))
            sb.append(String.format("BLINE %s mm,%s mm\r\n", getVar("bline_height", "3"), getVar("bline_offset", "-1.5")));
        else if (paper_type.equals("continue"))
            sb.append("GAP 0 mm,0 mm\r\n");
        else
            sb.append(String.format("GAP %s mm,0 mm\r\n", getVar("paper_gap", "0")));
        return sb.toString();
    }

    /** A job that first sets the label size and marker. */
    JSONArray labelJob() {
        JSONArray job = new JSONArray();
        job.put(new JSONArray().put("bytes_command").put(labelSetup().getBytes()));
        return job;
    }

    int mm2dots(String var, String def) {
        return (int) (Float.parseFloat(getVar(var, def)) * Float.parseFloat(getVar("print_dpi", "300")) / 25.4f);
    }

    @Override
    protected Printer createPrinter(Socket socket) {
        setActivePrinter(new TPSLPrinter(new SocketAdapter(context, socket)));
        return getActivePrinter();
    }

    @Override
    protected Printer createPrinter(UsbDevice usb_dvc) {
        setActivePrinter(new TPSLPrinter(new USBAdapter(context, usb_dvc)));
        return getActivePrinter();
    }

    @Override
    protected Printer createPrinter(BluetoothSocket socket) {
        if (getActivePrinter() == null)
            setActivePrinter(new TPSLPrinter(new BTAdapter(socket)));
        return getActivePrinter();
    }

    /** Prints one label per bitmap, each scaled to fit the label and centred on it. */
    public void printBitmaps(Activity activity, List<Bitmap> bitmaps, IOKFAILED callback) {
        int label_w = mm2dots("paper_width", "80");
        int label_h = mm2dots("paper_height", "40");
        JSONArray job = labelJob();
        for (Bitmap src : bitmaps) {
            float scale = Math.min((float) label_w / src.getWidth(), (float) label_h / src.getHeight());
            Bitmap label = Bitmap.createBitmap(label_w, label_h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(label);
            canvas.drawColor(Color.WHITE);
            int w = (int) (src.getWidth() * scale), h = (int) (src.getHeight() * scale);
            canvas.drawBitmap(src, null, new Rect((label_w - w) / 2, (label_h - h) / 2, (label_w + w) / 2, (label_h + h) / 2), null);
            job.put(new JSONArray().put("bitmap").put(label).put(0));
        }
        printJob(job, callback);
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
        JSONArray job = labelJob();
        job.put(new JSONArray().put("text").put(String.format("价签打印测试 %smm x %smm", getVar("paper_width", "80"), getVar("paper_height", "40"))));
        printJob(job, callback);
    }
}
