/*
 * Progress sink: set a maximum, report a position returning boolean, dismiss.
 */
package com.pelvorio.comm.utils;

public interface IProgress {
    public void setMax(int max);
    public boolean setProgress(int pos);
    public void dismiss();
}
