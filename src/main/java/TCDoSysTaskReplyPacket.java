/**
 * Reply to command 0x0105; parse reads a length and then that many bytes into a new SYSTASKPARAMS,
 * which getSysTaskParams returns.
 */
class TCDoSysTaskReplyPacket extends TCReplyPacket
{
    private static final int m_command = 0x0105;
    private SYSTASKPARAMS m_params;

    @Override
    public int getCommandID()
    {
        return m_command;
    }

    @Override
    protected void parse() throws TCInvalidPacketException
    {
        m_params = new SYSTASKPARAMS();
        m_params.Param6 = readBytes(readInt());
    }

    public SYSTASKPARAMS getSysTaskParams()
    {
        return m_params;
    }
}
