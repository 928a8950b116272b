/*
 * A Handler on the given looper that wraps each message in a PreviewMessageTask and runs it
 * through SafeRunner under TAG.
 */
package com.apptimize;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Receives the preview messages and hands each one to the preview it belongs to.
 */
class PreviewHandler extends Handler {

    static final String TAG = PreviewHandler.class.getSimpleName();

    /**
     * What a preview can do with its messages: start or stop, react to a view shown or closed or a
     * widget clicked, and refresh its changes.
     */
    interface Preview {
        void startPreview(Message message);

        void stopPreview(Message message);

        void onViewDisplayed(Message message);

        void onViewClosed(Message message);

        void onWidgetClicked(Message message);

        void refreshChanges();
    }

    final Preview outer;

    PreviewHandler(Preview preview, Looper looper) {
        super(looper);
        this.outer = preview;
    }

    @Override
    public void handleMessage(Message msg) {
        SafeRunner.run(TAG, new PreviewMessageTask(this, msg));
    }

    /**
     * Gives the dispatch task access to Handler's default handleMessage, which the override hides.
     */
    final void superHandleMessage(Message msg) {
        super.handleMessage(msg);
    }
}
