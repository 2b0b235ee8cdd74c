/* Runs when the agent stops: logs the stop and stops the worker threads that were set. */
class TCShutdownHookThread extends Thread
{
    /**
     * All three stay null until init; setQueueThread may later replace the queue thread.
     */
    private TCECPThread m_eventConfigThread;
    private TCQueueThread m_queueThread;
    private TCEventLogServices m_eventLogServices;

    public void init(TCECPThread eventConfigThread, TCQueueThread queueThread, TCAgentOraConfig agentConfig, TCEventLogServices eventLogServices)
    {
        m_eventConfigThread = eventConfigThread;
        m_queueThread = queueThread;
        m_eventLogServices = eventLogServices;
    }

    /**
     * Lets the queue thread be set after init; run stops whichever thread was set last.
     */
    public void setQueueThread(TCQueueThread queueThread)
    {
        m_queueThread = queueThread;
    }

    /**
     * Only workers that were set get shutdown, the configuration thread first. The stop is logged
     * after both calls return, so init must already have set the event log.
     */
    public void run()
    {
        if (m_eventConfigThread != null)
            m_eventConfigThread.shutdown();
        if (m_queueThread != null)
            m_queueThread.shutdown();
        m_eventLogServices.createLogEntry(TCOraAgent.getAgentName(), TCEVENTLOGTYPE.LT_INFORMATION, "TaskCentre Oracle Agent has stopped.", TCERRORCODES.S_OK, true);
    }
}
