/**
 * Reply matched to command 0x0208; it adds no fields.
 */
class TCCloseCTXReplyPacket extends TCReplyPacket
{
    private static final int m_command = 0x0208;

    @Override
    public int getCommandID()
    {
        return m_command;
    }
}
