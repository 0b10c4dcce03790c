package com.renlavik.radiopetrecere2016;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.util.Collection;

import static org.junit.Assert.assertEquals;

@RunWith(ParameterizedRobolectricTestRunner.class)
public class OpenStationTest {
    private final Class<? extends Activity> station;

    public OpenStationTest(Class<? extends Activity> station) {
        this.station = station;
    }

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> stations() {
        return Stations.all();
    }

    @Test
    public void opensFromLauncherAndListsItsExpandedPlaylist() throws Exception {
        Harness harness = new Harness();
        Activity activity = harness.openFromLauncher(station).get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        harness.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        TextView title = (TextView) list.getChildAt(0).findViewById(R.id.title);
        assertEquals(activity.getTitle().toString(), title.getText().toString());
        assertEquals(Harness.STREAM, ((PlaylistAdapter) list.getAdapter()).getItem(0).uri);
    }
}
