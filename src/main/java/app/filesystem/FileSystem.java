package app.filesystem;

import de.waldheinz.fs.fat.FatFileSystem;

import usbfile.UsbEntry;

import java.io.IOException;

/** A FAT file system on a USB volume. */
public class FileSystem {
    private final FatFileSystem fat;

    FileSystem(FatFileSystem fat) {
        this.fat = fat;
    }

    public UsbEntry getRoot() {
        return new UsbEntry(this, fat.getRoot());
    }

    /** Writes the directories and allocation tables changed since the last flush to the device. */
    public void flush() throws IOException {
        fat.flush();
    }
}
