/*
 * Shows a dialog listing files whose extension appears in a given string, taken either from device
 * storage or from a USB mass-storage device, and passes the chosen entry to an OnChooseListener.
 * The constructor builds a vertical panel with a device list above a file list, and create() fills
 * the file list from the app's files directory. Clicking a device row either rescans external
 * storage or opens the USB device's first partition. It then replaces the device list with a
 * single ".." row that rebuilds both lists. Both adapters highlight the row held in the shared
 * selectedPosition, and the OK button passes that row's item to the listener.
 */
package com.fenvivan.ott_play;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.usb.UsbManager;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import com.github.mjdev.libaums.UsbMassStorageDevice;
import com.github.mjdev.libaums.fs.UsbFile;
import com.github.mjdev.libaums.partition.Partition;

public class FileChooserDialog extends AlertDialog.Builder {

    /**
     * Directory scanned when loadDirectory receives an empty path: the app's private files
     * directory.
     */
    private final String rootPath;

    /**
     * Absolute path compared case-insensitively against scanned local files to preselect a row.
     */
    private String initialPath;
    /**
     * Matched by substring: a file is kept when the text after its last dot occurs anywhere in
     * this string, so a "m3u" file also matches when only "m3u8" is listed.
     */
    private String extensions;

    private List<File> files = new ArrayList<File>();
    private List<UsbFile> usbFiles = new ArrayList<UsbFile>();
    /**
     * Row i of the device list is device i; one extra last row stands for internal storage.
     */
    private UsbMassStorageDevice[] usbDevices;

    private LinearLayout content;
    private ListView listView;
    private ListView uDeviceList;
    private TextView titleView;

    /**
     * Index of the highlighted row in whichever adapter listView currently shows, -1 for none;
     * both adapters read it and every rescan resets it.
     */
    private int selectedPosition = -1;

    private OnChooseListener listener;

    /**
     * флаг активной в данный момент команды запроса доступа к устройству USB.
     */
    public static boolean awaitingPermission = false;

    public interface OnChooseListener {

        public void onCancel();

        /**
         * Receives a File when isUsbFile is false, otherwise a UsbFile from the USB adapter.
         */
        public void onSelected(Object selectedItem, boolean isUsbFile);
    }

    public FileChooserDialog setListener (OnChooseListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public AlertDialog create() {
        // The file list has no adapter until this runs, so the dialog opens on rootPath with any
        // initialPath preselection applied.
        loadDirectory("");
        return super.create();
    }

    public FileChooserDialog(Context context, String extensions, String initialPath) {

        super(context);

        this.extensions = extensions;
        this.initialPath = initialPath;

        this.rootPath = context.getFilesDir().getPath();

        titleView = createDefaultTitle(context);
        content = createContentLayout(context);

        // Added before the file list so the device rows sit above the files.
        uDeviceList = createUsbList(context);
        if (uDeviceList != null)
            content.addView(uDeviceList);

        listView = createFileList(context);
        content.addView(listView);

        setCustomTitle(titleView)
            .setView(content)
            .setPositiveButton(android.R.string.ok, (dialog, which) -> onPositiveClick(dialog, which))
            .setNegativeButton(android.R.string.cancel, (dialog, which) -> onNegativeClick(dialog, which));
    }

    private ListView createUsbList(Context context) {

        // Queried on every call, so rebuilding through showUsbDevices picks up devices attached
        // since the dialog opened.
        usbDevices = UsbMassStorageDevice.getMassStorageDevices(getContext());

        ListView listView = new ListView(context);
        // One slot more than there are devices; with two devices the array holds three names and
        // index 2 is the internal storage label.
        String[] usbDevicesNames = new String[usbDevices.length + 1];
        for (int i = 0; i < usbDevices.length; i++)
            usbDevicesNames[i] = usbDevices[i].getUsbDevice().getDeviceName();
        usbDevicesNames[usbDevices.length] = getContext().getString(R.string.internal_storage);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, usbDevicesNames);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((adapterView, view, position, rowId) ->
                onUsbDeviceClick(context, adapterView, view, position, rowId));

        return listView;
    }

