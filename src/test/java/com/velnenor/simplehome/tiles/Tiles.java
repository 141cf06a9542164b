package com.velnenor.simplehome.tiles;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.LauncherApps;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.velnenor.simplehome.Device;
import com.velnenor.simplehome.R;
import com.velnenor.simplehome.home.ui.NormalAppListActivity;
import com.velnenor.simplehome.home.ui.SimpleHomeActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** Shared steps of the tile tests: the home screen as the HOME intent starts it, its tiles. */
final class Tiles {

    /** Slots of legacy tiles (res/xml/home_item_list). */
    static final int PHONE = 0;
    static final int CAMERA = 5;
    static final int MY_SELECT = 8;
    static final int TOOLS = 9;
    static final int ALL_APPS = 10;

    private Tiles() {
    }

    /** Sends the HOME intent to the alias it resolves to; the setup counts as done. */
    static SimpleHomeActivity startHome() {
        return Device.startHome().get();
    }

    /** The tile at the index of a grid (home_root_12 on the legacy layout). */
    static View tile(Activity home, int grid, int index) {
        return ((ViewGroup) home.findViewById(grid)).getChildAt(index);
    }

    /** The legacy tile at the index. */
    static View tile(Activity home, int index) {
        return tile(home, R.id.home_root_12, index);
    }

    /** A text view of a tile or row. */
    static TextView text(View parent, int id) {
        return parent.findViewById(id);
    }

    /** Starts the activity the given one started last, checking its class. */
    static <T extends Activity> ActivityController<T> next(Activity from, Class<T> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup();
    }

    /** Opens the folder of a legacy tile. */
    static NormalAppListActivity openFolder(Activity home, int index) {
        tile(home, index).performClick();
        return next(home, NormalAppListActivity.class).get();
    }

    /** The rows a list shows, drawn by its adapter. */
    static List<View> rows(ListActivity list) {
        List<View> rows = new ArrayList<>();
        ListAdapter adapter = list.getListAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            rows.add(adapter.getView(i, null, list.getListView()));
        }
        return rows;
    }

    /** The labels of a folder's rows. */
    static List<String> labels(ListActivity list) {
        List<String> labels = new ArrayList<>();
        for (View row : rows(list)) {
            labels.add(text(row, R.id.apptextview).getText().toString());
        }
        return labels;
    }

    /**
     * The launcher label of apps, as the host gives it (Robolectric's legacy graphics give the
     * package name).
     */
    static List<String> labelsOf(ComponentName... apps) {
        List<String> labels = new ArrayList<>();
        for (ComponentName app : apps) {
            for (LauncherActivityInfo info : Device.context().getSystemService(LauncherApps.class)
                    .getActivityList(app.getPackageName(), Process.myUserHandle())) {
                if (info.getComponentName().equals(app)) {
                    labels.add(info.getLabel().toString());
                }
            }
        }
        return labels;
    }

    /** Runs what is posted to the main thread. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
