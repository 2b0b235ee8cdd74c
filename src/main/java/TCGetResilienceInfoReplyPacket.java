/**
 * Reply to 0x0104; parse fills a RESILIENCEINFO with the master server, the slave server and the
 * flags, read in that order.
 */
class TCGetResilienceInfoReplyPacket extends TCReplyPacket
{
    private static final int m_command = 0x0104;
    private RESILIENCEINFO m_info;

    @Override
    public int getCommandID()
    {
        return m_command;
    }

    @Override
    protected void parse() throws TCInvalidPacketException
    {
        m_info = new RESILIENCEINFO();
        m_info.strMasterSvr = readString();
        m_info.strSlaveSvr = readString();
        m_info.Flags = readInt();
    }

    public RESILIENCEINFO getResilienceInfo()
    {
        return m_info;
    }
}
