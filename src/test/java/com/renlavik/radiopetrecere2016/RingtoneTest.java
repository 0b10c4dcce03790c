/*
 * Two checks on sound entries. A station's stream row offers none of the ringtone, notification or
 * alarm items in its long-press menu. SetRingtoneService, started directly with an AudioItem and a
 * RingtoneManager type, answers with a RINGTONE_SET or ERROR broadcast. For an existing file it
 * inserts a MediaStore row, which Robolectric's content resolver records, and reports the URI that
 * becomes the default for that type; for a missing file it reports an error.
 */
package com.renlavik.radiopetrecere2016;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.widget.ListAdapter;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RingtoneTest extends StationTest {

    /** The station turns the sound entries off, and its only track is a live stream. */
    @Test
    public void theContextMenuOffersNoSoundEntriesForTheStream() throws Exception {
        Harness harness = new Harness();
        Activity activity = harness.openStation(station);
        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(0).performLongClick();
        // The long-press menu is an AlertDialog list; its adapter's item texts are collected for
        // the checks below.
        ListAdapter items = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) {
            titles.add(items.getItem(i).toString());
        }
        // Each sound entry is looked for by its localized string, so these asserts follow the
        // strings resource.
        assertFalse(titles.contains(activity.getString(R.string.audio_context_menu_ringtone)));
        assertFalse(titles.contains(activity.getString(R.string.audio_context_menu_notification_sound)));
        assertFalse(titles.contains(activity.getString(R.string.audio_context_menu_alarm_sound)));
    }

    @Test
    public void setRingtoneServiceCopiesAFileAndSetsItOrReportsAnError() throws Exception {
        Harness harness = new Harness();
        // Both kinds of answer land in one list in arrival order, which puts the second request's
        // answer at index 1.
        List<Intent> answers = harness.listen("com.renlavik.radiopetrecere2016.SetRingtoneService.RINGTONE_SET",
                "com.renlavik.radiopetrecere2016.SetRingtoneService.ERROR");

        // A three-byte temp file is enough; the test checks its name and where it is filed, not
        // its content.
        File file = File.createTempFile("tone", ".mp3");
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        harness.app.startService(ringtoneIntent(harness, file.getPath(), RingtoneManager.TYPE_ALARM));
        harness.until(() -> answers.size() == 1);
        assertEquals("com.renlavik.radiopetrecere2016.SetRingtoneService.RINGTONE_SET", answers.get(0).getAction());
        // The URI in the answer equals the system's default alarm URI, so the service set the
        // default to that URI.
        assertEquals(answers.get(0).getStringExtra("com.renlavik.radiopetrecere2016.SetRingtoneService.URI"),
                RingtoneManager.getActualDefaultRingtoneUri(harness.app, RingtoneManager.TYPE_ALARM).toString());
        // The first recorded insert is the new media row. Its display name is the file's name, it
        // is filed under the alarms directory, and it is flagged as an alarm.
        ContentValues row = shadowOf(harness.app.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals(file.getName(), row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals(android.os.Environment.DIRECTORY_ALARMS, row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertTrue(row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));

        harness.app.startService(ringtoneIntent(harness, "/no/such/file.mp3", RingtoneManager.TYPE_RINGTONE));
        harness.until(() -> answers.size() == 2);
        // A path that does not exist yields ERROR as the second answer.
        assertEquals("com.renlavik.radiopetrecere2016.SetRingtoneService.ERROR", answers.get(1).getAction());
    }

    /**
     * Builds an explicit intent to the service carrying the path as a FILE-type AudioItem titled
     * "Tone", together with the RingtoneManager type, such as TYPE_ALARM.
     */
    private static Intent ringtoneIntent(Harness harness, String path, int type) {
        Intent intent = new Intent(harness.app, SetRingtoneService.class);
        intent.putExtra("com.renlavik.radiopetrecere2016.SetRingtoneService.AUDIO_ITEM",
                new AudioItem(path, "Tone", "", AudioItem.Type.FILE));
        intent.putExtra("com.renlavik.radiopetrecere2016.SetRingtoneService.RINGTONE_TYPE", type);
        return intent;
    }
}
