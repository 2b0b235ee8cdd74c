/**
 * Request 0x0207, sending the store type and the context handle from a find-first reply.
 */
class TCFindNextCTXPacket extends TCPacket
{
    private static final int m_command = 0x0207;

    public TCFindNextCTXPacket(TCSTORETYPE store, long contextHandle) throws TCUnexpectedException, TCBufferTooSmallException
    {
        build(m_command, TCUtils.int2bytes(store.toInt()), TCUtils.long2bytes(contextHandle));
    }
}
