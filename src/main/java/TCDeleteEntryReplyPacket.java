/**
 * Reply matched to command 0x0204; it adds no fields.
 */
class TCDeleteEntryReplyPacket extends TCReplyPacket
{
    private static final int m_command = 0x0204;

    @Override
    public int getCommandID()
    {
        return m_command;
    }
}
