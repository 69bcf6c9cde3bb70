package app.disk;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A USB mass-storage stick as a block device: SCSI commands in bulk-only transport
 * (command block wrapper, data, status wrapper) over the interface's two bulk endpoints.
 * Reads and writes take byte positions; unaligned ones read the covering blocks first.
 */
public class Device {
    private static final int CBW_SIGNATURE = 0x43425355;
    private static final int CSW_SIGNATURE = 0x53425355;
    private static final int MAX_TRANSFER = 16384;
    private static final int TIMEOUT_MS = 5000;

    private final UsbDeviceConnection connection;
    private final UsbEndpoint inEndpoint;
    private final UsbEndpoint outEndpoint;
    private int tag;
    private int blockSize;
    private long blockCount;

    public Device(UsbDeviceConnection connection, UsbEndpoint inEndpoint, UsbEndpoint outEndpoint) {
        this.connection = connection;
        this.inEndpoint = inEndpoint;
        this.outEndpoint = outEndpoint;
    }

    /** INQUIRY, TEST UNIT READY and READ CAPACITY(10): the device must be a ready direct-access unit. */
    public void init() throws IOException {
        byte[] inquiry = new byte[36];
        command(new byte[]{0x12, 0, 0, 0, 36, 0}, inquiry, true);
        if ((inquiry[0] & 0x1f) != 0)
            throw new IOException("Not a direct-access device: type " + (inquiry[0] & 0x1f));
        command(new byte[6], null, false);
        byte[] capacity = new byte[8];
        command(new byte[]{0x25, 0, 0, 0, 0, 0, 0, 0, 0, 0}, capacity, true);
        ByteBuffer b = ByteBuffer.wrap(capacity);
        blockCount = (b.getInt(0) & 0xffffffffL) + 1;
        blockSize = b.getInt(4);
    }

    public int getBlockSize() {
        return blockSize;
    }

    public long getBlockCount() {
        return blockCount;
    }

    public void read(long position, ByteBuffer dst) throws IOException {
        while (dst.hasRemaining()) {
            int skip = (int) (position % blockSize);
            int blocks = blocksFor(skip, dst.remaining());
            byte[] data = transferBlocks(0x28, position / blockSize, blocks, new byte[blocks * blockSize]);
            int n = Math.min(dst.remaining(), data.length - skip);
            dst.put(data, skip, n);
            position += n;
        }
    }

    public void write(long position, ByteBuffer src) throws IOException {
        while (src.hasRemaining()) {
            int skip = (int) (position % blockSize);
            int blocks = blocksFor(skip, src.remaining());
            int n = Math.min(src.remaining(), blocks * blockSize - skip);
            long lba = position / blockSize;
            byte[] data = new byte[blocks * blockSize];
            if (skip != 0 || n != data.length)
                transferBlocks(0x28, lba, blocks, data);
            src.get(data, skip, n);
            transferBlocks(0x2a, lba, blocks, data);
            position += n;
        }
    }

    private int blocksFor(int skip, int length) {
        return Math.min(MAX_TRANSFER / blockSize, (skip + length + blockSize - 1) / blockSize);
    }

    /** READ(10) (0x28) fills data, WRITE(10) (0x2a) sends it. */
    private byte[] transferBlocks(int opcode, long lba, int blocks, byte[] data) throws IOException {
        ByteBuffer cb = ByteBuffer.allocate(10);
        cb.put(0, (byte) opcode).putInt(2, (int) lba).putShort(7, (short) blocks);
        command(cb.array(), data, opcode == 0x28);
        return data;
    }

    private void command(byte[] cb, byte[] data, boolean dataIn) throws IOException {
        int length = data == null ? 0 : data.length;
        ByteBuffer cbw = ByteBuffer.allocate(31).order(ByteOrder.LITTLE_ENDIAN);
        cbw.putInt(CBW_SIGNATURE).putInt(++tag).putInt(length)
                .put((byte) (dataIn ? 0x80 : 0)).put((byte) 0).put((byte) cb.length).put(cb);
        transfer(outEndpoint, cbw.array(), 0, 31);
        for (int done = 0; done < length; )
            done += transfer(dataIn ? inEndpoint : outEndpoint, data, done, Math.min(MAX_TRANSFER, length - done));
        byte[] csw = new byte[13];
        transfer(inEndpoint, csw, 0, 13);
        ByteBuffer status = ByteBuffer.wrap(csw).order(ByteOrder.LITTLE_ENDIAN);
        if (status.getInt(0) != CSW_SIGNATURE || status.getInt(4) != tag)
            throw new IOException("Bad command status wrapper");
        if (csw[12] != 0)
            throw new IOException("SCSI command 0x" + Integer.toHexString(cb[0] & 0xff) + " failed: status " + csw[12]);
    }

    private int transfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length) throws IOException {
        int n = connection.bulkTransfer(endpoint, buffer, offset, length, TIMEOUT_MS);
        if (n <= 0)
            throw new IOException("USB bulk transfer failed: " + n);
        return n;
    }
}
