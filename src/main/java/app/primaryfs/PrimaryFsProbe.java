package app.primaryfs;

import R.EntryLister;
import R.FsRegistry;
import R.PartitionInfo;
import app.disk.Device;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * A device with a master boot record: its primary partitions (first block, block count, type).
 * Sector 0 without the 0x55AA signature, or whose four entries are not all well formed (boot
 * flag 0x00 or 0x80) or hold no partition, is left to the next probe.
 */
public class PrimaryFsProbe implements FsRegistry.FsProbe {
    public EntryLister probe(Device dev) throws IOException {
        ByteBuffer mbr = ByteBuffer.allocate(512).order(ByteOrder.LITTLE_ENDIAN);
        dev.read(0, mbr);
        if (mbr.getShort(510) != (short) 0xAA55)
            return null;
        List<PartitionInfo> partitions = new ArrayList<>();
        for (int entry = 446; entry < 510; entry += 16) {
            int bootFlag = mbr.get(entry) & 0xff;
            int type = mbr.get(entry + 4) & 0xff;
            if (bootFlag != 0 && bootFlag != 0x80)
                return null;
            if (type != 0 && mbr.getInt(entry + 12) != 0)
                partitions.add(new PartitionInfo(mbr.getInt(entry + 8), mbr.getInt(entry + 12), type));
        }
        return partitions.isEmpty() ? null : () -> partitions;
    }
}
