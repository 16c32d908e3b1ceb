/*
 * Packs integers into bytes that each carry 7 bits, most significant group first; reads mask off
 * each byte's top bit. Shorts use 2 bytes (14 bits), ints 4 (28 bits), and readVarInt 5, the first
 * giving 4 bits. Read failures return 0.
 */
import java.io.DataInputStream;
import java.io.IOException;

// Numbers are transferred as 7-bit groups per byte, most significant group first.
public class PacketCodec {
	private static final byte[] masks = new byte[] { 1, 3, 7, 15, 31, 63 };

	public static short readShort(DataInputStream dis) {
		try {
			return (short) ((dis.readByte() & 0x7F) << 7 | dis.readByte() & 0x7F);
		} catch (IOException e) {
		}
		return 0;
	}

	public static int readInt(DataInputStream dis) {
		try {
			return (dis.readByte() & 0x7F) << 21 | (dis.readByte() & 0x7F) << 14
					| (dis.readByte() & 0x7F) << 7 | dis.readByte() & 0x7F;
		} catch (IOException e) {
		}
		return 0;
	}

	public static byte[] encodeInt(int value) {
		byte[] bytes = new byte[4];
		// Example: 300 = 2*128 + 44 encodes as {0, 0, 2, 44}; bits above 28 are dropped.
		bytes[0] = (byte) ((0xFE00000 & value) >> 21);
		bytes[1] = (byte) ((0x1FC000 & value) >> 14);
		bytes[2] = (byte) ((0x3F80 & value) >> 7);
		bytes[3] = (byte) (0x7F & value);
		return bytes;
	}

	public static int readVarInt(DataInputStream dis) {
		try {
			return (dis.readByte() & 0xF) << 28 | (dis.readByte() & 0x7F) << 21
					| (dis.readByte() & 0x7F) << 14 | (dis.readByte() & 0x7F) << 7
					| dis.readByte() & 0x7F;
		} catch (Exception e) {
		}
		return 0;
	}

	public static byte[] encodeShort(int value) {
		byte bytes[] = new byte[2];
		// Example: 162 encodes as {1, 34}.
		bytes[0] = (byte) ((0x3F80 & value) >> 7);
		bytes[1] = (byte) (0x7F & value);
		return bytes;
	}

	public static byte extractBits(int value, int shift, int count) {
		// count must be 1 to 6 to index masks; for example, extractBits(44, 2, 3) is 0b1011 & 7 =
		// 3.
		return (byte) (value >> shift & masks[count - 1]);
	}
}
