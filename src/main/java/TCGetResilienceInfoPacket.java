/**
 * Request 0x0104, which carries no fields beyond the command id.
 */
class TCGetResilienceInfoPacket extends TCPacket
{
    private static final int m_command = 0x0104;

    public TCGetResilienceInfoPacket() throws TCUnexpectedException, TCBufferTooSmallException
    {
        build(m_command);
    }
}
