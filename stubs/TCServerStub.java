/* Stands in for the TaskCentre server: accounts, config store and task queue, speaking the agent's protocol. */
import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Keeps accounts, store entries, search contexts and queued-task lines in memory. The store starts
 * with an Administrator account, the agent's root entry and any entries from the seed file given
 * to the constructor. start binds the port and runs an accept thread that starts one thread per
 * client. Each client thread reads a 14-byte header and its payload, and passes the request to
 * answer, which is synchronized so that all clients change the shared state one request at a time;
 * a request that fails gets E_FAIL. The reply is written back encrypted when the request set the
 * encrypted flag and the reply is longer than 14 bytes.
 */
public class TCServerStub
{
    public static final TCENTRYTYPE ET_ACCOUNT = new TCENTRYTYPE(0x0030);
    public static final int SERVER_BUILD = 4121;
    private static final String USAGE = "usage: java TCServerStub [-port N (default 4222, 0: any free port)] [-password ADMINPASS (default empty)]\n"
            + "       [-seed FILE (store entries, format in stubs/seed.txt)] [-oem NAME (default TaskCentre)] [-resilience MASTER,SLAVE,FLAGS]";

    private final int m_port;
    private final String m_oem;
    private final String[] m_resilience;
    private final int m_flags;
    private final Map<String, String> m_passwords = new HashMap<String, String>();
    private final Map<String, TCIWENTRYID> m_users = new HashMap<String, TCIWENTRYID>();
    private final List<TCSTOREENTRY> m_store = new ArrayList<TCSTOREENTRY>();
    private final Map<Long, Iterator<TCSTOREENTRY>> m_contexts = new HashMap<Long, Iterator<TCSTOREENTRY>>();
    private long m_lastContext;
    private final List<String> m_queued = new ArrayList<String>();
    private final List<Socket> m_clients = new ArrayList<Socket>();
    private final List<Thread> m_threads = new ArrayList<Thread>();
    private ServerSocket m_server;
    private Thread m_acceptThread;

    /* a request as the agent sends it; its fields are read with the reply packet's helpers */
    static class Request extends TCReplyPacket
    {
        public int getCommandID()
        {
            return getCommand();
        }
    }

    static class Reply extends TCPacket
    {
        Reply(int command, long hResult, int flags, byte[]... fields) throws Exception
        {
            build(command, hResult == TCERRORCODES.S_OK ? fields : new byte[0][]);
            TCUtils.copy(m_header, TCUtils.int2bytes((int) hResult), 0, 6, 4);
            TCUtils.copy(m_header, TCUtils.int2bytes(flags), 0, 10, 4);
        }
    }

    public TCServerStub(int port, String adminPassword, String seedFile, String oem, String resilience) throws Exception
    {
        m_port = port;
        m_oem = oem == null ? "TaskCentre" : oem;
        m_resilience = resilience == null ? new String[] { "", "", "0" } : resilience.split(",", -1);
        if (m_resilience.length != 3)
            throw new IllegalArgumentException("-resilience MASTER,SLAVE,FLAGS");
        m_flags = Integer.parseInt(m_resilience[2]);
        m_passwords.put("Administrator", adminPassword == null ? "" : adminPassword);
        m_users.put("Administrator", new TCIWENTRYID(ET_ACCOUNT, new TCGUID(new byte[16]), 0));
        TCData root = new TCData();
        root.AddChunk(TChunks.CT_NAME, "Oracle Agent");
        put(new TCIWENTRYID(TCENTRYTYPE.ET_APDROOT, TCGUIDENTRYTYPE.ETGUID_TCORAAGENT_GUID_GLOBAL, 1), new TCIWENTRYID(), root);
        if (seedFile != null)
            seed(seedFile);
    }

    public void start() throws Exception
    {
        m_server = new ServerSocket();
        m_server.setReuseAddress(true);
        m_server.bind(new InetSocketAddress(m_port));
        m_acceptThread = new Thread(this::accept, "TCServerStub");
        m_acceptThread.start();
    }

    /* closes the server socket and every client connection, and waits for their threads */
    public void stop() throws Exception
    {
        synchronized (m_clients)
        {
            m_server.close();
            for (Socket client : m_clients)
                client.close();
        }
        m_acceptThread.join();
        for (Thread thread : m_threads)
            thread.join();
    }

