/**
 * Request 0x0203, carrying the store type and a 24-byte entry id.
 */
class TCOpenEntryPacket extends TCPacket
{
    private static final int m_command = 0x0203;

    public TCOpenEntryPacket(TCSTORETYPE store, TCIWENTRYID eid) throws TCUnexpectedException, TCBufferTooSmallException
    {
        build(m_command, TCUtils.int2bytes(store.toInt()), eid.getBytes());
    }
}
