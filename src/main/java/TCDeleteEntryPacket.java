/**
 * Request 0x0204, carrying the store type and a 24-byte entry id.
 */
class TCDeleteEntryPacket extends TCPacket
{
    private static final int m_command = 0x0204;

    public TCDeleteEntryPacket(TCSTORETYPE store, TCIWENTRYID eid) throws TCUnexpectedException, TCBufferTooSmallException
    {
        build(m_command, TCUtils.int2bytes(store.toInt()), eid.getBytes());
    }
}
