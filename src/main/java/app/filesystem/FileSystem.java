package app.filesystem;

import usbfile.UsbEntry;

// PLACEHOLDER: replaced by the FAT file system (issue 4).
public interface FileSystem {
    UsbEntry getRoot();
}
