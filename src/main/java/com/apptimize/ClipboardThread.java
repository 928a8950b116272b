package com.apptimize;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.ClipData;
import android.os.Looper;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Reads the primary clip on a thread of its own with a Looper, as the clipboard service needs one.
 */
class ClipboardThread extends Thread {
    final Context context;
    final AtomicReference<ClipData> reference;

    ClipboardThread(Context context, AtomicReference<ClipData> reference) {
        this.context = context;
        this.reference = reference;
    }

    @Override
    public void run() {
        if (Looper.myLooper() == null) {
            Looper.prepare();
        }
        try {
            ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboardManager == null) {
                Logger.warningDefaultTag(Guard.className, Guard.getStrings()[5]);
                return;
            }
            reference.set(clipboardManager.getPrimaryClip());
        } catch (SecurityException ex) {
            Logger.warningDefaultTag(Guard.className, Guard.getStrings()[7]);
        } catch (NullPointerException ex) {
            // treated as an empty clipboard, as on the main thread
        }
    }
}
