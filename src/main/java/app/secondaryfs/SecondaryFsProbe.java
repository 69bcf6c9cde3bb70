package app.secondaryfs;

import R.EntryLister;
import R.FsRegistry;
import app.disk.Device;

// PLACEHOLDER: replaced by the whole-device probe (issue 4).
public class SecondaryFsProbe implements FsRegistry.FsProbe {
    public EntryLister probe(Device dev) { return null; }
}
