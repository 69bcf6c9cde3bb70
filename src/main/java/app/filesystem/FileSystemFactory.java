package app.filesystem;

import R.PartitionInfo;
import app.disk.Volume;

import de.waldheinz.fs.BlockDevice;
import de.waldheinz.fs.fat.FatFileSystem;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Opens a partition's FAT12/16/32 file system (fat32-lib). A boot sector without the 0x55AA
 * signature or without "FAT" in its file system type field (offset 54, or 82 for FAT32) is
 * not FAT.
 */
public class FileSystemFactory {
    public static FileSystem createFileSystem(PartitionInfo info, Volume volume) throws IOException {
        ByteBuffer boot = ByteBuffer.allocate(512);
        volume.read(0, boot);
        byte[] b = boot.array();
        if (b[510] != 0x55 || b[511] != (byte) 0xAA
                || !(new String(b, 54, 3, StandardCharsets.US_ASCII).equals("FAT")
                    || new String(b, 82, 3, StandardCharsets.US_ASCII).equals("FAT")))
            throw new UnsupportedFileSystemException();
        long size = (info.getSize() & 0xffffffffL) * volume.getBlockSize();
        return new FileSystem(FatFileSystem.read(new VolumeBlockDevice(volume, size), false));
    }

    public static class UnsupportedFileSystemException extends IOException {
    }

    /** The partition as fat32-lib's block device. */
    private static class VolumeBlockDevice implements BlockDevice {
        private final Volume volume;
        private final long size;
        private boolean closed;

        VolumeBlockDevice(Volume volume, long size) {
            this.volume = volume;
            this.size = size;
        }

        public long getSize() {
            return size;
        }

        public void read(long position, ByteBuffer dst) throws IOException {
            volume.read(position, dst);
        }

        public void write(long position, ByteBuffer src) throws IOException {
            volume.write(position, src);
        }

        public void flush() {
            // every write has already reached the device
        }

        public int getSectorSize() {
            return volume.getBlockSize();
        }

        public void close() {
            closed = true;
        }

        public boolean isClosed() {
            return closed;
        }

        public boolean isReadOnly() {
            return false;
        }
    }
}
