package app.disk;

// PLACEHOLDER: replaced by the partition window (issue 4).
public class Volume {
    public Volume(Device device, int offset) { }
}
