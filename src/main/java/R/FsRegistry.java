package R;

import app.disk.Device;
import app.primaryfs.PrimaryFsProbe;
import app.secondaryfs.SecondaryFsProbe;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Probes are tried in registration order: PrimaryFsProbe, then SecondaryFsProbe, then any
 * registered later.
 */
public abstract class FsRegistry {
	private static List factories = new ArrayList();
	static {
		FsRegistry.register(new PrimaryFsProbe());
		FsRegistry.register(new SecondaryFsProbe());
	}

	/**
	 * The first non-null lister wins. A probe's IOException propagates and ends the search.
	 */
	public static EntryLister probe(Device dev) throws IOException {
		Iterator i = factories.iterator();
		while (i.hasNext()) {
			FsProbe probe = (FsProbe) i.next();
			EntryLister lister = probe.probe(dev);
			if (lister != null)
				return lister;
		}
		throw new UnsupportedFsException();
	}

	public static synchronized void register(FsProbe probe) {
		factories.add(probe);
	}

	public static interface FsProbe {
		public EntryLister probe(Device dev) throws IOException;
	}

	public static class UnsupportedFsException extends IOException {
	}
}
