package usbfile;

import de.waldheinz.fs.FsFile;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/** Reads a file of a USB stick from its start. */
public class UsbEntryInputStream extends InputStream {
    private final FsFile file;
    private long position;

    public UsbEntryInputStream(UsbEntry entry) throws IOException {
        this.file = entry.getFile();
    }

    @Override
    public int read() throws IOException {
        byte[] one = new byte[1];
        return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        long left = file.getLength() - position;
        if (left <= 0)
            return len == 0 ? 0 : -1;
        int n = (int) Math.min(len, left);
        file.read(position, ByteBuffer.wrap(b, off, n));
        position += n;
        return n;
    }
}
