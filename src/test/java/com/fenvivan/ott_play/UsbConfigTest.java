/*
 * Tests the bridge's settings backup and restore against FAT32 stick images attached through the
 * UsbStick shadow, and against the Downloads directory. stick builds an image with fat32-lib,
 * either bare or behind a one-entry MBR, and read parses the result back the same way, so each
 * test checks the bytes the app actually wrote. The other helpers play the user: they drain the
 * main looper so dialogs appear, pick rows, click buttons and answer permission requests. Each
 * test starts from the state the page leaves after loading and checks both the stored preferences
 * and the WebView reload count.
 */
package com.fenvivan.ott_play;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import de.waldheinz.fs.FsDirectory;
import de.waldheinz.fs.FsDirectoryEntry;
import de.waldheinz.fs.FsFile;
import de.waldheinz.fs.fat.FatFileSystem;
import de.waldheinz.fs.fat.FatType;
import de.waldheinz.fs.fat.SuperFloppyFormatter;
import de.waldheinz.fs.util.RamDisk;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import usb.UsbStick;

/** Settings backup (saveConfigToUSB) and restore (loadConfigFromUSB) on a stand-in USB stick and on internal storage. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {UsbStick.class, UsbStick.PermissionDialog.class})
public class UsbConfigTest {
    // 33 << 20 is 34 603 008 bytes, which is 67 584 blocks of 512.
    static final int FS_SIZE = 33 << 20;     // fat32-lib formats FAT32 from about 32.6 MiB
    // Counted in 512-byte blocks, so the file system begins at byte 1 048 576.
    static final long PARTITION_START = 2048;
    // The one file name used for the backup, both at the stick's root and in Downloads.
    static final String PREF = "ott-play.pref";

    /** A stick image: a FAT32 file system holding the given name/content pairs, behind an MBR whose partition starts at block 2048 (mbr), or alone. */
    static File stick(boolean mbr, String... files) throws IOException {
        RamDisk disk = new RamDisk(FS_SIZE);
        FatFileSystem fat = SuperFloppyFormatter.get(disk).setFatType(FatType.FAT32).format();
        // files holds name/content pairs, so the loop steps by two; an odd count fails at files[i
        // + 1].
        for (int i = 0; i < files.length; i += 2) {
            FsDirectory dir = fat.getRoot();
            // For a name such as "a/b/x", directories a and b are added under the root and x is
            // created in b.
            String[] path = files[i].split("/");
            for (int p = 0; p < path.length - 1; p++)
                dir = dir.addDirectory(path[p]).getDirectory();
            FsFile file = dir.addFile(path[path.length - 1]).getFile();
            byte[] content = files[i + 1].getBytes(StandardCharsets.UTF_8);
            // The length is set before the write, so the file already has room for all of its
            // bytes.
            file.setLength(content.length);
            file.write(0, ByteBuffer.wrap(content));
        }
        fat.close();
        File image = File.createTempFile("stick", ".img");
        image.deleteOnExit();
        // With an MBR the buffer is 1 048 576 + 34 603 008 = 35 651 584 bytes; without one it
        // holds only the file system.
        ByteBuffer bytes = ByteBuffer.allocate((int) (mbr ? PARTITION_START * 512 : 0) + FS_SIZE).order(ByteOrder.LITTLE_ENDIAN);
        if (mbr)
            bytes.put(446 + 4, (byte) 0x0c).putInt(446 + 8, (int) PARTITION_START).putInt(446 + 12, FS_SIZE / 512)
                    .putShort(510, (short) 0xAA55).position((int) PARTITION_START * 512);
        // slice() begins at the current position, so the RamDisk fills exactly FS_SIZE bytes after
        // the MBR, or the whole buffer when there is none.
        disk.read(0, bytes.slice());
        Files.write(image.toPath(), bytes.array());
        return image;
    }

    /** A file of the stick's file system, read straight from the image; null when absent. */
    static String read(File image, boolean mbr, String name) throws IOException {
        byte[] fs = new byte[FS_SIZE];
        try (RandomAccessFile in = new RandomAccessFile(image, "r")) {
            in.seek(mbr ? PARTITION_START * 512 : 0);
            in.readFully(fs);
        }
        ByteBuffer boot = ByteBuffer.wrap(fs).order(ByteOrder.LITTLE_ENDIAN);
        // In the FAT32 boot sector, offset 14 holds the reserved sector count (where the first FAT
        // starts) and offset 36 the sectors per FAT; both are turned into bytes with 512-byte
        // sectors.
        int fat = boot.getShort(14) * 512, fatLength = boot.getInt(36) * 512;
        System.arraycopy(fs, fat, fs, fat + fatLength, fatLength);    // libaums 0.6.0 keeps only the first FAT; fat32-lib wants both alike
        RamDisk disk = new RamDisk(FS_SIZE);
        disk.write(0, ByteBuffer.wrap(fs));
        // The file system is opened read-only, and only the root directory is searched for the
        // name.
        FsDirectoryEntry entry = FatFileSystem.read(disk, true).getRoot().getEntry(name);
        if (entry == null)
            return null;
        FsFile file = entry.getFile();
        // The length is cast to int, which is enough for these small settings files.
        ByteBuffer content = ByteBuffer.allocate((int) file.getLength());
        file.read(0, content);
        return new String(content.array(), StandardCharsets.UTF_8);
    }

    /** The app as the page leaves it after loading: watchdog answered, player type chosen. */
    static MainActivity start() {
        MainActivity activity = Launch.start();
        activity.getJsBridge().getAppVersion();
        activity.getJsBridge().changePlayerType(1);
        return activity;
    }

    // Grants both storage permissions directly, so code that checks them goes on without asking.
    static void grantStorage(MainActivity activity) {
        shadowOf(activity.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** The user allows the storage permission the app asked for. */
    static void allowStorage(MainActivity activity) {
        // Answers the app's latest permission request with two GRANTED results, matching the two
        // permissions granted just before.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        grantStorage(activity);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static AlertDialog dialog() {
        // Idles first so that a dialog posted to the main looper is shown before it is fetched.
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    /** Picks internal storage or a stick (by device name) in the storage selector. */
    static void pickStorage(String label) {
        AlertDialog selector = dialog();
        int row = 0;
        // Rows are matched by their text: the device name for a stick, or the internal_storage
        // string.
        while (!selector.getListView().getAdapter().getItem(row).toString().equals(label))
            row++;
        // The item click selects the row and the positive button confirms it; the selector needs
        // both steps.
        selector.getListView().performItemClick(null, row, row);
        click(selector, BUTTON_POSITIVE);
    }

    static String internal(Context context) {
        return context.getString(R.string.internal_storage);
    }

    static String message(Dialog dialog) {
        // AlertDialog shows its message in the platform's android.R.id.message TextView.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    static Map<String, ?> prefs(MainActivity activity) {
        // Reads the activity's own private preferences, so the tests can compare the whole map
        // with Map.of.
        return activity.getPreferences(Context.MODE_PRIVATE).getAll();
    }

    static Properties props(String xml) throws IOException {
        Properties p = new Properties();
        p.loadFromXML(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        return p;
    }

    static String xml(String... keysAndValues) throws IOException {
        Properties p = new Properties();
        for (int i = 0; i < keysAndValues.length; i += 2)
            p.setProperty(keysAndValues[i], keysAndValues[i + 1]);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        // storeToXML with no comment writes UTF-8 XML, which props reads back with loadFromXML.
        p.storeToXML(out, null);
        return out.toString(StandardCharsets.UTF_8);
    }

    static File downloads() {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // mkdirs makes sure the directory exists before the tests write into it.
        dir.mkdirs();
        return dir;
    }

    @Test
    public void backupToStick() throws Exception {
        MainActivity activity = start();
        activity.getJsBridge().savePrefKey("volume_level", "40");
        File image = stick(true);
        // Attached with USB permission already held, so the save goes straight to the stick with
        // no permission dialog.
        String name = UsbStick.attach(activity, image, true).getDeviceName();

        activity.getJsBridge().saveConfigToUSB();
        pickStorage(name);

        assertEquals("40", props(read(image, true, PREF)).getProperty("volume_level"));
    }

    @Test
    public void backupToInternalStorage() throws Exception {
        MainActivity activity = start();
        activity.getJsBridge().savePrefKey("volume_level", "40");

        activity.getJsBridge().saveConfigToUSB();
        // With no stick attached, the save asks for storage permission, and allowStorage answers
        // it.
        allowStorage(activity);

        String saved = new String(Files.readAllBytes(new File(downloads(), PREF).toPath()), StandardCharsets.UTF_8);
        assertEquals("40", props(saved).getProperty("volume_level"));
    }

    @Test
    public void restoreFromStickOnceUsbPermissionIsGranted() throws Exception {
        MainActivity activity = start();
        activity.getJsBridge().savePrefKey("old", "1");
        // The stick is attached without permission, so picking it must open the USB permission
        // dialog. The value mixes a non-ASCII letter with XML markup characters, so both must
        // survive the escaping.
        String name = UsbStick.attach(activity, stick(true, PREF, xml("ottplaylang", "_ger", "channel_name", "Kanal Ü & <1>")), false).getDeviceName();
        int reloads = shadowOf(activity.getWebView()).getReloadInvocations();

        activity.getJsBridge().loadConfigFromUSB();
        // Turned on only around the pick, where the app registers its receiver for the permission
        // reply, and cleared in finally so no other test sees it.
        System.setProperty("robolectric.validateReceiverExportFlags", "true");    // Android 14's check on the app's own receivers
        try {
            pickStorage(name);
        } finally {
            System.clearProperty("robolectric.validateReceiverExportFlags");
        }
        assertTrue(UsbStick.PermissionDialog.isShowing());
        UsbStick.PermissionDialog.allow(activity);
        AlertDialog confirm = dialog();
        assertEquals(activity.getString(R.string.restore_confirm), message(confirm));
        click(confirm, BUTTON_POSITIVE);

        // The exact map shows that a restore replaces the preferences: the earlier key "old" is
        // gone.
        assertEquals(Map.of("ottplaylang", "_ger", "channel_name", "Kanal Ü & <1>"), prefs(activity));
        // A successful restore reloads the WebView exactly once.
        assertEquals(reloads + 1, shadowOf(activity.getWebView()).getReloadInvocations());
    }

    @Test
    public void restoreFromInternalStorage() throws Exception {
        MainActivity activity = Launch.start();      // before the page has played anything
        activity.getJsBridge().getAppVersion();
        activity.getJsBridge().savePrefKey("old", "1");
        Files.write(new File(downloads(), PREF).toPath(), xml("volume_level", "70").getBytes(StandardCharsets.UTF_8));
        int reloads = shadowOf(activity.getWebView()).getReloadInvocations();

        activity.getJsBridge().loadConfigFromUSB();
        allowStorage(activity);
        click(dialog(), BUTTON_POSITIVE);

        assertEquals(Map.of("volume_level", "70"), prefs(activity));
        assertEquals(reloads + 1, shadowOf(activity.getWebView()).getReloadInvocations());
    }

    @Test
    public void sticksWithAndWithoutPartitionTableAreReadAndOthersRefused() throws Exception {
        MainActivity activity = start();
        activity.getJsBridge().savePrefKey("volume_level", "40");
        // One image has a file system with no partition table; the other is blank, with neither a
        // table nor a file system.
        File whole = stick(false);
        String wholeName = UsbStick.attach(activity, whole, true).getDeviceName();
        File blank = File.createTempFile("blank", ".img");
        blank.deleteOnExit();
        try (RandomAccessFile empty = new RandomAccessFile(blank, "rw")) {
            empty.setLength(FS_SIZE);
        }
        String blankName = UsbStick.attach(activity, blank, true).getDeviceName();

        activity.getJsBridge().saveConfigToUSB();
        pickStorage(wholeName);
        assertEquals("40", props(read(whole, false, PREF)).getProperty("volume_level"));

        activity.getJsBridge().saveConfigToUSB();
        pickStorage(blankName);
        // Formatting with an empty argument and trimming leaves the fixed start of the error text,
        // so the check holds whatever exception detail follows.
        assertTrue(message(dialog()).startsWith(activity.getString(R.string.file_save_exception, "").trim()));
    }

    @Test
    public void missingSettingsFileGivesWarning() throws Exception {
        MainActivity activity = start();
        activity.getJsBridge().savePrefKey("old", "1");
        // Granting storage up front keeps the internal-storage path from stopping at a permission
        // request.
        grantStorage(activity);
        // The stick holds a settings file under another name, so PREF is not found on it.
        String name = UsbStick.attach(activity, stick(true, "other.pref", xml("a", "b")), true).getDeviceName();

        activity.getJsBridge().loadConfigFromUSB();
        pickStorage(name);
        assertEquals(activity.getString(R.string.no_pref_file), message(dialog()));

        activity.getJsBridge().loadConfigFromUSB();
        pickStorage(internal(activity));
        assertEquals(activity.getString(R.string.no_pref_file), message(dialog()));
        // Neither missing file may change the stored preferences.
        assertEquals(Map.of("old", "1"), prefs(activity));
    }

    @Test
    public void existingBackupIsOverwrittenOnlyAfterConfirmation() throws Exception {
        MainActivity activity = start();
        activity.getJsBridge().savePrefKey("volume_level", "40");
        // The old backup is longer than the new one, so an overwrite that kept the old length
        // would leave its tail behind and fail the exact comparisons below.
        String longer = xml("volume_level", "10", "a_much_longer_setting_that_the_new_file_lacks", "x");
        File image = stick(true, PREF, longer);
        String name = UsbStick.attach(activity, image, true).getDeviceName();

        activity.getJsBridge().saveConfigToUSB();
        pickStorage(name);
        AlertDialog confirm = dialog();
        assertEquals(activity.getString(R.string.file_exists_prompt), message(confirm));
        click(confirm, BUTTON_NEGATIVE);
        // Declining must leave the file byte for byte as it was.
        assertEquals(longer, read(image, true, PREF));

        activity.getJsBridge().saveConfigToUSB();
        pickStorage(name);
        click(dialog(), BUTTON_POSITIVE);
        assertEquals(Map.of("volume_level", "40"), props(read(image, true, PREF)));

        grantStorage(activity);
        File internal = new File(downloads(), PREF);
        // The same longer content goes into Downloads, so the internal path is checked for the
        // same full replacement after confirmation.
        Files.write(internal.toPath(), longer.getBytes(StandardCharsets.UTF_8));
        activity.getJsBridge().saveConfigToUSB();
        pickStorage(internal(activity));
        click(dialog(), BUTTON_POSITIVE);
        assertEquals(Map.of("volume_level", "40"), props(new String(Files.readAllBytes(internal.toPath()), StandardCharsets.UTF_8)));
    }
}
