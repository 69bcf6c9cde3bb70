package usbfile;

import java.io.IOException;

// PLACEHOLDER: replaced by the FAT entry (issue 4).
public interface UsbEntry {
    String getName();
    UsbEntry[] getChildren() throws IOException;
    UsbEntry getChild(String name) throws IOException;
    boolean isDirectory();
    String getPath();
}
