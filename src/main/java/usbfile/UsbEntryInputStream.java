package usbfile;

import java.io.InputStream;

// PLACEHOLDER: replaced by the FAT entry stream (issue 4).
public class UsbEntryInputStream extends InputStream {
    public UsbEntryInputStream(UsbEntry entry) { }
    public int read() { throw new UnsupportedOperationException(); }
}
