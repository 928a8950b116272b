package com.apptimize;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.apptimize.stubs.ConfigServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.LinkedList;

import static com.apptimize.SdkFixture.await;
import static org.junit.Assert.*;

/** The visual-change jobs, each from Apptimize.setup's object graph on a Robolectric activity. */
@RunWith(RobolectricTestRunner.class)
public class VisualChangesTest {
    private ConfigServer server;

    public static class TextActivity extends Activity {
        TextView text;

        @Override
        protected void onCreate(Bundle saved) {
            super.onCreate(saved);
            text = new TextView(this);
            text.setText("Hello");
            setContentView(text);
        }
    }

    @Before
    public void start() throws Exception {
        server = new ConfigServer();
    }

    @After
    public void stop() {
        server.stop();
    }

    /** The component path of a view: its activity, then each view from the window's top down to it. */
    static JSONArray path(Activity activity, View view) {
        LinkedList<Object> chain = new LinkedList<Object>();
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            chain.addFirst(new JSONObject().put("1", v.getClass().getName()));
        }
        chain.addFirst(new JSONObject().put("1", activity.getClass().getName()));
        return new JSONArray(chain);
    }

    /** A config of version `version` whose experiment 7 serves "look" when `change` is not null. */
    static Command config(int version, JSONObject change) {
        JSONObject values = new JSONObject();
        if (change != null) {
            values.put("look", new JSONObject().put("0", "").put("1", change).put("2", false));
        }
        return Command.fromJson(new JSONObject("{\"0\":" + version + ",\"1\":-1,\"3\":[{\"0\":7,\"1\":\"exp\",\"2\":\"test\","
                + "\"3\":70,\"4\":71,\"5\":\"variant\",\"6\":1,\"7\":1,\"9\":" + values + "}]}"), null);
    }

    /** Registers the text of text views as a property with a Java-side setter, under a name of the test's own. */
    static ViewPropertyRegistry registerText() {
        ViewPropertyRegistry registry = Apptimize.activityTracker.nodeFactory.getResolver();
        registry.register(Binding.create("text", new StringConverter(), TypeWrapper.of(CharSequence.class),
                GetterSetterProperty.find(TextView.class, CharSequence.class, "setText")));
        return registry;
    }

    /** Runs a task on the UI dispatcher, as the SDK's own UI work runs. */
    static void inDispatch(Runnable body) {
        Apptimize.activityTracker.dispatcher.runSynchronized(new BaseTask() {
            @Override
            public void run() {
                body.run();
            }
        });
    }

    static void apply(ApptimizeManager manager, Command config, boolean changed) throws Exception {
        manager.getDataStore().trackEventAsync(config, "", "", false);
        await(() -> manager.getDataStore().getConfigState() != null
                && manager.getDataStore().getConfigState().getExperimentValues().containsKey("look") == changed);
    }

    /** The activity leaves and comes back: on its start the tracker applies the changes and rebinds. */
    static void restart(ActivityController<?> controller) {
        controller.pause().stop().restart().start().resume();
        SdkFixture.idle();
    }

    @Test
    public void configChangesTextAndStyleThenRestoresThem() throws Exception {
        ApptimizeManager manager = SdkFixture.start(server);
        ActivityController<TextActivity> controller = Robolectric.buildActivity(TextActivity.class).setup();
        TextView text = controller.get().text;
        registerText();
        JSONObject properties = new JSONObject().put("text", "Bye").put("", Typeface.BOLD);

        apply(manager, config(1, new JSONObject().put("0", path(controller.get(), text)).put("1", properties)), true);
        restart(controller);
        assertEquals("Bye", text.getText().toString());
        assertEquals(Typeface.BOLD, text.getTypeface().getStyle());

        apply(manager, config(2, null), false);
        restart(controller);
        assertEquals("Hello", text.getText().toString());
        assertEquals(Typeface.NORMAL, text.getTypeface().getStyle());
    }

    @Test
    public void registryKeepsBindingsPerClassAndReadsThemAsJson() throws Exception {
        SdkFixture.start(server);
        TextActivity activity = Robolectric.buildActivity(TextActivity.class).setup().get();
        ViewPropertyRegistry registry = Apptimize.activityTracker.nodeFactory.getResolver();
        Button button = new Button(activity);
        ListView list = new ListView(activity);

        // the binder registered the code's properties: found up the class hierarchy, by view class
        assertTrue(registry.findProperty(button, "").getTarget() instanceof TypefaceStyleConverter);
        assertEquals(AbsListView.class, registry.findProperty(list, "").getTarget().getTargetClass());
        assertNull(registry.findProperty(new View(activity), ""));

        button.setTypeface(Typeface.DEFAULT, Typeface.ITALIC);
        assertEquals(Typeface.ITALIC, registry.collectProperties(button).getJSONObject(0).getInt(""));
        // the list property's getter is looked up by its hidden name: it is skipped, not reported
        assertEquals(0, registry.collectProperties(list).length());
    }

    @Test
    public void convertersTurnValuesToAndFromJson() throws Exception {
        SdkContext sdkContext = new SdkInitializer().compute();
        assertEquals(Integer.valueOf(5), new TypedValueConverter().fromJson(5).getValue());
        assertEquals(Integer.valueOf(7), new TypedValueConverter().toJson(new TypedValue(null, 7)));
        assertEquals("a", new StringConverter().fromJson("a").toString());

        StateListDrawable drawable = new StateListDrawable();
        Bitmap red = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
        drawable.addState(new int[] {android.R.attr.state_pressed}, new BitmapDrawable(null, red));
        drawable.addState(new int[0], new BitmapDrawable(null, Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
        StateListJsonConverter converter = new StateListJsonConverter(sdkContext);
        JSONObject props = new JSONObject().put("k", 1);
        JSONObject json = JsonEntityConverter.wrap(converter).toJson(new StateDrawableBundle(props, drawable, new ArrayList<int[]>()));
        // the wrapped properties are kept beside the states (under the converter's hidden key)
        assertEquals(1, json.getJSONObject("0").getInt("k"));
        JSONArray states = json.getJSONArray("");
        assertEquals(2, states.length());
        // each state's image goes through the ImageStore, which gives the same image back for its JSON
        ImageStore images = ImageStore.forContext(sdkContext);
        assertEquals(3, images.fromJson(states.getJSONObject(0).getJSONObject("")).getBitmap().getWidth());
    }

    @Test
    public void describesTheBoundTree() throws Exception {
        SdkFixture.start(server);
        ActivityController<TextActivity> controller = Robolectric.buildActivity(TextActivity.class).setup();
        ViewBinder binder = Apptimize.activityTracker.bindings().iterator().next();
        JSONArray hierarchy = new JSONArray();
        inDispatch(() -> hierarchy.put(binder.toJson()));
        // all keys are hidden (""), so each view's description keeps its last field: its properties
        assertEquals(0, hierarchy.getJSONObject(0).getJSONArray("").length());
        JSONArray chain = AttributeMap.toJsonArray(((ViewNode) Apptimize.activityTracker.nodeFactory.getController()
                .nodeFor(controller.get().text)).getChain());
        assertEquals(path(controller.get(), controller.get().text).length(), chain.length());
        assertEquals(TextView.class.getName(), chain.getJSONObject(chain.length() - 1).getString("1"));
    }

    public static class PageFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saved) {
            return new TextView(inflater.getContext());
        }
    }

    @Test
    public void fragmentsAndPushedStylesRebindTheirViews() throws Exception {
        SdkFixture.start(server);
        ActivityController<TextActivity> controller = Robolectric.buildActivity(TextActivity.class).setup();
        ActivityTracker tracker = Apptimize.activityTracker;
        PageFragment fragment = new PageFragment();
        controller.get().getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        SdkFixture.idle();
        ViewBinder fragmentBinder = null;
        for (ViewBinder binder : tracker.bindings()) {
            if (binder.rootNode == tracker.nodeFactory.getController().nodeFor(fragment.getView())) {
                fragmentBinder = binder;
            }
        }
        // the pager moved the fragment: its binder is re-keyed to the fragment at its position
        final ViewBinder moved = fragmentBinder;
        tracker.fragments.onPositionChanged(fragment, 2, moved);
        SdkFixture.idle();
        assertEquals(2, moved.getChain().get(0).toJson().getInt("3"));
        assertEquals(PageFragment.class.getName(), moved.getChain().get(0).toJson().getString("1"));

        // styles pushed by the dashboard are applied and every bound tree re-synced at once
        registerText();
        TextView text = controller.get().text;
        JSONObject style = new JSONObject().put("0", path(controller.get(), text)).put("1", new JSONObject().put("text", "Pushed"));
        new StyleApplyTask(tracker, 1, java.util.Collections.singletonList(ComponentScope.record(JsonMaps.toMap(style)))).run();
        SdkFixture.idle();
        assertEquals("Pushed", text.getText().toString());
    }
}
