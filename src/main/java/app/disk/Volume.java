package app.disk;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * A partition's window on its Device: positions are bytes from the partition's first block.
 */
public class Volume {
    private final Device device;
    private final long start;

    /** offset: the partition's first block on the device. */
    public Volume(Device device, int offset) {
        this.device = device;
        this.start = (offset & 0xffffffffL) * device.getBlockSize();
    }

    public int getBlockSize() {
        return device.getBlockSize();
    }

    public void read(long position, ByteBuffer dst) throws IOException {
        device.read(start + position, dst);
    }

    public void write(long position, ByteBuffer src) throws IOException {
        device.write(start + position, src);
    }
}
