package com.pelvorio.comm.app;

import android.graphics.Bitmap;
import android.os.Handler;
import android.widget.ImageView;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

public class AsyncImageLoader
{
    /**
     * At most one pending path per view; a second request for the same view replaces the first.
     */
    private Hashtable<ImageView, String> task = new Hashtable<ImageView, String>();
    Handler mainHandle = null;
    private Thread worker = null;
    /**
     * new Handler() binds to the constructing thread's Looper, so the loader must be built on the
     * main thread for responseView to update views there.
     */
    public AsyncImageLoader()
    {
        mainHandle = new Handler();
    }

    public void cancelLoadingFor(ImageView view)
    {
        synchronized (task)
        {
            if(task.containsKey(view))
            {
                task.remove(view);
            }
        }
    }

    private void responseView(final ImageView view, final Bitmap bmp)
    {
        mainHandle.post(new Runnable() {
            @Override
            public void run() {
                view.setImageBitmap(bmp);
            }
        });
    }

    public void loadImageToView(final ImageView view, final String path)
    {
        synchronized (task) {
            task.put(view, path);
        if(worker == null)
        {
            worker = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (true)
                    {
                        synchronized (task)
                        {
                            if (task.isEmpty())
                            {
                                // worker is cleared under the same lock that loadImageToView
                                // holds, so a request arriving after this point starts a fresh
                                // thread.
                                worker = null;
                                break;
                            }
                        }
                        ImageView view;
                        String path;
                        synchronized (task)
                        {
                            Iterator<Map.Entry<ImageView, String>> it = task.entrySet().iterator();
                            if(it.hasNext())
                            {
                                Map.Entry<ImageView, String> entry = it.next();
                                view = entry.getKey();
                                path = entry.getValue();
                            }
                            else
                            {
                                worker = null;
                                break;
                            }
                        }
                        // The bitmap is fetched outside the lock, so callers can add or cancel
                        // requests while it loads.
                        Bitmap bmp = ShopApplication.theOne.session.getBitmap(path, false);
                        synchronized (task) {
                            do {
                                // Stale check. For example, if view A was requested with "x" and
                                // then with "y" while "x" loaded, the "x" bitmap is dropped and
                                // the "y" entry stays for the next loop.
                                if (!path.equals(task.get(view)))
                                    break;
                                task.remove(view);
                                // A null bitmap still removes the entry but leaves the view
                                // unchanged.
                                if (bmp != null)
                                    responseView(view, bmp);
                                break;
                            } while (true);
                        }
                    }
                }
            });
            worker.start();
        }
        }
    }
}
