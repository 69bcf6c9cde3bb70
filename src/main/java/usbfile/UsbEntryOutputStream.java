package usbfile;

import de.waldheinz.fs.FsFile;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * Replaces a file of a USB stick: what is written is collected, and flush() or close() writes
 * it as the file's whole content and flushes the file system to the stick.
 */
public class UsbEntryOutputStream extends OutputStream {
    private final UsbEntry entry;
    private final ByteArrayOutputStream content = new ByteArrayOutputStream();

    public UsbEntryOutputStream(UsbEntry entry) {
        this.entry = entry;
    }

    @Override
    public void write(int b) {
        content.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) {
        content.write(b, off, len);
    }

    @Override
    public void flush() throws IOException {
        FsFile file = entry.getFile();
        file.setLength(content.size());
        file.write(0, ByteBuffer.wrap(content.toByteArray()));
        file.flush();
        entry.getFileSystem().flush();
    }

    @Override
    public void close() throws IOException {
        flush();
    }
}