    public int getPort()
    {
        return m_server.getLocalPort();
    }

    /* the QUEUED lines printed so far */
    public synchronized List<String> queued()
    {
        return new ArrayList<String>(m_queued);
    }

    private void accept()
    {
        try
        {
            while (true)
            {
                Socket client = m_server.accept();
                synchronized (m_clients)
                {
                    if (m_server.isClosed())
                    {
                        client.close();
                        return;
                    }
                    m_clients.add(client);
                    Thread thread = new Thread(() -> serve(client), "TCServerStub client");
                    m_threads.add(thread);
                    thread.start();
                }
            }
        }
        catch (Exception e)
        {
        }
    }

    private void serve(Socket client)
    {
        try (Socket socket = client)
        {
            DataInputStream in = new DataInputStream(client.getInputStream());
            OutputStream out = client.getOutputStream();
            while (true)
            {
                Request request = new Request();
                byte[] header = new byte[14];
                in.readFully(header);
                request.attach(header);
                byte[] payload = new byte[request.getLength()];
                in.readFully(payload);
                request.append(payload, true);
                Reply reply;
                try
                {
                    reply = answer(request);
                }
                catch (RuntimeException | TCInvalidPacketException e)
                {
                    reply = reply(request, TCERRORCODES.E_FAIL);
                }
                boolean encrypted = (request.getFlags() & TCPacket.FLAG_ENCRYPTED) != 0 && reply.getHeader().length > 14;
                out.write(encrypted ? reply.getEncrypted() : reply.getHeader());
                out.flush();
            }
        }
        catch (Exception e)
        {
        }
        synchronized (m_clients)
        {
            m_clients.remove(client);
        }
    }

    private static Reply reply(Request request, long hResult, byte[]... fields) throws Exception
    {
        return new Reply(request.getCommand(), hResult, request.getFlags() & TCPacket.FLAG_ENCRYPTED, fields);
    }

