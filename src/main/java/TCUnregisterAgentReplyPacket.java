/**
 * Reply to command 0x0103; it declares no fields of its own.
 */
class TCUnregisterAgentReplyPacket extends TCReplyPacket
{
    private static final int m_command = 0x0103;

    @Override
    public int getCommandID()
    {
        return m_command;
    }
}
