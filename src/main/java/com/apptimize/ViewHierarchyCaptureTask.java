/*
 * Task that has the controller package a screenshot and its view hierarchy into a capture packet
 * for the current session, sends that packet, and numbers captures in sequence.
 */
package com.apptimize;

import android.graphics.Bitmap;

import org.json.JSONArray;
import org.json.JSONObject;

class ViewHierarchyCaptureTask extends BaseTask {

    final ScreenCaptureController controller;
    final Bitmap shotBitmap;
    final JSONArray viewHierarchy;

    ViewHierarchyCaptureTask(ScreenCaptureController controller, Bitmap shotBitmap, JSONArray viewHierarchy) {
        this.controller = controller;
        this.shotBitmap = shotBitmap;
        this.viewHierarchy = viewHierarchy;
    }

    @Override
    public void run() {
        try {
            // The count advances only after a packet is built and sent, so a null packet or a
            // failed capture leaves the next attempt using the same index.
            int imageIndex = controller.captureCount + 1;
            JSONObject capturePacket = controller.capture(shotBitmap, controller.session, imageIndex, viewHierarchy);
            if (capturePacket!=null) {
                controller.send(capturePacket);
                controller.captureCount = imageIndex;
            }
            else {
                return;
            }
        }
        catch (CaptureException e) {
            // On a capture failure the controller's scheduler is asked to retry, with 200 passed
            // as the delay.
            controller.scheduler.retryIn(200L);
        }
    }
}
