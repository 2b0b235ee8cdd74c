/**
 * Builds command 0x0103, whose payload is only the agent's entry ID bytes.
 */
class TCUnregisterAgentPacket extends TCPacket
{
    private static final int m_command = 0x0103;

    public TCUnregisterAgentPacket(TCIWENTRYID eidAgent) throws TCUnexpectedException, TCBufferTooSmallException
    {
        build(m_command, eidAgent.getBytes());
    }
}
