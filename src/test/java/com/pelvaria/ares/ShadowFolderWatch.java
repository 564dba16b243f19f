package com.pelvaria.ares;

import android.os.FileObserver;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowFileObserver;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.WatchService;
import java.util.ArrayList;
import java.util.List;

/**
 * Robolectric's file observer, which opens an inotify instance (a WatchService) for each observer
 * and closes it only when the observer is garbage collected. A process that ends closes them all;
 * here the tests share one JVM, so AppDriver.start() closes those of the earlier program
 * through closeAll(). Otherwise they pile up (the folder list's observer watches until the process
 * ends) and the user's limit of 128 is reached when two builds run at once.
 */
@Implements(FileObserver.class)
public class ShadowFolderWatch extends ShadowFileObserver
{
    static final List<ShadowFolderWatch> open = new ArrayList<ShadowFolderWatch>();

    public ShadowFolderWatch()
    {
        synchronized (open) {
            open.add(this);
        }
    }

    static void closeAll()
    {
        List<ShadowFolderWatch> all;
        synchronized (open) {
            all = new ArrayList<ShadowFolderWatch>(open);
            open.clear();
        }
        for (ShadowFolderWatch watch : all) {
            watch.stopWatching();
            try {
                ((WatchService) ReflectionHelpers.getField(watch, "watchService")).close();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }
}
