package com.apptimize;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Turns the images of property values to and from JSON (PNG data in base 64), and keeps, per SDK context, the
 * images it has seen by their data, so the same image is decoded once.
 */
class ImageStore {
    // hidden key of the image data
    private static final String dataKey = "";

    private static final Map<SdkContext, ImageStore> stores = new WeakHashMap<SdkContext, ImageStore>();

    /** The JSON of every image the stores keep. */
    static final Supplier<JSONArray> loaderSource = new Supplier<JSONArray>() {
        @Override
        public JSONArray compute() {
            JSONArray all = new JSONArray();
            synchronized (stores) {
                for (ImageStore store : stores.values()) {
                    for (String data : store.images.keySet()) {
                        all.put(new JSONObject().put(dataKey, data));
                    }
                }
            }
            return all;
        }
    };

    private final Map<String, DrawableImage> images = new HashMap<String, DrawableImage>();

    private ImageStore() {
    }

    static ImageStore forContext(SdkContext context) {
        synchronized (stores) {
            ImageStore store = stores.get(context);
            if (store == null) {
                store = new ImageStore();
                stores.put(context, store);
            }
            return store;
        }
    }

    JSONObject toJson(DrawableImage image) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        image.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
        String data = Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
        synchronized (stores) {
            images.put(data, image);
        }
        return new JSONObject().put(dataKey, data);
    }

    DrawableImage fromJson(JSONObject json) {
        String data = json.getString(dataKey);
        synchronized (stores) {
            DrawableImage image = images.get(data);
            if (image == null) {
                byte[] bytes = Base64.decode(data, Base64.NO_WRAP);
                image = new DrawableImage(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
                images.put(data, image);
            }
            return image;
        }
    }
}
