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
    /** Id of the speaking text after which the engine's queue is emptied and handed over again. */
    private String flushAfter = null;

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
        Task speaking = tasks.isEmpty() ? null : tasks.get(0);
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
        if (dropped && !tasks.contains(speaking)) {
            flushAfter = null;
            tts.stop();
            for (Task t : tasks)
                say(t);
            return true;
        }
        // Dropped texts already handed over can't be taken back while a higher one speaks, so the
        // queue is emptied and handed over again once that one is done.
        if (dropped)
            flushAfter = speaking.id;
        if (flushAfter != null)
            return true;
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
        if (id.equals(flushAfter)) {
            flushAfter = null;
            tts.stop();
            for (Task t : tasks)
                say(t);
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
