/*
 * Parses the reply to command 0x0205: a count read by readInt, then that many store entries, kept
 * in arrival order for lookup by index.
 */
import java.util.Vector;

class TCOpenMultipleEntriesByGUIDReplyPacket extends TCReplyPacket
{
    private static final int m_command = 0x0205;
    private final Vector<TCSTOREENTRY> m_items = new Vector<TCSTOREENTRY>();

    @Override
    public int getCommandID()
    {
        return m_command;
    }

    @Override
    protected void parse() throws TCInvalidPacketException
    {
        // A count of zero or less reads no entries and leaves the list empty.
        for (int count = readInt(); count > 0; count--)
            m_items.add(readStoreEntry());
    }

    public int getCount()
    {
        return m_items.size();
    }

    public TCSTOREENTRY getItem(int index)
    {
        return m_items.get(index);
    }
}
