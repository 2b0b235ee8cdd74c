/**
 * Builds command 0x0205, whose payload is the store type as a little-endian int32 followed by the
 * GUID bytes.
 */
class TCOpenMultipleEntriesByGUIDPacket extends TCPacket
{
    private static final int m_command = 0x0205;

    public TCOpenMultipleEntriesByGUIDPacket(TCSTORETYPE store, TCGUID guid) throws TCUnexpectedException, TCBufferTooSmallException
    {
        build(m_command, TCUtils.int2bytes(store.toInt()), guid.getBytes());
    }
}
