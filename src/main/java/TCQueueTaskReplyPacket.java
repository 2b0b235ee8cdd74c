/**
 * Reply to command 0x0301; it declares no fields of its own.
 */
class TCQueueTaskReplyPacket extends TCReplyPacket
{
    private static final int m_command = 0x0301;

    @Override
    public int getCommandID()
    {
        return m_command;
    }
}
