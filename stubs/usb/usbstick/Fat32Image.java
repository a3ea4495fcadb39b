package usbstick;

import static java.nio.charset.StandardCharsets.US_ASCII;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Stand-in for a USB drive's contents (with FakeUsbStick): writes a sparse disk image: an MBR with one FAT32 (LBA, type 0x0C) partition at sector 2048,
 * formatted with 512-byte sectors, one sector per cluster, 2 FATs, root directory in cluster 2.
 */
public final class Fat32Image {
  static final int START = 2048, RESERVED = 32;

  public static File create(File file, int clusters, String label) throws IOException {
    int fatSectors = (clusters + 2 + 127) / 128, sectors = RESERVED + 2 * fatSectors + clusters;
    try (RandomAccessFile img = new RandomAccessFile(file, "rw")) {
      img.setLength((START + (long) sectors) * 512); // unwritten sectors are holes: read as zeros
      // Only the type, start and size of the first partition entry are filled. Its status byte and
      // CHS fields stay zero, where partitioning tools normally fill in CHS addresses.
      put(img, 0, sector().put(446 + 4, (byte) 0x0C).putInt(446 + 8, START).putInt(446 + 12, sectors));
      ByteBuffer boot = sector().put(0, new byte[] {(byte) 0xEB, 0x58, (byte) 0x90}).put(3, "MSWIN4.1".getBytes(US_ASCII))
          .putShort(11, (short) 512).put(13, (byte) 1).putShort(14, (short) RESERVED).put(16, (byte) 2)
          .put(21, (byte) 0xF8).putShort(24, (short) 32).putShort(26, (short) 64).putInt(28, START)
          .putInt(32, sectors).putInt(36, fatSectors).putInt(44, 2).putShort(48, (short) 1).putShort(50, (short) 6)
          .put(64, (byte) 0x80).put(66, (byte) 0x29).putInt(67, 0x20250101)
          .put(71, String.format("%-11.11sFAT32   ", label).getBytes(US_ASCII));
      ByteBuffer fsInfo = sector().putInt(0, 0x41615252).putInt(484, 0x61417272)
          .putInt(488, clusters - 1).putInt(492, 2).putInt(508, 0xAA550000);
      for (int backup : new int[] {0, 6}) { // boot sector + FSInfo, and their backups at 6 and 7
        put(img, START + backup, boot);
        put(img, START + backup + 1, fsInfo);
      }
      ByteBuffer fat = sector().putInt(0, 0x0FFFFFF8).putInt(4, 0x0FFFFFFF).putInt(8, 0x0FFFFFFF).putShort(510, (short) 0);
      put(img, START + RESERVED, fat); // FAT entries 0, 1 and the root directory's cluster 2
      put(img, START + RESERVED + fatSectors, fat);
      ByteBuffer rootDir = ByteBuffer.allocate(512).put(0, boot.array(), 71, 11).put(11, (byte) 0x08);
      put(img, START + RESERVED + 2 * fatSectors, rootDir); // volume-label entry in cluster 2
    }
    return file;
  }

  private static ByteBuffer sector() {
    return ByteBuffer.allocate(512).order(ByteOrder.LITTLE_ENDIAN).putShort(510, (short) 0xAA55);
  }

  private static void put(RandomAccessFile img, long sector, ByteBuffer data) throws IOException {
    img.seek(sector * 512);
    img.write(data.array());
  }
}
