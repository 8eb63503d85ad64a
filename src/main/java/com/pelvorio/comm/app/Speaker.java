package com.pelvorio.comm.app;

import android.content.Context;
import android.media.AudioManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import com.pelvorio.comm.utils.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Speaks texts in turn through TextToSpeech. A task of higher priority drops the waiting and
 * speaking tasks of lower priority. Tasks added before the engine is ready wait for it.
 */
public class Speaker implements TextToSpeech.OnInitListener {
    /** Stream volume used while speaking; 0 keeps the system volume. */
    private static int volume = 0;

    private final Context context;
    private final TextToSpeech tts;
    private final List<Task> tasks = new ArrayList<>();
    private boolean ready = false;
    private boolean failed = false;
    private int lastId = 0;

    private static class Task {
        String id;
        String text;
        int priority;
    }

    public Speaker(Context ctx) {
        context = ctx;
        tts = new TextToSpeech(ctx, this);
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId) {
            }

            @Override
            public void onDone(String utteranceId) {
                removeTask(utteranceId);
            }

            @Override
            public void onError(String utteranceId) {
                removeTask(utteranceId);
            }
        });
    }

    @Override
    public synchronized void onInit(int status) {
        if (status != TextToSpeech.SUCCESS) {
            failed = true;
            tasks.clear();
            Logger.app_log("tts init failed: %d", status);
            return;
        }
        tts.setLanguage(Locale.CHINESE);
        ready = true;
        for (Task task : tasks)
            say(task);
    }

    public static void setVolume(int value, String dvc_id) {
        volume = value;
    }

    public synchronized boolean addTask(String text, int priority) {
        if (failed || text == null)
            return false;
        boolean dropped = false;
        for (Iterator<Task> it = tasks.iterator(); it.hasNext(); ) {
            if (it.next().priority < priority) {
                it.remove();
                dropped = true;
            }
        }
        Task task = new Task();
        task.id = String.valueOf(++lastId);
        task.text = text;
        task.priority = priority;
        tasks.add(task);
        if (!ready)
            return true;
        if (dropped) {
            tts.stop();
            for (Task t : tasks)
                say(t);
            return true;
        }
        return say(task);
    }

    private boolean say(Task task) {
        if (volume > 0) {
            AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            am.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
        }
        return tts.speak(task.text, TextToSpeech.QUEUE_ADD, null, task.id) == TextToSpeech.SUCCESS;
    }

    private synchronized void removeTask(String id) {
        for (Iterator<Task> it = tasks.iterator(); it.hasNext(); ) {
            if (it.next().id.equals(id))
                it.remove();
        }
    }

    public synchronized void stop() {
        tasks.clear();
        ready = false;
        failed = true;
        tts.stop();
        tts.shutdown();
    }
}
