/**
 * Request 0x0206, which starts a search: store type, parent entry id, entry type and GUID, in that
 * order.
 */
class TCFindFirstByParentCTXPacket extends TCPacket
{
    private static final int m_command = 0x0206;

    public TCFindFirstByParentCTXPacket(TCSTORETYPE store, TCIWENTRYID parentEid, TCENTRYTYPE type, TCGUID guid) throws TCUnexpectedException, TCBufferTooSmallException
    {
        build(m_command, TCUtils.int2bytes(store.toInt()), parentEid.getBytes(), TCUtils.int2bytes(type.toInt()),
                guid.getBytes());
    }
}
