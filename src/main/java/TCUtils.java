/*
 * Packets are built with int2bytes, int162bytes and string2bytes joined by concat, and they are
 * read back with the bytes2* methods, all little-endian. KEY feeds both crypt here and the PL/SQL
 * bodies in TCQueries, so the Java side and the database side use the same key.
 */
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

class TCUtils
{
    /* The one key of the agent, its server and the PL/SQL package: AES-128, CBC, PKCS5, zero IV. */
    public static final byte[] KEY = "TCOraAgent450Key".getBytes(StandardCharsets.US_ASCII);

    /**
     * Both ranges are checked first, so an overrun throws TCBufferTooSmallException rather than an
     * arraycopy error. Note that dest comes before src. Negative positions are left to arraycopy
     * to reject.
     */
    public static void copy(byte[] dest, byte[] src, int srcPos, int destPos, int length) throws TCBufferTooSmallException
    {
        if (destPos + length > dest.length || srcPos + length > src.length)
            throw new TCBufferTooSmallException();
        System.arraycopy(src, srcPos, dest, destPos, length);
    }

    /**
     * null sorts before any array, bytes compare unsigned so 0xFF comes after 0x01, and a proper
     * prefix sorts first: {1} against {1, 0} gives -1.
     */
    public static int compare(byte[] a, byte[] b)
    {
        if (a == null || b == null)
            return a == b ? 0 : (a == null ? -1 : 1);
        for (int i = 0; i < Math.min(a.length, b.length); i++)
            if (a[i] != b[i])
                return (a[i] & 0xFF) - (b[i] & 0xFF);
        return a.length - b.length;
    }

    public static byte[] int162bytes(int value)
    {
        // Low byte first, with higher bits dropped: 0x0205 gives {0x05, 0x02}.
        return new byte[] { (byte) value, (byte) (value >> 8) };
    }

    public static byte[] int2bytes(int value)
    {
        return new byte[] { (byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24) };
    }

    public static byte[] long2bytes(long value)
    {
        // The low 32 bits come first, then the high 32.
        return concat(int2bytes((int) value), int2bytes((int) (value >> 32)));
    }

    public static int bytes2int16(byte[] b, int off)
    {
        return (b[off] & 0xFF) | (b[off + 1] & 0xFF) << 8;
    }

    public static int bytes2int(byte[] b, int off)
    {
        // The high half, shifted by 16, fills the sign bit, so FF FF FF FF reads as -1.
        return bytes2int16(b, off) | bytes2int16(b, off + 2) << 16;
    }

    public static long bytes2long(byte[] b, int off)
    {
        // The mask stops the low half's sign from spilling into the high 32 bits.
        return (bytes2int(b, off) & 0xFFFFFFFFL) | (long) bytes2int(b, off + 4) << 32;
    }

    /* string field: int32 byte count + UTF-8; null travels as "" */
    public static byte[] string2bytes(String value)
    {
        // The prefix counts bytes, not characters: "ab" gives 02 00 00 00 61 62.
        byte[] text = (value == null ? "" : value).getBytes(StandardCharsets.UTF_8);
        return concat(int2bytes(text.length), text);
    }

    /**
     * No parts give an empty array; a null part raises NullPointerException.
     */
    public static byte[] concat(byte[]... parts)
    {
        int length = 0;
        for (byte[] part : parts)
            length += part.length;
        byte[] result = new byte[length];
        int offset = 0;
        for (byte[] part : parts)
        {
            System.arraycopy(part, 0, result, offset, part.length);
            offset += part.length;
        }
        return result;
    }

    public static byte[] hex2bytes(String hex)
    {
        // Pairs that are not hex also fail, in parseInt, with NumberFormatException; either letter
        // case decodes.
        if (hex.length() % 2 != 0)
            throw new NumberFormatException("odd hex length: " + hex);
        byte[] result = new byte[hex.length() / 2];
        for (int i = 0; i < result.length; i++)
            result[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return result;
    }

    private static byte[] crypt(int mode, byte[] data) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
            InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException
    {
        // A fresh Cipher is made on each call, so no cipher state is shared between calls. With
        // PKCS5 the ciphertext is the next multiple of 16 above the input length: 7 bytes become
        // 16, and 16 become 32.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(new byte[16]));
        return cipher.doFinal(data);
    }

    public static byte[] encrypt(byte[] data) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
            InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException
    {
        return crypt(Cipher.ENCRYPT_MODE, data);
    }

    public static byte[] decrypt(byte[] data) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
            InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException
    {
        // Input whose length is not a multiple of 16 raises IllegalBlockSizeException.
        return crypt(Cipher.DECRYPT_MODE, data);
    }
}