    private synchronized Reply answer(Request q) throws Exception
    {
        switch (q.getCommand())
        {
        case 0x0101:
        {
            String user = q.readString();
            if (!m_users.containsKey(user) || !q.readString().equals(m_passwords.get(user)))
                return reply(q, TCERRORCODES.E_ACCESSDENIED);
            return reply(q, TCERRORCODES.S_OK, m_users.get(user).getBytes(), TCUtils.int2bytes(SERVER_BUILD));
        }
        case 0x0102:
        {
            TCGUID guid = q.readGUID();
            String name = q.readString();
            TCData data = new TCData();
            data.AddChunk(TChunks.CT_NAME, name + " " + q.readString());
            TCIWENTRYID id = new TCIWENTRYID(ET_ACCOUNT, guid, nextSeq());
            put(id, new TCIWENTRYID(), data);
            String user = "OraAgent" + id.getSeq();
            String password = UUID.randomUUID().toString().replace("-", "");
            m_passwords.put(user, password);
            m_users.put(user, id);
            return reply(q, TCERRORCODES.S_OK, id.getBytes(), TCUtils.string2bytes(user), TCUtils.string2bytes(password));
        }
        case 0x0103:
        {
            TCSTOREENTRY entry = find(q.readEntryID());
            if (entry == null)
                return reply(q, TCERRORCODES.E_NOTFOUND);
            m_store.remove(entry);
            m_users.values().removeIf(id -> same(id, entry.getEntryID()));
            return reply(q, TCERRORCODES.S_OK);
        }
        case 0x0104:
            return reply(q, TCERRORCODES.S_OK, TCUtils.string2bytes(m_resilience[0]), TCUtils.string2bytes(m_resilience[1]),
                    TCUtils.int2bytes(m_flags));
        case 0x0105:
        {
            byte[] oem = m_oem.getBytes(StandardCharsets.UTF_8);
            return reply(q, TCERRORCODES.S_OK, TCUtils.int2bytes(oem.length), oem);
        }
        case 0x0201:
        {
            q.readInt();
            TCIWENTRYID id = new TCIWENTRYID(new TCENTRYTYPE(q.readInt()), q.readGUID(), nextSeq());
            put(id, new TCIWENTRYID(), new TCData());
            return reply(q, TCERRORCODES.S_OK, id.getBytes());
        }
        case 0x0202:
        {
            q.readInt();
            TCIWENTRYID id = q.readEntryID();
            TCIWENTRYID parent = q.readEntryID();
            q.readInt();
            put(id, parent, q.readData());
            return reply(q, TCERRORCODES.S_OK);
        }
        case 0x0203:
        case 0x0204:
        {
            q.readInt();
            TCSTOREENTRY entry = find(q.readEntryID());
            if (entry == null)
                return reply(q, TCERRORCODES.E_NOTFOUND);
            if (q.getCommand() == 0x0204)
            {
                m_store.remove(entry);
                return reply(q, TCERRORCODES.S_OK);
            }
            return reply(q, TCERRORCODES.S_OK, entry.getParentEntryID().getBytes(), entry.getData().getBytes());
        }
        case 0x0205:
        {
            q.readInt();
            TCGUID guid = q.readGUID();
            List<byte[]> fields = new ArrayList<byte[]>();
            for (TCSTOREENTRY entry : m_store)
                if (entry.getEntryID().getGUID().equals(guid))
                    fields.add(TCUtils.concat(entry.getEntryID().getBytes(), entry.getParentEntryID().getBytes(), entry.getData().getBytes()));
            fields.add(0, TCUtils.int2bytes(fields.size()));
            return reply(q, TCERRORCODES.S_OK, fields.toArray(new byte[0][]));
        }
        case 0x0206:
        {
            q.readInt();
            byte[] parent = q.readEntryID().getBytes();
            int type = q.readInt();
            TCGUID guid = q.readGUID();
            List<TCSTOREENTRY> found = new ArrayList<TCSTOREENTRY>();
            for (TCSTOREENTRY entry : m_store)
                if ((Arrays.equals(parent, new byte[TCIWENTRYID.SIZE]) || Arrays.equals(parent, entry.getParentEntryID().getBytes()))
                        && TCUtils.bytes2int(entry.getEntryID().getBytes(), 0) == type && entry.getEntryID().getGUID().equals(guid))
                    found.add(entry);
            if (found.isEmpty())
                return reply(q, TCERRORCODES.E_NOTFOUND);
            Iterator<TCSTOREENTRY> context = found.iterator();
            TCSTOREENTRY first = context.next();
            m_contexts.put(++m_lastContext, context);
            return reply(q, TCERRORCODES.S_OK, TCUtils.long2bytes(m_lastContext), first.getEntryID().getBytes(), first.getData().getBytes());
        }
        case 0x0207:
        {
            q.readInt();
            Iterator<TCSTOREENTRY> context = m_contexts.get(q.readLong());
            if (context == null || !context.hasNext())
                return reply(q, TCERRORCODES.E_NOTFOUND);
            TCSTOREENTRY next = context.next();
            return reply(q, TCERRORCODES.S_OK, next.getEntryID().getBytes(), next.getData().getBytes());
        }
        case 0x0208:
            q.readInt();
            m_contexts.remove(q.readLong());
            return reply(q, TCERRORCODES.S_OK);
        case 0x0300:
            return reply(q, TCERRORCODES.S_OK);
        case 0x0301:
            return queueTask(q);
        default:
            return reply(q, TCERRORCODES.E_FAIL);
        }
    }

    private Reply queueTask(Request q) throws Exception
    {
        int task = q.readEntryID().getSeq();
        int trigger = q.readEntryID().getSeq();
        if (find(new TCIWENTRYID(TCENTRYTYPE.ET_TASK, TCGUIDENTRYTYPE.ETGUID_TASK, task)) == null)
            return reply(q, TCERRORCODES.E_NOTFOUND);
        StringBuilder line = new StringBuilder("QUEUED task=" + task + " trigger=" + trigger);
        for (int count = q.readInt(); count > 0; count--)
        {
            String name = q.readString();
            int type = q.readInt();
            byte[] value = q.readBytes(q.readInt());
            line.append(' ').append(name).append('=');
            if ((type & 0xFFFF) == TCVariables.VT_BINARY)
                line.append("0x").append(TCdebug.hexString(value, false));
            else
                line.append(new String(value, StandardCharsets.UTF_8).replace("\\", "\\\\").replace("\r", "\\r").replace("\n", "\\n"));
        }
        m_queued.add(line.toString());
        TCSynchronizedOutput.display(line.toString());
        return reply(q, TCERRORCODES.S_OK);
    }

