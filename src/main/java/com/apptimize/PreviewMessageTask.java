/*
 * Routes an Android Message by its what code to the preview handler's owner. Codes 1 to 6 map to
 * start, stop, view displayed, view closed, widget clicked and refresh. Any other code goes to
 * superHandleMessage.
 */
package com.apptimize;

import android.os.Message;

class PreviewMessageTask extends BaseTask {

    final PreviewHandler outer;
    final Message msg;

    PreviewMessageTask(PreviewHandler previewHandler, Message message) {
        outer = previewHandler;
        msg = message;
    }

    @Override
    public void run() {
        switch (msg.what) {
            case 1: {
                outer.outer.startPreview(msg);
                break;
            }
            case 2: {
                outer.outer.stopPreview(msg);
                break;
            }
            case 3: {
                outer.outer.onViewDisplayed(msg);
                break;
            }

            case 4: {
                outer.outer.onViewClosed(msg);
                break;
            }

            case 5: {
                outer.outer.onWidgetClicked(msg);
                break;
            }

            case 6: {
                // Unlike the other cases, refreshChanges takes no message argument.
                outer.outer.refreshChanges();
                break;
            }

            default:
                outer.superHandleMessage(msg);
        }
    }
}
