package usbfile;

import app.filesystem.FileSystem;

import de.waldheinz.fs.FsDirectory;
import de.waldheinz.fs.FsDirectoryEntry;
import de.waldheinz.fs.FsFile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** A file or directory on a USB stick's FAT file system; the root has the path "/". */
public class UsbEntry {
    private final FileSystem fileSystem;
    private final FsDirectory rootDirectory;
    private final FsDirectoryEntry entry;
    private final String path;

    public UsbEntry(FileSystem fileSystem, FsDirectory rootDirectory) {
        this(fileSystem, rootDirectory, null, "/");
    }

    private UsbEntry(FileSystem fileSystem, FsDirectory rootDirectory, FsDirectoryEntry entry, String path) {
        this.fileSystem = fileSystem;
        this.rootDirectory = rootDirectory;
        this.entry = entry;
        this.path = path;
    }

    public String getName() {
        return entry == null ? "" : entry.getName();
    }

    public boolean isDirectory() {
        return entry == null || entry.isDirectory();
    }

    public String getPath() {
        return path;
    }

    /** The directory's entries, without "." and "..". */
    public UsbEntry[] getChildren() throws IOException {
        List<UsbEntry> children = new ArrayList<>();
        for (FsDirectoryEntry child : directory()) {
            if (!child.getName().equals(".") && !child.getName().equals(".."))
                children.add(child(child));
        }
        return children.toArray(new UsbEntry[0]);
    }

    /** The named entry of this directory; an empty file of that name is created when there is none. */
    public UsbEntry getChild(String name) throws IOException {
        FsDirectory directory = directory();
        FsDirectoryEntry child = directory.getEntry(name);
        if (child == null)
            child = directory.addFile(name);
        return child(child);
    }

    FsFile getFile() throws IOException {
        return entry.getFile();
    }

    FileSystem getFileSystem() {
        return fileSystem;
    }

    private FsDirectory directory() throws IOException {
        return entry == null ? rootDirectory : entry.getDirectory();
    }

    private UsbEntry child(FsDirectoryEntry child) {
        return new UsbEntry(fileSystem, rootDirectory, child, (entry == null ? "" : path) + "/" + child.getName());
    }

    @Override
    public String toString() {
        return path;
    }
}
