/**
 * Request 0x0105, carrying a system task id, then the payload length and the payload bytes.
 */
class TCDoSysTaskPacket extends TCPacket
{
    private static final int m_command = 0x0105;

    public TCDoSysTaskPacket(int sysTaskId, SYSTASKPARAMS params) throws TCUnexpectedException, TCBufferTooSmallException
    {
        build(m_command, TCUtils.int2bytes(sysTaskId), TCUtils.int2bytes(params.Param6.length), params.Param6);
    }
}
