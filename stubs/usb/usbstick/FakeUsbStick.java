package usbstick;

import static java.nio.ByteOrder.BIG_ENDIAN;
import static java.nio.ByteOrder.LITTLE_ENDIAN;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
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
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

/**
 * Stand-in for the USB drive, a device not rebuilt here: a USB mass-storage stick (bulk-only transport, SCSI, 512-byte blocks) backed by a disk image
 * file. Use with {@code @Config(shadows = FakeUsbStick.class)}: it takes the place of Robolectric's
 * ShadowUsbDeviceConnection (whose bulkTransfer ignores the endpoint and never returns data on
 * IN), inherits its other methods, and answers each Command Block Wrapper synchronously, inside
 * bulkTransfer: no thread, no pipe.
 */
@Implements(UsbDeviceConnection.class)
public class FakeUsbStick extends ShadowUsbDeviceConnection {
  private static final int BLOCK = 512;
  static RandomAccessFile disk; // one stick at a time
  static volatile boolean unplugged;

  private final ArrayDeque<ByteBuffer> toHost = new ArrayDeque<>(); // data phase, then CSW
  private long writePos;
  private int writeLeft, writeTag; // pending data-out phase of a WRITE(10)

  /** Plugs in a stick with this image (permission granted) and returns its UsbDevice. */
  public static UsbDevice plugIn(Context context, File image) throws IOException {
    if (disk != null) disk.close(); // statics outlive a test: Robolectric runs no @Resetter of a @Config shadow
    disk = new RandomAccessFile(image, "rw");
    unplugged = false;
    UsbInterface msc = new UsbInterface(0, 0, "msc", 8, 6, 80); // mass storage, SCSI, bulk-only
    msc.setEndpoints(new Parcelable[] {new UsbEndpoint(0x81, 2, 512, 0), new UsbEndpoint(0x02, 2, 512, 0)});
    UsbConfiguration config = new UsbConfiguration(1, "config", 0x80, 50);
    config.setInterfaces(new Parcelable[] {msc});
    UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1234, 0x5678, 0, 0, 0,
        "Proto", "Fake stick", "1.0", new UsbConfiguration[] {config}, "0001",
        false, false, false, false, false).build(new IUsbSerialReader.Default());
    shadowOf(context.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, true);
    return device;
  }

  @Implementation
  protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
    return bulkTransfer(endpoint, buffer, 0, length, timeout);
  }

  @Implementation
  protected synchronized int bulkTransfer(
      UsbEndpoint endpoint, byte[] buf, int off, int len, int timeout) {
    try {
      if (unplugged) return -1;
      if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
        ByteBuffer next = toHost.peek();
        if (next == null) return -1; // nothing to send: stall
        int n = Math.min(len, next.remaining());
        next.get(buf, off, n);
        if (!next.hasRemaining()) toHost.poll();
        return n;
      }
      if (writeLeft > 0) { // data-out phase of a WRITE(10)
        int n = Math.min(len, writeLeft);
        disk.seek(writePos);
        disk.write(buf, off, n);
        writePos += n;
        writeLeft -= n;
        if (writeLeft == 0) toHost.add(csw(writeTag, 0));
        return n;
      }
      return command(ByteBuffer.wrap(buf, off, len).slice().order(LITTLE_ENDIAN)) ? len : -1;
    } catch (IOException e) {
      return -1;
    }
  }

  private boolean command(ByteBuffer cbw) throws IOException {
    if (cbw.remaining() != 31 || cbw.getInt(0) != 0x43425355) return false; // "USBC"
    int tag = cbw.getInt(4), length = cbw.getInt(8), opcode = cbw.get(15);
    long lba = cbw.order(BIG_ENDIAN).getInt(17) & 0xffffffffL;
    int blocks = cbw.getShort(22) & 0xffff;
    byte[] data;
    switch (opcode) {
      case 0x00: data = new byte[0]; break; // TEST UNIT READY
      // This always answers "no sense", even right after a failed command, where a real SCSI
      // device reports why that command failed.
      case 0x03: data = new byte[18]; data[0] = 0x70; data[7] = 10; break; // REQUEST SENSE: no sense
      case 0x12: // INQUIRY: direct-access block device, removable
        data = Arrays.copyOf(new byte[] {0, (byte) 0x80, 4, 2, 31}, 36);
        System.arraycopy("Proto   Fake stick      1.0 ".getBytes(StandardCharsets.US_ASCII), 0, data, 8, 28);
        break;
      case 0x25: // READ CAPACITY(10): last LBA, block length (big-endian)
        data = ByteBuffer.allocate(8).putInt((int) (disk.length() / BLOCK - 1)).putInt(BLOCK).array();
        break;
      case 0x28: // READ(10)
        data = new byte[blocks * BLOCK];
        disk.seek(lba * BLOCK);
        disk.readFully(data);
        break;
      case 0x2A: // WRITE(10): data follows on bulk OUT, CSW after it
        writePos = lba * BLOCK;
        writeLeft = blocks * BLOCK;
        writeTag = tag;
        if (writeLeft == 0) toHost.add(csw(tag, 0));
        return true;
      default: // unsupported: fail the command
        toHost.add(csw(tag, 1));
        return true;
    }
    // The data is cut or zero-padded to the length the host asked for, yet the CSW residue is
    // always 0, where a real device reports how much it did not send.
    if (length > 0) toHost.add(ByteBuffer.wrap(Arrays.copyOf(data, length)));
    toHost.add(csw(tag, 0));
    return true;
  }

  private static ByteBuffer csw(int tag, int status) { // "USBS", tag, residue 0, status
    return ByteBuffer.allocate(13).order(LITTLE_ENDIAN)
        .putInt(0x53425355).putInt(tag).putInt(0).put((byte) status).flip();
  }
}
