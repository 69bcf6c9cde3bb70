package usbfile;

import java.io.OutputStream;

// PLACEHOLDER: replaced by the FAT entry stream (issue 4).
public class UsbEntryOutputStream extends OutputStream {
    public UsbEntryOutputStream(UsbEntry entry) { }
    public void write(int b) { throw new UnsupportedOperationException(); }
}
