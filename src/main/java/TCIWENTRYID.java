/* Entry id: int32 entry type, 16-byte GUID, int32 seq (24 bytes). */
class TCIWENTRYID extends ETASKHANDLE
{
    /**
     * 4 type bytes, 16 GUID bytes and 4 seq bytes.
     */
    public static final int SIZE = 24;
    /**
     * Starts as 24 zero bytes, so a blank id reports no entry type.
     */
    private byte[] m_bytes = new byte[SIZE];

    TCIWENTRYID()
    {
    }

    TCIWENTRYID(TCENTRYTYPE type, TCGUID guid, int seq)
    {
        m_bytes = TCUtils.concat(TCUtils.int2bytes(type.toInt()), guid.getBytes(), TCUtils.int2bytes(seq));
    }

    public void attach(byte[] bytes) throws TCNullParameterException, TCEntryDataException
    {
        if (bytes == null)
            throw new TCNullParameterException();
        if (bytes.length != SIZE)
            throw new TCEntryDataException();
        // Copied, so later changes to the caller's array do not reach this id.
        m_bytes = bytes.clone();
    }

    public byte[] getBytes()
    {
        return m_bytes.clone();
    }

    /* a blank (never attached) id has no type */
    public TCENTRYTYPE getEntryType() throws TCNullParameterException, TCEntryDataException
    {
        int type = TCUtils.bytes2int(m_bytes, 0);
        // Zero is the blank value, as in a default-constructed id, so the method throws instead of
        // returning a type.
        if (type == 0)
            throw new TCEntryDataException();
        return new TCENTRYTYPE(type);
    }

    public TCGUID getGUID()
    {
        // Bytes 4 up to 20 hold the GUID; seq follows at offset 20.
        return new TCGUID(java.util.Arrays.copyOfRange(m_bytes, 4, 20));
    }

    public int getSeq()
    {
        return TCUtils.bytes2int(m_bytes, 20);
    }
}
