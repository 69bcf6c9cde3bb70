package R;

import android.util.Log;

import app.disk.Device;
import app.disk.Volume;
import app.filesystem.FileSystem;
import app.filesystem.FileSystemFactory;

import java.io.IOException;

public class FsVolume extends Volume {
	private static final String TAG = "a";
	private FileSystem filesystem;

	private FsVolume(Device device, PartitionInfo partInfo) {
		super(device, partInfo.offset);
	}

	/**
	 * An unsupported file system yields null rather than an exception. Other IOExceptions
	 * propagate to the caller.
	 */
	public static FsVolume open(PartitionInfo partInfo, Device diskDevice)
			throws IOException {
		FsVolume volume;
		try {
			volume = new FsVolume(diskDevice, partInfo);
			volume.filesystem = FileSystemFactory.createFileSystem(partInfo, volume);
			return volume;
		} catch (FileSystemFactory.UnsupportedFileSystemException e) {
			Log.w(TAG, "Unsupported fs on partition");
		}
		return null;
	}

	public FileSystem getFilesystem() {
		return this.filesystem;
	}
}
