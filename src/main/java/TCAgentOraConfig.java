/* The agent's settings, as oraconfig.cfg holds them. */
class TCAgentOraConfig
{
    public String m_tcServer;
    /**
     * 4222 matches the default that read uses when TCPort is blank.
     */
    public int m_tcPort = 4222;
    public String m_MasterSvr;
    public String m_SlaveSvr;
    public int m_ResilienceOn;
    public String m_agentName;
    public String m_agentPass;
    /**
     * Starts as a blank id of all zero bytes, which write stores as an empty AgentEntryID.
     */
    public TCIWENTRYID m_eidAgent = new TCIWENTRYID();
    public int m_agentPort;
    public int m_pollingInterval;
    public int m_useQueuing;
    public String m_queueFolder;
    public String m_agentFolder;
}
