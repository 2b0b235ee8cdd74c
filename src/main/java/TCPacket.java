import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/*
 * A request: 14-byte header (int16 command, int32 length of what follows, int32 hResult, int32 flags)
 * followed by the payload, all little-endian. m_header holds the whole plain packet.
 */
class TCPacket
{
    public static final int FLAG_ENCRYPTED = 1;

    protected byte[] m_header;

    protected void initializeMain(int command) throws TCUnexpectedException, TCBufferTooSmallException
    {
        if (m_header == null || m_header.length < 14)
            throw new TCUnexpectedException();
        TCUtils.copy(m_header, TCUtils.int162bytes(command), 0, 0, 2);
        // The length field counts only what follows the 14-byte header, e.g. a 40-byte packet gets
        // 26.
        TCUtils.copy(m_header, TCUtils.int2bytes(m_header.length - 14), 0, 2, 4);
    }

    /* header and the payload made of the given fields */
    protected void build(int command, byte[]... fields) throws TCUnexpectedException, TCBufferTooSmallException
    {
        byte[] payload = TCUtils.concat(fields);
        // The array is sized before initializeMain because the length field is derived from
        // m_header.length.
        m_header = new byte[14 + payload.length];
        TCUtils.copy(m_header, payload, 0, 14, payload.length);
        initializeMain(command);
    }

    public byte[] getHeader()
    {
        return m_header;
    }

    /* the same header with the payload encrypted, its length that of the ciphertext */
    public byte[] getEncrypted() throws InvalidKeyException, NoSuchPaddingException, InvalidAlgorithmParameterException,
            NoSuchAlgorithmException, IllegalBlockSizeException, BadPaddingException, TCBufferTooSmallException
    {
        byte[] cipherText = TCUtils.encrypt(Arrays.copyOfRange(m_header, 14, m_header.length));
        byte[] packet = TCUtils.concat(Arrays.copyOf(m_header, 14), cipherText);
        // The length is rewritten because the ciphertext length can differ from the plain
        // payload's.
        TCUtils.copy(packet, TCUtils.int2bytes(cipherText.length), 0, 2, 4);
        // Bit 1 is ORed into the flags at offset 10, so any other flag bits are kept.
        TCUtils.copy(packet, TCUtils.int2bytes(TCUtils.bytes2int(m_header, 10) | FLAG_ENCRYPTED), 0, 10, 4);
        return packet;
    }
}
