/*
 * Writes timestamped diagnostic lines to Logcat and to an "app_log" file in the app cache
 * directory, and can read back the file's tail. app_log formats the message, picks a caller frame
 * from the current stack, and prefixes time, thread id and that caller's location. It then sends
 * the line to Log.e and to appendToCacheFile. Each file write opens a writer through getLogWriter,
 * which trims the file once it exceeds 10 MB, then writes and closes it. The overloads without a
 * Context use NetApp.theOne.
 */
package com.pelvorio.comm.utils;

import android.content.Context;
import android.util.Log;

import com.pelvorio.comm.app.NetApp;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.util.Date;

public class Logger
{
    static String getLogFileName(Context context)
    {
        return String.format("%s/%s",context.getCacheDir(),"app_log");
    }

    /**
     * Above 10 MB the file is cut to its last 5 MB. For a 12 MB file it seeks to the 7 MB offset,
     * reads 5 MB, deletes the file and calls itself. The file no longer exists, so the recursion
     * opens a plain append writer and writes the kept text before returning it. The caller owns
     * the writer and must close it. Null means an IOException occurred.
     */
    public static FileWriter getLogWriter(Context context)
    {
        String strCacheFileName = getLogFileName(context);
        try
        {
            File f = new File(strCacheFileName);
            if (f.exists())
            {
                long fsize = f.length();
                final int MAX_LEN = 1024 * 1024 * 10;
                if (fsize > MAX_LEN)
                {
                    RandomAccessFile raf = new RandomAccessFile(strCacheFileName, "r");
                    int length = 1024 * 1024 * 5;
                    byte[] bytes = new byte[length];
                    try
                    {
                        raf.seek(fsize - length);
                        raf.read(bytes);
                    }
                    finally
                    {
                        raf.close();
                    }
                    String content = new String(bytes);
                    f.delete();
                    FileWriter writer = getLogWriter(context);
                    writer.write(content);
                    return writer;
                }
            }
            return new FileWriter(strCacheFileName, true);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The writer is closed in finally even if the write throws. False means no writer could be
     * opened or writing failed.
     */
    public static boolean appendToCacheFile(Context context, String strText)
    {
        try
        {
            FileWriter writer = getLogWriter(context);
            if (writer == null)
                return false;
            try
            {
                writer.write(strText);
            }
            finally
            {
                writer.close();
            }
            return true;
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Records the current call stack in the log file by printing a throwaway Exception's trace.
     * Nothing goes to Logcat.
     */
    public static boolean app_log_stack()
    {
        Exception e = new Exception();
        FileWriter fileWriter = getLogWriter(NetApp.theOne);
        if (fileWriter == null)
            return false;
        e.printStackTrace(new PrintWriter(fileWriter));
        try
        {
            fileWriter.close();
            return true;
        }
        catch (IOException e1)
        {
            e1.printStackTrace();
            return false;
        }
    }

    /**
     * Returns the frame at that depth of the current thread's trace, or null when the trace is
     * shorter.
     */
    public static StackTraceElement getStack(int subLevels)
    {
        StackTraceElement[] stacks = Thread.currentThread().getStackTrace();
        if(stacks.length<=subLevels)
            return null;
        return stacks[subLevels];
    }

    public static boolean app_log(Context context,int subLevels, String formatString, Object... params)
    {
        try
        {
            if (formatString == null) formatString = "<null>";
            String strLog = String.format(formatString, params);
            // Offset 5 counts from the top of the thread's trace, past the trace-capturing frames
            // and these logging methods; a larger subLevels reaches further up the caller chain.
            // If the trace is too short, stack is null. The exception from the next line is then
            // caught below and the call returns false.
            StackTraceElement stack = getStack(subLevels + 5);

            String strLogText = String.format("%s(%d) %s->%s:%d %s", Api.datetime.formatDatetime(new Date()), Thread.currentThread().getId(), stack.getClassName(), stack.getMethodName(), stack.getLineNumber(), strLog);
            Log.e("app_log", strLogText);

            // The file result is ignored, so the method still returns true after Logcat output
            // even when the file write fails.
            appendToCacheFile(context,String.format("%s\n",strLogText));
            return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return false;
    }

    public static boolean app_log(Context context, String formatString, Object... params)
    {
        return app_log(context,0,formatString,params);
    }

    public static boolean app_log(String formatString, Object... params)
    {
        return app_log(NetApp.theOne, 0, formatString, params);
    }

    /**
     * length <= 0 returns the whole file. Otherwise it returns the last length bytes, e.g. a
     * 300-byte file with length 1000 gives offset -700, clamped to 0, and reads all 300 bytes.
     * Errors are returned as the exception text instead of being thrown.
     */
    public static String getLatestLog(Context context, int length)
    {
        String strCacheFileName = getLogFileName(context);
        if (length <= 0)
            return new String(Api.readFile(new File(strCacheFileName)));
        try
        {
            RandomAccessFile raf = new RandomAccessFile(strCacheFileName, "r");
            try
            {
                int len = length;
                long fsize = raf.length();
                long offset = fsize - len;
                if (offset < 0)
                {
                    offset = 0;
                    len = (int) raf.length();
                }
                byte[] bytes = new byte[len];
                raf.seek(offset);
                raf.read(bytes);
                String content = new String(bytes);
                return content;
            }
            finally
            {
                raf.close();
            }

        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
            return e.toString();
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return e.toString();
        }
    }
}
