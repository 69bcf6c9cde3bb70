package usbstorage;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import R.FsRegistry;
import R.FsVolume;
import R.PartitionInfo;
import app.disk.Device;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * An attached USB mass-storage device (SCSI transparent command set, bulk-only transport) and,
 * once mounted, the FAT volumes on it.
 */
public class UsbVolume {
    private static final int SUBCLASS_SCSI = 6;
    private static final int PROTOCOL_BULK_ONLY = 80;

    private final UsbManager usbManager;
    private final UsbDevice device;
    private final UsbInterface usbInterface;
    private final List<FsVolume> fsVolumes = new ArrayList<>();
    private UsbDeviceConnection connection;

    private UsbVolume(UsbManager usbManager, UsbDevice device, UsbInterface usbInterface) {
        this.usbManager = usbManager;
        this.device = device;
        this.usbInterface = usbInterface;
    }

    /** One entry per mass-storage interface of the attached devices. */
    public static UsbVolume[] list(Context context) {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        List<UsbVolume> volumes = new ArrayList<>();
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                UsbInterface usbInterface = device.getInterface(i);
                if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_MASS_STORAGE
                        && usbInterface.getInterfaceSubclass() == SUBCLASS_SCSI
                        && usbInterface.getInterfaceProtocol() == PROTOCOL_BULK_ONLY)
                    volumes.add(new UsbVolume(usbManager, device, usbInterface));
            }
        }
        return volumes.toArray(new UsbVolume[0]);
    }

    public UsbDevice getDevice() {
        return device;
    }

    /**
     * Opens the device (the app must hold its permission), claims the interface and opens each
     * FAT volume the partition probes find. A mount again starts over on a new connection.
     */
    public void mount() throws IOException {
        if (connection != null)
            connection.close();
        fsVolumes.clear();
        connection = usbManager.openDevice(device);
        if (connection == null || !connection.claimInterface(usbInterface, true))
            throw new IOException("Cannot open " + device.getDeviceName());
        UsbEndpoint in = null, out = null;
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = usbInterface.getEndpoint(i);
            if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK)
                continue;
            if (endpoint.getDirection() == UsbConstants.USB_DIR_IN)
                in = endpoint;
            else
                out = endpoint;
        }
        Device disk = new Device(connection, in, out);
        disk.init();
        for (Object partition : FsRegistry.probe(disk).listEntries()) {
            FsVolume volume = FsVolume.open((PartitionInfo) partition, disk);
            if (volume != null)
                fsVolumes.add(volume);
        }
    }

    public List<FsVolume> getFsVolumes() {
        return fsVolumes;
    }
}
