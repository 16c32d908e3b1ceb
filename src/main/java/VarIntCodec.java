/*
 * Packs shorts and ints into bytes that each carry 7 payload bits, highest group first: a short
 * takes 3 bytes (2 + 7 + 7 bits) and an int takes 5 (4 + 7 × 4 bits). The encode methods return a
 * new array, the write methods fill a given array at offset, and readShort and readInt read
 * exactly 3 or 5 bytes with readFully before decoding.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class VarIntCodec {
  public static int mask7(byte value) {
    return value & 0x7F;
  }

  public static byte low7(int value) {
    return (byte)(value & 0x7F);
  }

  /**
   * The result is 0..65535, so a negative short comes back unsigned: -1 encodes as 3, 127, 127 and
   * decodes to 65535.
   */
  public static int decodeShort(byte[] bytes, int offset) {
    return (bytes[offset] & 0x3) << 14
        | (bytes[offset + 1] & 0x7F) << 7
        | (bytes[offset + 2] & 0x7F);
  }

  /**
   * Example: 300 gives 0, 2, 44, since 2 << 7 | 44 = 300.
   */
  public static byte[] encodeShort(short value) {
    byte[] bytes = new byte[3];
    bytes[0] = (byte)((value & 0xC000) >> 14);
    bytes[1] = (byte)((value & 0x3F80) >> 7);
    bytes[2] = (byte)(value & 0x7F);
    return bytes;
  }

  public static void writeShort(short value, byte[] bytes, int offset) {
    bytes[offset] = (byte)((value & 0xC000) >> 14);
    bytes[offset + 1] = (byte)((value & 0x3F80) >> 7);
    bytes[offset + 2] = (byte)(value & 0x7F);
  }

  public static int decodeInt(byte[] bytes, int offset) {
    return (bytes[offset] & 0xF) << 28
        | (bytes[offset + 1] & 0x7F) << 21
        | (bytes[offset + 2] & 0x7F) << 14
        | (bytes[offset + 3] & 0x7F) << 7
        | (bytes[offset + 4] & 0x7F);
  }

  /**
   * For a negative value the arithmetic shift leaves a negative first byte, but its low 4 bits
   * hold the top nibble and decodeInt keeps only those, so the value round-trips.
   */
  public static byte[] encodeInt(int value) {
    byte[] bytes = new byte[5];
    bytes[0] = (byte)((value & 0xF0000000) >> 28);
    bytes[1] = (byte)((value & 0xFE00000) >> 21);
    bytes[2] = (byte)((value & 0x1FC000) >> 14);
    bytes[3] = (byte)((value & 0x3F80) >> 7);
    bytes[4] = (byte)(value & 0x7F);
    return bytes;
  }

  public static void writeInt(int value, byte[] bytes, int offset) {
    bytes[offset] = (byte)((value & 0xF0000000) >> 28);
    bytes[offset + 1] = (byte)((value & 0xFE00000) >> 21);
    bytes[offset + 2] = (byte)((value & 0x1FC000) >> 14);
    bytes[offset + 3] = (byte)((value & 0x3F80) >> 7);
    bytes[offset + 4] = (byte)(value & 0x7F);
  }

  public static int readInt(InputStream stream) throws IOException {
    byte[] bytes = new byte[5];

    new DataInputStream(stream).readFully(bytes, 0, 5);

    return decodeInt(bytes, 0);
  }

  public static int readShort(InputStream stream) throws IOException {
    byte[] bytes = new byte[3];

    new DataInputStream(stream).readFully(bytes, 0, 3);

    return decodeShort(bytes, 0);
  }
}
