package com.renlavik.radiopetrecere2016;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.ShoutcastServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app as Android would under Robolectric: services that the app starts or binds are
 * created and handed their intents, and the main looper is pumped while background work runs.
 * The stand-in stream server (stubs/) serves the stations' streams.
 */
class Harness {
    static final String STREAM = "http://127.0.0.1:" + ShoutcastServer.PORT + "/stream";
    private static ShoutcastServer server;

    final Application app = RuntimeEnvironment.getApplication();
    final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private final List<Intent> bindIntents = new ArrayList<>();

    static synchronized ShoutcastServer server() throws Exception {
        if (server == null) {
            server = new ShoutcastServer(ShoutcastServer.PORT);
        }
        return server;
    }

    Harness() throws Exception {
        server().setStreams(1);
        // A process holds these; each test starts as a new process would.
        resetStatic(android.support.v4.content.LocalBroadcastManager.class, "mInstance");
        resetStatic(AudioCacheService.class, "cacheMaps");
        for (Object[] station : StationTest.stations()) {
            PlaylistManagers.setCurrent(Class.forName(((Class<?>) station[0]).getName() + "_PlaylistManager"), null);
        }
        // MediaPlayer is the device's: the stream prepares at once and plays for an hour.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new ShadowMediaPlayer.MediaInfo(3600000, 0));
        bind(AudioService.class, new Intent("com.renlavik.radiopetrecere2016.audio.action.START", null, app, AudioService.class));
        bind(AudioCacheService.class, new Intent(app, AudioCacheService.class));
    }

    /** Ends a test as its process would end: what its background work still sends reaches none of its receivers. */
    static void endProcess() throws Exception {
        java.lang.reflect.Field instance = android.support.v4.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        Object manager = instance.get(null);
        if (manager == null) {
            return;
        }
        Map<?, ?> receivers = (Map<?, ?>) field(manager, "mReceivers");
        synchronized (receivers) {
            receivers.clear();
            ((Map<?, ?>) field(manager, "mActions")).clear();
            ((List<?>) field(manager, "mPendingBroadcasts")).clear();
        }
    }

    private static Object field(Object owner, String name) throws Exception {
        java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    private static void resetStatic(Class<?> type, String field) throws Exception {
        java.lang.reflect.Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }

    private void bind(Class<? extends Service> type, Intent intent) {
        Service service = service(type);
        bindIntents.add(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, type), service.onBind(intent));
    }

    @SuppressWarnings("unchecked")
    <S extends Service> S service(Class<S> type) {
        ServiceController<? extends Service> controller = services.get(type);
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            services.put(type, controller);
        }
        return (S) controller.get();
    }

    /** Hands each intent that the app started to its service, as Android would. */
    @SuppressWarnings("unchecked")
    void deliverStartedServices() throws Exception {
        ShadowApplication shadow = shadowOf(app);
        for (Intent intent; (intent = shadow.getNextStartedService()) != null; ) {
            if (bindIntents.stream().anyMatch(intent::filterEquals)) {
                continue;  // Robolectric lists the bound intents among the started ones
            }
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            service(type).onStartCommand(intent, 0, 1);
        }
    }

    /** Collects the app's local broadcasts of the given actions. */
    List<Intent> listen(String... actions) {
        List<Intent> heard = new ArrayList<>();
        android.content.IntentFilter filter = new android.content.IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        android.support.v4.content.LocalBroadcastManager.getInstance(app).registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(android.content.Context context, Intent intent) {
                heard.add(intent);
            }
        }, filter);
        return heard;
    }

    /** Runs the app until the condition holds, for at most ten seconds. */
    void until(BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            deliverStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /** Opens the station from the launcher and runs it until its playlist is listed. */
    <A extends Activity> A openStation(Class<A> station) throws Exception {
        A activity = openFromLauncher(station).get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return activity;
    }

    /** Long-presses the row and picks the context menu entry with the given title. */
    void pickFromContextMenu(Activity activity, int row, int titleId) throws Exception {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        list.getChildAt(row).performLongClick();
        android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        String title = activity.getString(titleId);
        android.widget.ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (title.equals(items.getItem(i).toString())) {
                shadowOf(menu).clickOnItem(i);
                return;
            }
        }
        throw new AssertionError("no \"" + title + "\" in the context menu");
    }

    /** Opens the launcher and taps the station with the given title. */
    <A extends Activity> ActivityController<A> openFromLauncher(Class<A> station) throws Exception {
        Activity launcher = Robolectric.buildActivity(StationListActivity.class).setup().get();
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        String[] classes = app.getResources().getStringArray(R.array.station_classes);
        int row = java.util.Arrays.asList(classes).indexOf(station.getName());
        list.performItemClick(list.getChildAt(row), row, row);
        Intent opened = shadowOf(launcher).getNextStartedActivity();
        ActivityController<A> controller = Robolectric.buildActivity(station, opened).setup();
        // The row that opens the station bears its name.
        org.junit.Assert.assertEquals(list.getAdapter().getItem(row), controller.get().getTitle().toString());
        return controller;
    }
}
