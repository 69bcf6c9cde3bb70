package R;

/**
 * Holds offset, size and flags as ints; only size has a getter.
 */
public class PartitionInfo {
	int offset, size, flags;

	public PartitionInfo(int offset, int size, int flags) {
		this.offset = offset;
		this.size = size;
		this.flags = flags;
	}

	public int getSize() {
		return this.size;
	}
}
