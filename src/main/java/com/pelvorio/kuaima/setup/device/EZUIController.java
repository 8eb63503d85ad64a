package com.pelvorio.kuaima.setup.device;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.List;

/**
 * Opens camera video in WebCameraActivity, the web player page, for live play or playback.
 */
public class EZUIController {

    /**
     * urls are ","-joined "ezopen://open.ys7.com/<device>/<channel>.<rate>.live" addresses. The
     * player gets their device ids ","-joined and the rate of the first one.
     */
    public static void startPlayActivity(Activity activity, String urls) {
        String device_id = "";
        String play_rate = "";
        for (String url : urls.split(",")) {
            List<String> segments = Uri.parse(url).getPathSegments();
            if (segments.size() < 2) continue;
            device_id = device_id.isEmpty() ? segments.get(0) : device_id + "," + segments.get(0);
            String[] parts = segments.get(1).split("\\.");
            if (play_rate.isEmpty() && parts.length > 1) play_rate = parts[1];
        }
        start(activity, device_id, "live", play_rate, "");
    }

    /**
     * Plays back the camera's recording from the given time on.
     */
    public static void startPlayBackActivity(Context ctx, String camera, String time) {
        start(ctx, camera, "playback", "", time);
    }

    static void start(Context ctx, String device_id, String play_type, String play_rate, String playback_from) {
        Intent intent = new Intent(ctx, WebCameraActivity.class);
        intent.putExtra("device_id", device_id);
        intent.putExtra("play_type", play_type);
        intent.putExtra("play_rate", play_rate);
        intent.putExtra("playback_from", playback_from);
        ctx.startActivity(intent);
    }
}
