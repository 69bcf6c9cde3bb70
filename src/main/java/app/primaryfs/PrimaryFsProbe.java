package app.primaryfs;

import R.EntryLister;
import R.FsRegistry;
import app.disk.Device;

// PLACEHOLDER: replaced by the MBR probe (issue 4).
public class PrimaryFsProbe implements FsRegistry.FsProbe {
    public EntryLister probe(Device dev) { return null; }
}