    private static boolean same(TCIWENTRYID a, TCIWENTRYID b)
    {
        return Arrays.equals(a.getBytes(), b.getBytes());
    }

    private TCSTOREENTRY find(TCIWENTRYID id)
    {
        for (TCSTOREENTRY entry : m_store)
            if (same(entry.getEntryID(), id))
                return entry;
        return null;
    }

    private void put(TCIWENTRYID id, TCIWENTRYID parent, TCData data)
    {
        TCSTOREENTRY entry = find(id);
        if (entry == null)
        {
            entry = new TCSTOREENTRY();
            m_store.add(entry);
        }
        entry.attach(id, parent, data);
    }

    private int nextSeq()
    {
        int highest = 0;
        for (TCSTOREENTRY entry : m_store)
            highest = Math.max(highest, entry.getEntryID().getSeq());
        return highest + 1;
    }

    private static TCIWENTRYID entryID(String type, String guid, String seq) throws Exception
    {
        return new TCIWENTRYID((TCENTRYTYPE) TCENTRYTYPE.class.getField(type).get(null), (TCGUID) TCGUIDENTRYTYPE.class.getField(guid).get(null),
                Integer.parseInt(seq));
    }

    private static String unescape(String text)
    {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            if (c == '\\' && i + 1 < text.length())
                c = text.charAt(++i) == 'n' ? '\n' : text.charAt(i);
            result.append(c);
        }
        return result.toString();
    }

    private void seed(String file) throws Exception
    {
        List<String> lines = Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8);
        TCData data = null;
        for (int number = 1; number <= lines.size(); number++)
        {
            String line = lines.get(number - 1).trim();
            if (line.isEmpty() || line.startsWith("#"))
                continue;
            String[] words = line.split("\\s+", 3), all = line.split("\\s+");
            try
            {
                if (words[0].equals("entry") && (all.length == 4 || all.length == 8 && all[4].equals("parent")))
                {
                    data = new TCData();
                    put(entryID(all[1], all[2], all[3]), all.length == 8 ? entryID(all[5], all[6], all[7]) : new TCIWENTRYID(), data);
                }
                else if (words[0].equals("text"))
                    data.AddChunk(words[1], unescape(words[2]));
                else if (words[0].equals("secret"))
                    data.AddChunk(words[1], TCUtils.encrypt(unescape(words[2]).getBytes(StandardCharsets.UTF_8)));
                else if (words[0].equals("int"))
                    data.AddChunk(words[1], Integer.parseInt(words[2]));
                else if (words[0].equals("long"))
                    data.AddChunk(words[1], Long.parseLong(words[2]));
                else if (words[0].equals("id") && all.length == 5)
                    data.AddChunk(words[1], entryID(all[2], all[3], all[4]).getBytes());
                else
                    throw new IllegalArgumentException();
            }
            catch (Exception e)
            {
                throw new IllegalArgumentException(file + ":" + number + ": bad line: " + line);
            }
        }
    }

    public static void main(String[] args)
    {
        Map<String, String> options = new HashMap<String, String>();
        for (int i = 0; i < args.length; i += 2)
        {
            if (i + 1 == args.length || !Arrays.asList("-port", "-password", "-seed", "-oem", "-resilience").contains(args[i]))
            {
                TCSynchronizedOutput.display(USAGE);
                System.exit(1);
            }
            options.put(args[i], args[i + 1]);
        }
        try
        {
            TCServerStub server = new TCServerStub(Integer.parseInt(options.getOrDefault("-port", "4222")), options.get("-password"),
                    options.get("-seed"), options.get("-oem"), options.get("-resilience"));
            server.start();
            TCSynchronizedOutput.display("TCServerStub listening on port " + server.getPort());
        }
        catch (Exception e)
        {
            TCSynchronizedOutput.display(e.toString());
            System.exit(1);
        }
    }
}
