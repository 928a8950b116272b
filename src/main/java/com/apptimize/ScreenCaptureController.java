package com.apptimize;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Captures the current screen for the dashboard: a screenshot and the description of each binder
 * the activity tracker holds for the current activity, numbered per session and sent over the
 * dashboard channel. A capture that cannot be made yet is retried later.
 */
class ScreenCaptureController {

    int captureCount = 0;
    final String session;
    final Scheduler scheduler;
    private final ActivityTracker tracker;
    private final MessageDispatcher channel;
    private final ActionDispatcher dispatcher;
    private final ScheduledExecutorService executor;

    ScreenCaptureController(ActivityTracker tracker, String session, MessageDispatcher channel, ScheduledExecutorService executor) {
        this.tracker = tracker;
        this.session = session;
        this.channel = channel;
        this.dispatcher = tracker.dispatcher;
        this.executor = executor;
        this.scheduler = new Scheduler();
    }

    /** Schedules a capture on the UI thread. */
    void requestCapture() {
        new CaptureRequestTask(this, dispatcher).run();
    }

    static String key(int index) {
        return Integer.toString(index);
    }

    /** Takes the screenshot and the view tree of the UI dispatcher's current activity (on the UI thread). */
    void captureNow() {
        dispatcher.processQueued(activity -> captureNow(activity));
    }

    private void captureNow(Activity activity) {
        if (activity == null) {
            scheduler.retryIn(200L);
            return;
        }
        View root = activity.getWindow().getDecorView();
        if (root.getWidth() == 0 || root.getHeight() == 0) {
            scheduler.retryIn(200L);
            return;
        }
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        JSONArray hierarchy = new JSONArray();
        for (ViewBinder binder : tracker.bindings(activity)) {
            hierarchy.put(binder.toJson());
        }
        executor.execute(new ViewHierarchyCaptureTask(this, shot, hierarchy));
    }

    JSONObject capture(Bitmap shot, String session, int imageIndex, JSONArray viewHierarchy) throws CaptureException {
        try {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            if (!shot.compress(Bitmap.CompressFormat.PNG, 100, png)) {
                return null;
            }
            JSONObject packet = new JSONObject();
            packet.put(key(0), session);
            packet.put(key(1), imageIndex);
            packet.put(key(2), Base64Util.encode(png.toByteArray()));
            packet.put(key(3), viewHierarchy);
            return packet;
        } catch (Exception e) {
            throw new CaptureException(e);
        }
    }

    void send(JSONObject packet) {
        channel.send(packet);
    }

    /** Retries a capture after a delay. */
    final class Scheduler {
        void retryIn(long delayMillis) {
            executor.schedule(new CaptureRequestTask(ScreenCaptureController.this, dispatcher), delayMillis, TimeUnit.MILLISECONDS);
        }
    }
}
