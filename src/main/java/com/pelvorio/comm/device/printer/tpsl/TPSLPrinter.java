package com.pelvorio.comm.device.printer.tpsl;

import android.graphics.Bitmap;

import com.pelvorio.comm.device.printer.Printer;
import com.pelvorio.comm.device.printer.adapter.Adapter;

/**
 * Every print call returns false without sending anything to the adapter, and adapter close and
 * incoming reads are ignored, so callers see each job as not printed.
 */
public class TPSLPrinter extends Printer{
    public TPSLPrinter(Adapter adapter) {
        super(adapter);
    }

    @Override
    public boolean printBarcode(int codeformat, String data, int pagewidth) {
        return false;
    }

    @Override
    public boolean printQrCode(String codecontent, int modulesize, int errorlevel) {
        return false;
    }

    @Override
    public boolean printBitmap(Bitmap bitmap, int align) {
        return false;
    }

    @Override
    public boolean printCommand(byte[] data) {
        return false;
    }

    @Override
    public boolean printText(String text) {
        return false;
    }

    @Override
    public void onAdapterClosed() {

    }

    @Override
    protected void onRead(byte[] buffer, int len) {

    }
}
