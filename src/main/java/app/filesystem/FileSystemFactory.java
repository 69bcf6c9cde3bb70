package app.filesystem;

import R.PartitionInfo;
import app.disk.Volume;

import java.io.IOException;

// PLACEHOLDER: replaced by the FAT file system (issue 4).
public class FileSystemFactory {
    public static FileSystem createFileSystem(PartitionInfo info, Volume volume) throws IOException {
        throw new UnsupportedFileSystemException();
    }
    public static class UnsupportedFileSystemException extends IOException { }
}
