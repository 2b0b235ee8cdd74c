import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/*
 * A reply read from the socket: attach(header), then append(payload, decrypt).
 * A reply whose hResult is 0 is parsed by its subclass; any other carries no payload.
 */
abstract class TCReplyPacket
{
    protected byte[] m_header;
    private int m_pos;

    public abstract int getCommandID();

    /* reads the payload fields; called by append when the hResult is S_OK */
    protected void parse() throws TCInvalidPacketException
    {
    }

    public void attach(byte[] header) throws TCNullParameterException, TCInvalidPacketException
    {
        if (header == null)
            throw new TCNullParameterException();
        if (header.length != 14)
            throw new TCInvalidPacketException();
        // Cloned so the caller may reuse its buffer.
        m_header = header.clone();
    }

    public void append(byte[] payload, boolean decrypt) throws TCNullParameterException, TCInvalidPacketException, InvalidKeyException,
            NoSuchPaddingException, InvalidAlgorithmParameterException, NoSuchAlgorithmException, IllegalBlockSizeException, BadPaddingException
    {
        if (m_header == null || payload == null)
            throw new TCNullParameterException();
        // Decrypted only when asked and the header's encrypted flag is set. An empty payload is
        // never decrypted.
        if (decrypt && (getFlags() & TCPacket.FLAG_ENCRYPTED) != 0 && payload.length > 0)
            payload = TCUtils.decrypt(payload);
        // m_header becomes header plus plain payload. Reading starts right after the 14 header
        // bytes.
        m_header = TCUtils.concat(Arrays.copyOf(m_header, 14), payload);
        m_pos = 14;
        // A non-zero hResult means no payload, so parse is skipped and the subclass fields stay
        // null.
        if (gethResult() != TCERRORCODES.S_OK)
            return;
        try
        {
            parse();
        }
        catch (RuntimeException e)
        {
            throw new TCInvalidPacketException();
        }
    }

    public byte[] getHeader()
    {
        return m_header;
    }

    public int getCommand()
    {
        return TCUtils.bytes2int16(m_header, 0);
    }

    public int getLength()
    {
        return TCUtils.bytes2int(m_header, 2);
    }

    public long gethResult()
    {
        // The int32 is sign-extended, so codes with the high bit set come out negative.
        return TCUtils.bytes2int(m_header, 6);
    }

    public int getFlags()
    {
        return TCUtils.bytes2int(m_header, 10);
    }

    protected byte[] readBytes(int count)
    {
        // Throws rather than returning a short array, so a truncated payload or an oversized
        // length prefix fails the parse.
        if (count < 0 || m_pos + count > m_header.length)
            throw new ArrayIndexOutOfBoundsException(count);
        m_pos += count;
        return Arrays.copyOfRange(m_header, m_pos - count, m_pos);
    }

    protected int readInt()
    {
        return TCUtils.bytes2int(readBytes(4), 0);
    }

    protected long readLong()
    {
        return TCUtils.bytes2long(readBytes(8), 0);
    }

    protected String readString()
    {
        // An int32 byte-count prefix, then that many UTF-8 bytes. A negative count throws.
        return new String(readBytes(readInt()), StandardCharsets.UTF_8);
    }

    protected TCGUID readGUID()
    {
        return new TCGUID(readBytes(16));
    }

    protected TCIWENTRYID readEntryID() throws TCInvalidPacketException
    {
        TCIWENTRYID id = new TCIWENTRYID();
        try
        {
            id.attach(readBytes(TCIWENTRYID.SIZE));
        }
        catch (Exception e)
        {
            throw new TCInvalidPacketException();
        }
        return id;
    }

    protected TCData readData() throws TCInvalidPacketException
    {
        TCData data = new TCData();
        try
        {
            data.attach(readBytes(readInt()));
        }
        catch (TCEntryDataException e)
        {
            throw new TCInvalidPacketException();
        }
        return data;
    }

    /* id, parent id, TCData as one store entry */
    protected TCSTOREENTRY readStoreEntry() throws TCInvalidPacketException
    {
        TCSTOREENTRY entry = new TCSTOREENTRY();
        entry.attach(readEntryID(), readEntryID(), readData());
        return entry;
    }
}
