/*
 * Binds a VideoView, its wrapping LinearLayout and optional add and delete buttons found in a
 * layout, lets the user choose a clip with the system picker, and replays that clip in a loop.
 * Calls run in order: setLayoutView wires the views and listeners, pickVideo opens the chooser
 * with request code 1, and the host activity hands the outcome to onResult, which loads and shows
 * the clip through prepareVideo and showVideo. A local file path can be loaded instead, either
 * directly or on tap via setVideo. The stopped flag links the delete button, the completion
 * listener and showVideo.
 */
package com.pelvorio.kuaima.common;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import com.pelvorio.comm.app.NetApp;
import com.pelvorio.comm.app.ShopApplication;
import com.pelvorio.comm.ui.activity.BaseActivity;
import com.pelvorio.comm.ui.view.SVGButton;
import com.pelvorio.comm.utils.Api;
import com.pelvorio.comm.utils.Logger;
import com.pelvorio.comm.utils.UriUtils;
import com.pelvorio.kuaima.control.IPickerListener;
import com.pelvorio.kuaimacommon.R;

import java.io.File;
import java.util.Locale;

public class VideoPicker {
    /**
     * Assigned only by the BaseActivity overload of setLayoutView, yet pickVideo, onResult and the
     * delete button all call through it.
     */
    BaseActivity context;
    public VideoView videoView = null;
    LinearLayout llVideo = null;
    SVGButton btnAdd = null;
    SVGButton btnDelete = null;

    IPickerListener listener = null;
    Object key = null;

    /**
     * Set when the delete button stops playback and cleared when showVideo starts a clip; while it
     * is true the completion listener leaves the player stopped.
     */
    boolean stopped = false;


    public VideoPicker() {
    }

    public void setLayoutView(BaseActivity context, int layout_id, IPickerListener listener, boolean canDelete, final Object key) {
        this.context = context;
        setLayoutView((ViewGroup) context.findViewById(layout_id), listener, canDelete, key);
    }

    /**
     * The group must contain a VideoView, because the media controller and listeners are set on it
     * without a null check; each button is looked up by id and wired only if present.
     */
    public void setLayoutView(ViewGroup vg, IPickerListener listener, boolean canDelete, Object key) {

        videoView = BaseActivity.findViewByClass(VideoView.class, vg);
        llVideo = BaseActivity.findViewByClass(LinearLayout.class, vg);
        btnAdd = (SVGButton) vg.findViewById(R.id.btn_add);
        if (btnAdd != null) {
            btnAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    btnAdd.resetNormal();
                    pickVideo();
                }
            });
        }
        btnDelete = (SVGButton) vg.findViewById(R.id.btn_delete);
        if (btnDelete != null) {
            // The key rides on the button's tag, so the activity's onClick, which receives only
            // the view, can tell which picker was deleted.
            btnDelete.setTag(key);
            btnDelete.setVisibility(canDelete ? View.VISIBLE : View.GONE);
            btnDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    btnDelete.resetNormal();
                    stopped = true;
                    videoView.stopPlayback();
                    context.onClick(btnDelete);
                }
            });
        }

        this.listener = listener;
        this.key = key;

        MediaController mc = new MediaController(vg.getContext());
        videoView.setMediaController(mc);

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // Restarting at the end loops the clip until the delete button sets stopped.
                if (!stopped) {
                    mediaPlayer.start();
                }
            }
        });

        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                NetApp.toast(String.format(Locale.getDefault(), "播放失败,%d", what));
                showVideo(false);
                // Returning true marks the error as handled, so MediaPlayer does not also fire the
                // completion listener, which would restart a failed clip; the video area is hidden
                // and the add button shown again.
                return true;
            }
        });


    }

    public void pickVideo() {
        if (listener != null) {
            listener.startPicker(key);
        }

        // Below KitKat the generic GET_CONTENT chooser is used; from KitKat on, OPEN_DOCUMENT
        // limited to openable items is used. Both ask for request code 1, which the activity has
        // to route back to onResult.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("video/*");
            context.startActivityForResult(intent, 1);
        } else {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("video/*");
            context.startActivityForResult(intent, 1);
        }

    }

    public void onResult(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        if (data != null) {
            Uri uri = data.getData();
            prepareVideo(uri, true);
            // The clip plays on every version, but the path is resolved and reported only on
            // KitKat and later; with no listener the path itself is toasted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                String path = UriUtils.getPath(context, uri);
                if (listener != null) {
                    listener.onResult(key, uri, path);
                } else {
                    ShopApplication.toast(path);
                }
            }
        } else {
            ShopApplication.toast("图片损坏，请重新选择");
        }
    }


    public void prepareVideo(Uri uri, boolean doPlay) {
        if (uri != null) {
            videoView.setVideoURI(uri);
        }
        if (doPlay) {
            showVideo(uri != null);
        }
    }

    /**
     * With true, starts playback from whatever source is set, shows the video area and hides the
     * add button; with false, only swaps the visibility back and leaves the player running.
     */
    void showVideo(boolean show) {
        if (show) {
            stopped = false;
            videoView.start();
            llVideo.setVisibility(View.VISIBLE);
            if (btnAdd != null) {
                btnAdd.setVisibility(View.GONE);
            }
        } else {
            llVideo.setVisibility(View.GONE);
            if (btnAdd != null) {
                btnAdd.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Returns false without touching the view when there is no view, the path is empty or the file
     * is missing; otherwise sets the path, plays it if asked, and returns true.
     */
    public boolean prepareVideo(String path, boolean doPlay) {
        if (videoView == null) {
            return false;
        }
        if (Api.isNullOrEmpty(path)) {
            return false;
        }
        File file = new File(path);
        if (!file.exists()) {
            NetApp.toast(String.format(Locale.getDefault(), "文件不存在:%s", path));
            return false;
        }
        if (!Api.isNullOrEmpty(path)) {
            // Below Android N a .dat file is played through a hard link with a .mp4 name made by
            // the shell ln command; for example, /sdcard/v/clip.dat becomes /sdcard/v/clip.mp4 by
            // dropping the last four characters. An existing file with that name is reused as is.
            if (path.endsWith(".dat") && Api.getAPIVersion() < Build.VERSION_CODES.N) {
                String newPath = String.format(Locale.getDefault(), "%s.mp4", path.substring(0, path.length() - 4));
                file = new File(newPath);
                if (!file.exists()) {
                    // escape single quotes so the paths stay inside the quoted shell arguments
                    String quotedPath = path.replace("'", "'\\''");
                    String quotedNewPath = newPath.replace("'", "'\\''");
                    if (!Api.shell(String.format(Locale.getDefault(), "/system/bin/ln '%s' '%s'", quotedPath, quotedNewPath), 5)) {
                        NetApp.toast(String.format(Locale.getDefault(), "执行链接失败！:%s", path));
                        return false;
                    } else if (!file.exists()) {
                        NetApp.toast(String.format(Locale.getDefault(), "链接失败！:%s", path));
                        return false;
                    }
                }
                path = newPath;
            }
            videoView.setVideoPath(path);
        }
        if (doPlay) {
            showVideo(!Api.isNullOrEmpty(path));
        }
        return true;
    }


    /**
     * Loads nothing yet: the clip at mf is prepared and played only when the view is tapped, and
     * the view is turned 90 degrees.
     */
    public void setVideo(final String mf) {
        Logger.app_log("file: %s", mf);
        videoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prepareVideo(mf, true);
            }
        });
        videoView.setRotation(90);
    }


}
