/*
 * Drives the file chooser that the page opens through the bridge, with the UsbStick shadows
 * registered for the stick and its permission dialog. Static helpers find the dialog's list views
 * by walking its view tree, read their rows and tap them. Each test picks a storage from the first
 * list and a file from the second, then presses a button. It then checks the copy made in the
 * app's files directory and the javascript callback that reached the WebView.
 */
package com.fenvivan.ott_play;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import usb.UsbStick;

/** The file chooser (setDialogCallback + showFileDialog) on a stand-in USB stick and on internal storage. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {UsbStick.class, UsbStick.PermissionDialog.class})
public class FileChooserTest {

    /** The chooser's lists: storages (or ".."), then the matching files. */
    static List<ListView> lists(View view, List<ListView> found) {
        // The walk is depth-first, so lists come in layout order: index 0 holds the storages and
        // index 1 the files.
        if (view instanceof ListView)
            found.add((ListView) view);
        else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                lists(((ViewGroup) view).getChildAt(i), found);
        return found;
    }

    static ListView list(AlertDialog chooser, int which) {
        // Searches from the window's decor view, which holds the whole dialog layout.
        return lists(chooser.getWindow().getDecorView(), new ArrayList<>()).get(which);
    }

    static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        // Rows are compared by each adapter item's toString.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            rows.add(list.getAdapter().getItem(i).toString());
        return rows;
    }

    static void tap(ListView list, int row) {
        // A click with no view, using the row as the id, runs the list's item listener. Idling
        // afterwards lets the chooser refresh its lists.
        list.performItemClick(null, row, row);
        UsbConfigTest.idle();
    }

    /** The page sets its dialog callback and opens the chooser for playlists; the user allows storage access. */
    static AlertDialog openChooser(MainActivity activity) {
        // The callback named here receives the result as javascript:onFile(1,'path') or
        // onFile(0,'').
        activity.getJsBridge().setDialogCallback("onFile");
        // The second argument filters by extension, so only names ending in .m3u are listed, as
        // notes.txt and tv.m3u.txt show.
        activity.getJsBridge().showFileDialog("", "m3u");
        UsbConfigTest.allowStorage(activity);
        return UsbConfigTest.dialog();
    }

    @Test
    public void chooseFileOnStick() throws Exception {
        MainActivity activity = UsbConfigTest.start();
        // The stick's arguments alternate path and content: list.m3u, dir/more.m3u and notes.txt.
        String name = UsbStick.attach(activity, UsbConfigTest.stick(true,
                "list.m3u", "#EXTM3U\nhttp://x/1", "dir/more.m3u", "#EXTM3U", "notes.txt", "x"), false).getDeviceName();
        Files.writeString(new File(activity.getFilesDir(), "a.m3u").toPath(), "#EXTM3U");
        Files.writeString(new File(activity.getFilesDir(), "b.m3u").toPath(), "#EXTM3U");

        AlertDialog chooser = openChooser(activity);
        // The stick is listed first, then internal storage.
        assertEquals(List.of(name, UsbConfigTest.internal(activity)), rows(list(chooser, 0)));
        // Opening the stick asks for USB permission before any file list is shown.
        tap(list(chooser, 0), 0);
        assertTrue(UsbStick.PermissionDialog.isShowing());
        UsbStick.PermissionDialog.allow(activity);
        tap(list(chooser, 1), 1);   // a file of the app's own, chosen before the stick is opened
        tap(list(chooser, 0), 0);
        assertEquals(List.of("more.m3u", "list.m3u"), rows(list(chooser, 1)));     // by path: /dir/more.m3u, /list.m3u
        // Row 1 is list.m3u; this choice replaces the internal file picked earlier.
        tap(list(chooser, 1), 1);
        UsbConfigTest.click(chooser, BUTTON_POSITIVE);

        // The chosen file is copied into the app's files directory under its own name, and the
        // page gets the copy's path.
        File copy = new File(activity.getFilesDir(), "list.m3u");
        assertEquals("#EXTM3U\nhttp://x/1", Files.readString(copy.toPath()));
        assertTrue(Launch.loadedUrls(activity.getWebView()).contains("javascript:onFile(1,'" + copy.getAbsolutePath() + "');"));
    }

    @Test
    public void chooseFileOnInternalStorage() throws Exception {
        MainActivity activity = UsbConfigTest.start();
        File storage = Environment.getExternalStorageDirectory();
        File playlist = new File(storage, "Download/tv.m3u");
        playlist.getParentFile().mkdirs();
        Files.writeString(playlist.toPath(), "#EXTM3U");
        Files.writeString(new File(storage, "tv.m3u.txt").toPath(), "x");

        AlertDialog chooser = openChooser(activity);
        tap(list(chooser, 0), 0);
        // Internal files are listed by full path and found in subfolders. tv.m3u.txt is left out
        // because the extension must end the name.
        assertEquals(List.of(playlist.getPath()), rows(list(chooser, 1)));
        tap(list(chooser, 1), 0);
        UsbConfigTest.click(chooser, BUTTON_POSITIVE);

        File copy = new File(activity.getFilesDir(), "tv.m3u");
        assertEquals("#EXTM3U", Files.readString(copy.toPath()));
        assertTrue(Launch.loadedUrls(activity.getWebView()).contains("javascript:onFile(1,'" + copy.getAbsolutePath() + "');"));
    }

    @Test
    public void cancelAnswersZero() {
        MainActivity activity = UsbConfigTest.start();

        // Cancel answers 0 with an empty path.
        UsbConfigTest.click(openChooser(activity), BUTTON_NEGATIVE);

        assertTrue(Launch.loadedUrls(activity.getWebView()).contains("javascript:onFile(0,'');"));
    }
}
