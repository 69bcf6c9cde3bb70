package usbstorage;

import android.content.Context;
import android.hardware.usb.UsbDevice;

import R.FsVolume;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

// PLACEHOLDER: replaced by the USB mass-storage volume (issue 4).
public class UsbVolume {
    public static UsbVolume[] list(Context context) { return new UsbVolume[0]; }
    public UsbDevice getDevice() { throw new UnsupportedOperationException(); }
    public void mount() throws IOException { throw new UnsupportedOperationException(); }
    public List<FsVolume> getFsVolumes() { return new ArrayList<>(); }
}
