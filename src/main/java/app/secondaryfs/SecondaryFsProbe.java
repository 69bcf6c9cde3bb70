package app.secondaryfs;

import R.EntryLister;
import R.FsRegistry;
import R.PartitionInfo;
import app.disk.Device;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;

/**
 * A device with no partition table whose sector 0 is a boot sector (0x55AA signature): the
 * whole device is one volume.
 */
public class SecondaryFsProbe implements FsRegistry.FsProbe {
    public EntryLister probe(Device dev) throws IOException {
        ByteBuffer sector = ByteBuffer.allocate(512);
        dev.read(0, sector);
        if (sector.get(510) != 0x55 || sector.get(511) != (byte) 0xAA)
            return null;
        List<PartitionInfo> whole = Collections.singletonList(new PartitionInfo(0, (int) dev.getBlockCount(), 0));
        return () -> whole;
    }
}
