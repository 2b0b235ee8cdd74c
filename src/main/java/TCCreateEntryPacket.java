/**
 * Request 0x0201, sending the store type, the entry type and the GUID bytes as its fields.
 */
class TCCreateEntryPacket extends TCPacket
{
    private static final int m_command = 0x0201;

    public TCCreateEntryPacket(TCSTORETYPE store, TCENTRYTYPE type, TCGUID guid) throws TCUnexpectedException, TCBufferTooSmallException
    {
        build(m_command, TCUtils.int2bytes(store.toInt()), TCUtils.int2bytes(type.toInt()), guid.getBytes());
    }
}
