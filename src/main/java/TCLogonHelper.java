/* Logs on to the TaskCentre server with the agent's own account. */
class TCLogonHelper
{
    public static long m_hResult = TCERRORCODES.S_OK;

    /* up to tries attempts; null when none succeeds, the last hResult kept in m_hResult */
    public static synchronized TCClientConnectorServices connectServer(TCAgentOraConfig config, int tries)
    {
        // With tries of zero or less, no attempt is made and m_hResult keeps its previous value.
        for (int i = 0; i < tries; i++)
        {
            try
            {
                TCClientConnectorServices connector = new TCClientConnectorServices(config, true);
                m_hResult = connector.m_hResult;
                if (m_hResult == TCERRORCODES.S_OK)
                    return connector;
                // A connector that did not reach S_OK is closed before the next attempt.
                connector.close();
            }
            catch (Exception e)
            {
                // A constructor exception stores this fixed code instead of a connector result.
                m_hResult = 134225939L;
            }
        }
        return null;
    }
}
