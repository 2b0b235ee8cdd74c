/**
 * Holds one store entry's ID, parent ID and data. attach sets all three together, and the getters
 * return them as given, null until attach is called.
 */
class TCSTOREENTRY
{
    private TCIWENTRYID m_entryID;
    private TCIWENTRYID m_parentEntryID;
    private TCData m_data;

    public void attach(TCIWENTRYID entryID, TCIWENTRYID parentEntryID, TCData data)
    {
        m_entryID = entryID;
        m_parentEntryID = parentEntryID;
        m_data = data;
    }

    public TCIWENTRYID getEntryID()
    {
        return m_entryID;
    }

    public TCIWENTRYID getParentEntryID()
    {
        return m_parentEntryID;
    }

    public TCData getData() throws TCNullParameterException
    {
        return m_data;
    }
}
