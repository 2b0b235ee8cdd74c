/**
 * Reply to command 0x0202; it declares no fields of its own.
 */
class TCSaveEntryReplyPacket extends TCReplyPacket
{
    private static final int m_command = 0x0202;

    @Override
    public int getCommandID()
    {
        return m_command;
    }
}
