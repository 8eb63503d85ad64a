package com.pelvorio.comm.device.printer.tpsl;

import android.graphics.Bitmap;

import com.pelvorio.comm.device.printer.Printer;
import com.pelvorio.comm.device.printer.adapter.Adapter;
import com.pelvorio.comm.device.printer.esc.BytesUtil;

import java.nio.charset.Charset;

/**
 * Label printer speaking TSPL. Each print call sends one label: CLS, the element's command, then
 * PRINT 1; the label size and marker (SIZE, GAP or BLINE) are sent before as a raw command.
 * Adapter close and incoming reads are ignored.
 */
public class TPSLPrinter extends Printer{
    public TPSLPrinter(Adapter adapter) {
        super(adapter);
    }

    /** Sends "CLS", the element's command lines and "PRINT 1", in GBK as the printer fonts read it. */
    boolean printLabel(String element) {
        return send(("CLS\r\n" + element + "PRINT 1\r\n").getBytes(Charset.forName("GBK")));
    }

    @Override
    public boolean printBarcode(int codeformat, String data, int pagewidth) {
        // Printer.BarCode codes to TSPL symbologies; pagewidth is the narrow bar width in dots.
        String type;
        switch (codeformat) {
            case BarCode.UPC_A: type = "UPCA"; break;
            case BarCode.UPC_E: type = "UPCE"; break;
            case BarCode.EAN13: type = "EAN13"; break;
            case BarCode.EAN8: type = "EAN8"; break;
            case BarCode.CODE39: type = "39"; break;
            case BarCode.ITF: type = "25"; break;
            case BarCode.NW7: type = "CODA"; break;
            default: type = "128"; break;
        }
        return printLabel(String.format("BARCODE 10,10,\"%s\",80,1,0,%d,%d,\"%s\"\r\n", type, pagewidth, pagewidth, data));
    }

    @Override
    public boolean printQrCode(String codecontent, int modulesize, int errorlevel) {
        // Error level 0..3 (or 48..51) is L, M, Q, H.
        char level = "LMQH".charAt((errorlevel >= 48 ? errorlevel - 48 : errorlevel) & 3);
        return printLabel(String.format("QRCODE 10,10,%c,%d,A,0,\"%s\"\r\n", level, modulesize, codecontent));
    }

    @Override
    public boolean printBitmap(Bitmap bitmap, int align) {
        // TSPL bitmap rows are 1 bit a dot like ESC/POS rasters, but 0 prints and 1 leaves white.
        // align goes as the BITMAP mode (0 overwrites).
        byte[] raster = BytesUtil.getBytesFromBitMap(bitmap);
        int row = (bitmap.getWidth() + 7) / 8;
        byte[] data = new byte[raster.length - 4];
        for (int i = 0; i < data.length; i++)
            data[i] = (byte) ~raster[i + 4];
        byte[] head = String.format("CLS\r\nBITMAP 0,0,%d,%d,%d,", row, bitmap.getHeight(), align).getBytes();
        return send(BytesUtil.byteMerger(BytesUtil.byteMerger(head, data), "\r\nPRINT 1\r\n".getBytes()));
    }

    @Override
    public boolean printCommand(byte[] data) {
        return send(data);
    }

    @Override
    public boolean printText(String text) {
        return printLabel(String.format("TEXT 10,10,\"TSS24.BF2\",0,1,1,\"%s\"\r\n", text));
    }

    @Override
    public void onAdapterClosed() {

    }

    @Override
    protected void onRead(byte[] buffer, int len) {

    }
}
