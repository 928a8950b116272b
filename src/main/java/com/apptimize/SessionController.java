package com.apptimize;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Captures the current screen for the dashboard: a screenshot and a description of the view tree,
 * numbered per session and sent over the dashboard channel. A capture that cannot be made yet is
 * retried later.
 */
class SessionController {
    private static final String[] KEYS = {"", "", "", ""};

    int captureCount = 0;
    final String session;
    final Scheduler scheduler;
    private final Context context;
    private final MessageDispatcher channel;
    private final ActionDispatcher dispatcher;
    private final ScheduledExecutorService executor;

    SessionController(Context context, String session, MessageDispatcher channel, ActionDispatcher dispatcher, ScheduledExecutorService executor) {
        this.context = context;
        this.session = session;
        this.channel = channel;
        this.dispatcher = dispatcher;
        this.executor = executor;
        this.scheduler = new Scheduler();
    }

    /** Schedules a capture on the UI thread. */
    void requestCapture() {
        new SchedulerTask(this, dispatcher).run();
    }

    /** Takes the screenshot and the view tree of the current activity (on the UI thread). */
    void captureNow() {
        Activity activity = Guard.findActivity(context);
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
        hierarchy.put(describe(root));
        executor.execute(new ViewHierarchyCaptureTask(this, shot, hierarchy));
    }

    // [class, left, top, width, height, children]
    private static JSONArray describe(View view) {
        JSONArray json = new JSONArray();
        json.put(view.getClass().getName());
        json.put(view.getLeft());
        json.put(view.getTop());
        json.put(view.getWidth());
        json.put(view.getHeight());
        JSONArray children = new JSONArray();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                children.put(describe(group.getChildAt(i)));
            }
        }
        json.put(children);
        return json;
    }

    JSONObject capture(Bitmap shot, String session, int imageIndex, JSONArray viewHierarchy) throws ParseException {
        try {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            if (!shot.compress(Bitmap.CompressFormat.PNG, 100, png)) {
                return null;
            }
            JSONObject packet = new JSONObject();
            packet.put(KEYS[0], session);
            packet.put(KEYS[1], imageIndex);
            packet.put(KEYS[2], Base64Util.encode(png.toByteArray()));
            packet.put(KEYS[3], viewHierarchy);
            return packet;
        } catch (RuntimeException e) {
            throw new ParseException(e);
        }
    }

    void send(JSONObject packet) {
        channel.send(packet);
    }

    /** Retries a capture after a delay. */
    final class Scheduler {
        void retryIn(long delayMillis) {
            executor.schedule(new SchedulerTask(SessionController.this, dispatcher), delayMillis, TimeUnit.MILLISECONDS);
        }
    }
}
