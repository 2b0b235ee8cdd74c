/**
 * Builds command 0x0202: store type, entry ID, parent ID, encrypt flag and data bytes, in that
 * order, with both ints little-endian.
 */
class TCSaveEntryPacket extends TCPacket
{
    private static final int m_command = 0x0202;

    public TCSaveEntryPacket(TCSTORETYPE store, TCIWENTRYID eid, TCIWENTRYID parentEid, int encryptFlag, TCData data) throws TCUnexpectedException, TCBufferTooSmallException
    {
        build(m_command, TCUtils.int2bytes(store.toInt()), eid.getBytes(), parentEid.getBytes(),
                TCUtils.int2bytes(encryptFlag), data.getBytes());
    }
}
