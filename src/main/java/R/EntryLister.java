package R;

import java.util.List;

/**
 * Returned by an FsProbe that recognises a device.
 */
public interface EntryLister {
	public List listEntries();

}
