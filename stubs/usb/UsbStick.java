// Stand-in for a USB mass-storage stick (test class path only): a Robolectric shadow of
// UsbDeviceConnection that answers bulk-only transport with SCSI (INQUIRY, TEST UNIT READY,
// READ CAPACITY(10), READ(10), WRITE(10); 512-byte blocks) from a disk image file, read and
// written in place. attach() plugs a stick into UsbManager; PermissionDialog stands in for
// Android's USB permission dialog: it keeps the app's PendingIntent and allow() answers it
// as Android does. Enable with @Config(shadows = {UsbStick.class, UsbStick.PermissionDialog.class}).
package usb;

import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.util.ReflectionHelpers;

@Implements(UsbDeviceConnection.class)
public class UsbStick {
    private static final int BLOCK = 512;
    private static final Map<String, File> images = new HashMap<>();

    @RealObject
    private UsbDeviceConnection connection;
    private ByteBuffer toHost = ByteBuffer.allocate(0);     // the data phase, then
    private ByteBuffer csw = ByteBuffer.allocate(0);        // the status wrapper, each in transfers of its own
    private long writePosition;
    private int writeLeft;
    private int tag;

    /** Plugs in a stick holding the image; the app holds its USB permission when hasPermission. */
    public static UsbDevice attach(Context context, File image, boolean hasPermission) {
        UsbInterface storage = new UsbInterface(0, 0, "Mass Storage", UsbConstants.USB_CLASS_MASS_STORAGE, 6, 80);
        storage.setEndpoints(new Parcelable[]{
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "", 0x80, 50);
        configuration.setInterfaces(new Parcelable[]{storage});
        String name = "/dev/bus/usb/001/" + (100 + images.size());
        UsbDevice device = new UsbDevice.Builder(name, 0x1234, 0x5678, 0, 0, 0, "Stand-in", "USB stick", "1.0",
                new UsbConfiguration[]{configuration}, "1", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    public String getSerial(String packageName) {
                        return "1";
                    }
                });
        images.put(name, image);
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, hasPermission);
        return device;
    }

    @Implementation
    protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
        return true;
    }

    /** OUT: a command block wrapper or WRITE(10) data; IN: the pending data, then the status wrapper. */
    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        try (RandomAccessFile image = new RandomAccessFile(
                images.get(((UsbDevice) ReflectionHelpers.getField(connection, "mDevice")).getDeviceName()), "rw")) {
            if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                ByteBuffer phase = toHost.hasRemaining() ? toHost : csw;
                int n = Math.min(length, phase.remaining());
                phase.get(buffer, offset, n);
                return n > 0 ? n : -1;
            }
            if (writeLeft > 0) {
                int n = Math.min(length, writeLeft);
                image.seek(writePosition);
                image.write(buffer, offset, n);
                writePosition += n;
                writeLeft -= n;
                if (writeLeft == 0)
                    reply(new byte[0], 0);
                return n;
            }
            ByteBuffer cbw = ByteBuffer.wrap(buffer, offset, length).slice().order(ByteOrder.LITTLE_ENDIAN);
            if (length != 31 || cbw.getInt(0) != 0x43425355)
                return -1;
            tag = cbw.getInt(4);
            ByteBuffer cb = ByteBuffer.wrap(buffer, offset + 15, 16).slice();
            long lba = cb.getInt(2) & 0xffffffffL;
            int blocks = cb.getShort(7) & 0xffff;
            switch (cb.get(0)) {
                case 0x12:  // INQUIRY: direct-access, removable
                    byte[] inquiry = new byte[36];
                    inquiry[1] = (byte) 0x80;
                    inquiry[4] = 31;
                    System.arraycopy("Standin USB stick       1.00".getBytes(), 0, inquiry, 8, 28);
                    reply(inquiry, 0);
                    break;
                case 0x00:  // TEST UNIT READY
                    reply(new byte[0], 0);
                    break;
                case 0x25:  // READ CAPACITY(10): last block, block length
                    reply(ByteBuffer.allocate(8).putInt((int) (image.length() / BLOCK - 1)).putInt(BLOCK).array(), 0);
                    break;
                case 0x28:  // READ(10)
                    byte[] data = new byte[blocks * BLOCK];
                    image.seek(lba * BLOCK);
                    image.readFully(data);
                    reply(data, 0);
                    break;
                case 0x2a:  // WRITE(10): the data follows on the OUT endpoint
                    writePosition = lba * BLOCK;
                    writeLeft = blocks * BLOCK;
                    if (writeLeft == 0)
                        reply(new byte[0], 0);
                    break;
                default:
                    reply(new byte[0], 1);
            }
            return length;
        } catch (IOException e) {
            return -1;
        }
    }

    private void reply(byte[] data, int status) {
        toHost = ByteBuffer.wrap(data);
        csw = ByteBuffer.allocate(13).order(ByteOrder.LITTLE_ENDIAN).putInt(0x53425355).putInt(tag).putInt(0).put((byte) status).flip();
    }

    /** Android's USB permission dialog: keeps the request until the user answers it. */
    @Implements(UsbManager.class)
    public static class PermissionDialog extends ShadowUsbManager {
        private static UsbDevice device;
        private static PendingIntent reply;

        @Implementation
        protected void requestPermission(UsbDevice device, PendingIntent pi) {
            PermissionDialog.device = device;
            reply = pi;
        }

        @Resetter
        public static void reset() {
            ShadowUsbManager.reset();
            device = null;
            reply = null;
        }

        public static boolean isShowing() {
            return device != null;
        }

        /** The user allows: the permission is granted and the app's PendingIntent is sent with the result. */
        public static void allow(Context context) throws PendingIntent.CanceledException {
            shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
            PendingIntent pi = reply;
            UsbDevice granted = device;
            device = null;
            reply = null;
            if (pi != null)     // the app may ask without a PendingIntent
                pi.send(context, 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, granted)
                    .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        }
    }
}
