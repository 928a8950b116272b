/*
 * Covers what visual changes rest on: ComponentScope matching a change's path against views, and
 * re-applying a change when the app calls a hooked setter. It also checks that the app's own value
 * comes back once a view leaves the matched place, that nothing is applied after the data store
 * shuts down, that adapter children are re-indexed, and that a failed capture is retried.
 * Activities and config helpers come from VisualChangesTest, and SDK-backed tests start against a
 * per-test ConfigServer.
 */
package com.apptimize;

import android.view.ViewGroup;
import android.widget.LinearLayout;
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

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import static com.apptimize.VisualChangesTest.TextActivity;
import static org.junit.Assert.*;

/** The rules the visual-change jobs rest on: matching, re-applying, restoring, re-indexing. */
@RunWith(RobolectricTestRunner.class)
public class ViewTreeRulesTest {
    private ConfigServer server;

    @Before
    public void start() throws Exception {
        server = new ConfigServer();
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * The class name goes under the "1" key, the same key the change paths below use.
     */
    static AttributeMap view(String className) {
        Map<String, Object> values = new HashMap<String, Object>();
        values.put("1", className);
        return new AttributeMap(values);
    }

    @Test
    public void changesMatchTheirPathAndGoWithANewVersion() {
        // The path is three components: class A, an empty component, then class X.
        JSONArray path = new JSONArray().put(new JSONObject().put("1", "A")).put(new JSONObject()).put(new JSONObject().put("1", "X"));
        ChangeRecord change = ComponentScope.record(JsonMaps.toMap(new JSONObject().put("0", path)));
        // config values that are not changes along a path are no visual changes
        assertNull(ComponentScope.record("text"));
        assertNull(ComponentScope.record(JsonMaps.toMap(new JSONObject().put("1", new JSONObject()))));

        ComponentScope target = ComponentScope.create();
        target.apply(Collections.singletonList(change));
        // The first component of the path is class A, so a view of class A yields a scope while
        // class B yields an empty one.
        ComponentScope activity = target.derive(new UiComponent(view("A").toJson()), new ComparatorOptions());
        assertTrue(target.derive(new UiComponent(view("B").toJson()), new ComparatorOptions()).isEmpty());
        // an empty component matches any view at its place; the last one must be of the change's class
        ComponentScope any = activity.resolve(view("Anything"), null);
        assertEquals(1, any.resolve(view("X"), null).getChanges().size());
        assertTrue(any.resolve(view("Y"), null).getChanges().isEmpty());

        ComponentScope kept = any.resolve(view("X"), null);
        // Applying an empty list removes the change from the target, so a new derive from A finds
        // nothing.
        target.apply(Collections.emptyList());
        assertTrue(target.derive(new UiComponent(view("A").toJson()), new ComparatorOptions()).isEmpty());
        // a scope given to a view keeps its changes until the view is given a new one
        assertEquals(1, kept.getChanges().size());
    }

    @Test
    public void appSetterCallReappliesTheChangeAndAMovedViewIsRestored() throws Exception {
        ApptimizeManager manager = SdkFixture.start(server);
        ActivityController<TextActivity> controller = Robolectric.buildActivity(TextActivity.class).setup();
        TextView text = controller.get().text;
        ViewPropertyRegistry registry = VisualChangesTest.registerText();
        JSONObject change = new JSONObject().put("0", VisualChangesTest.path(controller.get(), text))
                .put("1", new JSONObject().put("text", "Bye"));
        VisualChangesTest.apply(manager, VisualChangesTest.config(1, change), true);
        // Restarting runs the activity lifecycle again, which is when the applied change shows on
        // the view.
        VisualChangesTest.restart(controller);
        assertEquals("Bye", text.getText().toString());

        // the setter hook goes through DebugConfig's hooking; when it reports the app's call, the change is re-applied
        Binding<?, ?, ?> binding = registry.findProperty(text, "text");
        Method setter = TextView.class.getMethod("setText", CharSequence.class);
        registry.hookMethod(binding, setter);
        // The app's own call runs first, so App becomes the value that must come back once the
        // view moves.
        text.setText("App");
        new MethodCallback(Apptimize.activityTracker.nodeFactory.getController(), binding, setter).invoke(setter, text, new Object[] {"App"});
        SdkFixture.idle();
        assertEquals("Bye", text.getText().toString());

        // the view leaves the change's place (moved into a new group): the value the app set last comes back
        ViewGroup content = (ViewGroup) text.getParent();
        content.removeView(text);
        LinearLayout wrapper = new LinearLayout(controller.get());
        wrapper.addView(text);
        content.addView(wrapper);
        // The restore only shows after the main looper has run.
        SdkFixture.idle();
        assertEquals("App", text.getText().toString());
    }

    @Test
    public void changesAreNotAppliedOnceTheDataStoreHasShutDown() throws Exception {
        ApptimizeManager manager = SdkFixture.start(server);
        ActivityController<TextActivity> controller = Robolectric.buildActivity(TextActivity.class).setup();
        TextView text = controller.get().text;
        VisualChangesTest.registerText();
        JSONObject change = new JSONObject().put("0", VisualChangesTest.path(controller.get(), text))
                .put("1", new JSONObject().put("text", "Bye"));
        VisualChangesTest.apply(manager, VisualChangesTest.config(1, change), true);
        // The flag is set after the change is applied but before the restart that would show it,
        // so the text is expected to stay Hello.
        manager.getDataStore().shutdown = true;
        VisualChangesTest.restart(controller);
        assertEquals("Hello", text.getText().toString());
    }

    @Test
    public void adapterChildNodeTakesItsNewIndexWhenReattached() throws Exception {
        SdkFixture.start(server);
        TextActivity activity = Robolectric.buildActivity(TextActivity.class).setup().get();
        ViewNodeFactory ground = Apptimize.activityTracker.nodeFactory;
        ViewBinder binder = Apptimize.activityTracker.bindings().iterator().next();
        ListView list = new ListView(activity);
        TextView item = new TextView(activity);
        // A ListView yields a GroupChildCollector, and a child created under it yields an
        // IndexedViewNode.
        SyncController group = ground.createNode(list, binder, 0);
        assertTrue(group instanceof GroupChildCollector);
        SyncController node = ground.createNode(item, group, 1);
        assertTrue(node instanceof IndexedViewNode);
        // Creating again for the same view returns the same node, and its last chain element now
        // carries the new index, 4.
        assertSame(node, ground.createNode(item, group, 4));
        assertEquals(4, node.getChain().get(node.getChain().size() - 1).toJson().getInt(""));
    }

    @Test
    public void captureThatCannotBeMadeIsRetriedAndNotNumbered() throws Exception {
        ApptimizeManager manager = SdkFixture.start(server);
        ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);
        // The controller gets its own single-thread executor, so its queue shows exactly the
        // retries scheduled here.
        ScreenCaptureController session = new ScreenCaptureController(Apptimize.activityTracker, "s", manager.getRefresher(), executor);
        // no screenshot: the capture fails
        new ViewHierarchyCaptureTask(session, null, new JSONArray()).run();
        assertEquals(0, session.captureCount);
        // The failed capture leaves the count at 0 and schedules one retry task; shutdownNow keeps
        // that task from running after the test.
        assertEquals(1, executor.getQueue().size());
        executor.shutdownNow();
    }
}
