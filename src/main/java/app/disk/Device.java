package app.disk;

// PLACEHOLDER: replaced by the USB block device (issue 4).
public abstract class Device {
}