    private ListView createFileList(Context context) {

        ListView listView = new ListView(context);

        listView.setOnItemClickListener((adapterView, view, position, rowId) ->
                onItemClick(adapterView, view, position, rowId));

        return listView;
    }

    private LinearLayout createContentLayout(Context context) {

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        // The panel is at least as tall as the whole screen, in pixels.
        content.setMinimumHeight(getScreenHeight(context));
        return content;
    }

    private TextView createTitleLayout(Context context, int style) {

        TextView title = new TextView(context);
        title.setTextAppearance(context, style);
        // Title height follows the theme's small list item height, so it matches a list row.
        int minHeight = getItemHeight(context);
        title.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                minHeight));
        title.setMinHeight(minHeight);
        title.setGravity(Gravity.CENTER_VERTICAL);
        title.setPadding(15, 0, 0, 0);
        return title;
    }

    private TextView createDefaultTitle(Context context) {

        return createTitleLayout(context, android.R.style.TextAppearance_DeviceDefault_DialogWindowTitle);
    }


    /**
     * Rescans, installs a fresh FileAdapter (replacing any USB adapter on listView) and shows the
     * scanned path in the title.
     */
    private void loadDirectory(String path) {

        if (path.isEmpty())
            path = rootPath;

        files.clear();
        files.addAll(scanFiles(path, null));

        ArrayAdapter<File> adapter = new FileAdapter(getContext(), files);
        listView.setAdapter(adapter);
        updateTitle(path);
    }

    private static Display getDisplay(Context context) {
        return ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    }

    /**
     * Walks the tree depth-first, appending matches into the one list passed down the recursion.
     * Each call sorts and recomputes selectedPosition, but the outermost call finishes last, so
     * its order and index are what the caller gets; if several files match initialPath, the last
     * in sorted order wins.
     */
    private List<File> scanFiles(String path, List<File> files) {
        File f = new File(path);

        if (files == null)
            files = new ArrayList<File>();

        // listFiles gives null for an unreadable path or a non-directory, and then that branch
        // adds nothing.
        File[] fileList = f.listFiles();
        if (fileList != null) {
            for (File file : fileList) {
                if (file.isDirectory())
                    scanFiles(file.getPath(), files);
                else if (!extensions.isEmpty() &&
                        extensions.contains(file.getName().substring(file.getName().lastIndexOf(".") + 1)))
                    files.add(file);
            }
        }
        Collections.sort(files, (file1, file2) ->
                compareByPath(file1, file2));

        selectedPosition = -1;
        if (!initialPath.isEmpty()) {
            for (File file : files) {
                if (file.getAbsolutePath().equalsIgnoreCase(initialPath)) {
                    selectedPosition = files.indexOf(file);
                }
            }
        }
        return files;
    }

    private int getItemHeight(Context context) {

        TypedValue typedValue = new TypedValue();
        DisplayMetrics displayMetrics = new DisplayMetrics();

        context.getTheme().resolveAttribute(android.R.attr.listPreferredItemHeightSmall, typedValue, true);
        getDisplay(context).getMetrics(displayMetrics);

        // Converts the resolved theme dimension to pixels with the default display's metrics.
        return (int) TypedValue.complexToDimension(typedValue.data, displayMetrics);
    }

    private static int getScreenHeight(Context context) {

        return getScreenSize(context).y;
    }

    private static Point getScreenSize(Context context) {

        Point dimensions = new Point();
        getDisplay(context).getSize(dimensions);
        return dimensions;
    }

    /**
     * Same depth-first collection as scanFiles over a USB file system, sorted by absolute path; a
     * directory whose listing throws is logged and treated as empty.
     */
    private List<UsbFile> getUsbFiles(UsbFile rootDir, List<UsbFile> files) {
        if (files == null)
            files = new ArrayList<UsbFile>();

        UsbFile[] usbFileList = null;
        try {
            usbFileList = rootDir.listFiles();
        } catch (IOException exc) {
            Log.e("OTT-PLAY", "getUsbFiles exception", exc);
        }
        if (usbFileList != null) {
            for (UsbFile uFile : usbFileList) {
                if (uFile.isDirectory())
                    getUsbFiles(uFile, files);
                else if (extensions.contains(uFile.getName().
                        substring(uFile.getName().lastIndexOf(".") + 1)))
                    files.add(uFile);
            }
        }
        Collections.sort(files, new Comparator<UsbFile>() {
            public int compare(UsbFile file1, UsbFile file2) {
                return file1.getAbsolutePath().compareTo(file2.getAbsolutePath());
            }
        });
        return files;
    }

    /**
     * Handler for the ".." row: discards both lists, rebuilds them in constructor order and
     * reloads rootPath, which also resets selectedPosition.
     */
    private void showUsbDevices(Context context, AdapterView<?> adapterView, View view, int position, long rowId) {

        content.removeAllViews();

        uDeviceList = createUsbList(context);
        if (uDeviceList != null)
            content.addView(uDeviceList);

        listView = createFileList(context);
        content.addView(listView);
        loadDirectory("");
    }

    private void onUsbDeviceClick(Context context, AdapterView<?> adapterView, View view, int position, long rowId) {

        boolean usbDevicesListed = false;
        // The extra last row means internal storage; with one device, position 1 selects it.
        boolean isInternalStorage = usbDevices.length == position;

        if (isInternalStorage)
            loadDirectory(Environment.getExternalStorageDirectory().getPath());
        else {
            UsbMassStorageDevice uDevice = usbDevices[position];
            UsbManager usbManager = (UsbManager) getContext().getSystemService(Context.USB_SERVICE);

            try {
                // Without permission the request is made and the method returns with the lists
                // unchanged; the user has to click the device again after granting it.
                if (!usbManager.hasPermission(uDevice.getUsbDevice())) {
                    awaitingPermission = true;
                    usbManager.requestPermission(uDevice.getUsbDevice(), null);
                    return;
                }

                uDevice.init();
                usbDevicesListed = true;

                List<Partition> vList = uDevice.getPartitions();
                // Only the first partition is read.
                Partition vol = vList.get(0);
                UsbFile root = vol.getFileSystem().getRootDirectory();

                usbFiles.clear();
                usbFiles.addAll(getUsbFiles(root, null));
                selectedPosition = -1;
                // Swapping the adapter makes onItemClick and onPositiveClick work with UsbFile
                // items from here on.
                listView.setAdapter(new UsbEntryAdapter(getContext(), usbFiles));

                updateTitle(uDevice.getUsbDevice().getDeviceName());
            } catch (Exception exc) {
                Log.e("OTT-PLAY", "createUsbItem : setOnItemClickListener exception.", exc);
                // A failure before init finished leaves the device list untouched; after init, the
                // ".." row is still installed.
                if (!usbDevicesListed)
                    return;
            }
        }
        // Shrinks the device list to a single ".." row leading back to the device choice.
        ArrayAdapter<String>  adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, new String[]{".."});
        uDeviceList.setAdapter(adapter);
        uDeviceList.setOnItemClickListener((adapterView1, view1, position1, rowId1) ->
                showUsbDevices(context, adapterView1, view1, position1, rowId1));
    }

    private void onItemClick(AdapterView<?> adapterView, View view, int position, long rowId) {

        ArrayAdapter adapter = null;

        if (adapterView.getAdapter() instanceof FileAdapter) {
            adapter = (FileAdapter) adapterView.getAdapter();
            File selectedFile = (File) adapter.getItem(position);
            // Clicking the highlighted row again clears the selection; any other row becomes the
            // selection.
            if (position == selectedPosition) {
                selectedPosition = -1;
            } else {
                selectedPosition = position;
            }
        }
        else if (adapterView.getAdapter() instanceof UsbEntryAdapter) {
            adapter = (UsbEntryAdapter) adapterView.getAdapter();
            UsbFile selectedUsbFile = (UsbFile) adapter.getItem(position);
            if (position == selectedPosition) {
                selectedPosition = -1;
            } else {
                selectedPosition = position;
            }
        }
        else
            return;

        // Redraws the rows so getView recolours them from the new selectedPosition.
        adapter.notifyDataSetChanged();
    }

    private static int compareByPath(File file1, File file2)
    {
        return file1.getPath().compareTo(file2.getPath());
    }

    private void onPositiveClick(DialogInterface dialogInterface, int position) {

        awaitingPermission = false;
        if (selectedPosition > -1 && listener != null)
            listener.onSelected(listView.getItemAtPosition(selectedPosition), !(listView.getItemAtPosition(selectedPosition) instanceof File));
    }

    private void onNegativeClick(DialogInterface dialogInterface, int position) {
        awaitingPermission = false;
        if (listener != null)
            listener.onCancel();
    }

    /**
     * Fits the path into 99% of the screen width. When too wide, leading segments are cut one per
     * round until "..." plus the rest fits. E.g. "/storage/emulated/0/list.m3u": indexOf("/", 2)
     * is 8, leaving "/emulated/0/list.m3u". When no separator remains past index 1, two characters
     * are dropped per round.
     */
    private void updateTitle(String path) {

        Point screenSize = getScreenSize(getContext());
        int limit = (int)(0.99d * screenSize.x);

        if (measureTextWidth(path, titleView.getPaint()) > limit) {
            while(true) {
                if (measureTextWidth("..." + path, titleView.getPaint()) > limit) {
                    int separatorIndex = path.indexOf("/", 2);
                    if (separatorIndex > 0)
                        path = path.substring(separatorIndex);
                    else
                        path = path.substring(2);
                    continue;
                }
                path = "..." + path;
                break;
            }
        }
        titleView.setText(path);
    }

    public int measureTextWidth(String text, Paint paint) {

        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        int width = bounds.left + bounds.width();
        // The fixed 80 px margin makes the title trim a little before the bare text would reach
        // the limit.
        return width + 80;
    }

    private class FileAdapter extends ArrayAdapter<File> {

        public FileAdapter(Context context, List<File> objects) {

            super(context, android.R.layout.simple_list_item_1, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            TextView view = (TextView) super.getView(position, convertView, parent);
            File file = getItem(position);

            if (view != null) {
                view.setText(file.getName());

                // The row whose index equals selectedPosition is drawn dark blue; every other row
                // gets a transparent background, which also clears recycled views.
                int itemColor = (selectedPosition == position) ?
                        getContext().getResources().getColor(android.R.color.holo_blue_dark) :
                        getContext().getResources().getColor(android.R.color.transparent);

                view.setBackgroundColor(itemColor);
            }
            return view;
        }
    }

    /**
     * Renders UsbFile entries exactly as FileAdapter renders local files, by name with the same
     * highlight.
     */
    private class UsbEntryAdapter extends ArrayAdapter<UsbFile> {

        public UsbEntryAdapter(Context context, List<UsbFile> objects) {

            super(context, android.R.layout.simple_list_item_1, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            TextView view = (TextView) super.getView(position, convertView, parent);
            UsbFile file = getItem(position);

            if (view != null) {
                view.setText(file.getName());
                int itemColor = (selectedPosition == position) ?
                        getContext().getResources().getColor(android.R.color.holo_blue_dark) :
                        getContext().getResources().getColor(android.R.color.transparent);

                view.setBackgroundColor(itemColor);
            }
            return view;
        }
    }

}
