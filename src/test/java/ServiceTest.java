/*
 * Runs the installed agent as a long-lived service against the test server. It checks, through the
 * agent's log, its database folder and its saved oratriggers.dat, that the database package,
 * directory and triggers follow the server's trigger steps. runService starts a fresh server and
 * installs an agent with the given UseQueuing setting. It then waits until both seeded triggers
 * are created exactly once and saved with CRCs 1001 and 1002. Later steps change server entries
 * through a client connection and await the agent's reaction. The last three tests call
 * TCEVENTCONFIG, TCJDBCServices and TCEventLogServices in-process.
 */
import static org.junit.Assert.*;

import java.io.*;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.*;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;

/* TCOraAgent as a service: Oracle triggers kept in step with the trigger steps on the server. */
public class ServiceTest
{
    /**
     * The success lines for the two seeded triggers; counting them tells a first creation from a
     * re-creation.
     */
    private static final String INS = "Trigger 'TC_ORDERS_INS' has been successfully created";
    private static final String UPD = "Trigger 'TC_ORDERS_UPD' has been successfully created";
    private TCServerStub m_server;
    private Process m_agent;
    private File m_dir;

    @After
    public void stopAll() throws Exception
    {
        // Either field can be null when a test fails before setting it, so each is stopped only if
        // set.
        if (m_agent != null)
            AgentTestSupport.stop(m_agent);
        if (m_server != null)
            m_server.stop();
    }

    private void runService(String queuing, String... args) throws Exception
    {
        m_server = AgentTestSupport.startServer();
        m_dir = AgentTestSupport.installedAgent(queuing);
        m_agent = AgentTestSupport.startAgent(m_dir, args);
        // Each creation line must appear exactly once and the saved CRCs must match, so a doubled
        // creation or an unsaved state never satisfies the wait.
        AgentTestSupport.await("both triggers created", () -> logged(INS) == 1 && logged(UPD) == 1 && triggers().equals("{TC_ORDERS_INS=1001, TC_ORDERS_UPD=1002}"));
    }

    private int logged(String part) throws Exception
    {
        return count(AgentTestSupport.read(new File(m_dir, "TCOraAgent.log")), part);
    }

    private static int count(String text, String part)
    {
        // Limit -1 keeps trailing empty pieces, so the piece count minus one is the number of
        // occurrences even at the end of the text; "a x b x" split on "x" gives 3 pieces, so 2.
        return text.split(Pattern.quote(part), -1).length - 1;
    }

    private String db(String object) throws Exception
    {
        // Database objects are files named kind.schema.name; an object that does not exist reads
        // as empty.
        return AgentTestSupport.read(new File(m_dir, "oracle/localhost_1521_ORCL/" + object));
    }

    private String triggers()
    {
        Map<String, Long> crcs = new TreeMap<>();
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(new File(m_dir, "oratriggers.dat"))))
        {
            // oratriggers.dat holds a serialized Vector of TCORAFILETRIGGERS. Any read error,
            // including a file not yet written, yields "{}", so an await simply tries again.
            for (Object o : (Vector<?>) in.readObject())
                crcs.put(((TCORAFILETRIGGERS) o).TRIGGER, ((TCORAFILETRIGGERS) o).CRC1);
        }
        catch (Exception e)
        {
            crcs.clear();
        }
        return crcs.toString();
    }

    private static String host() throws Exception
    {
        // Short host name: everything before the first dot.
        return InetAddress.getLocalHost().getHostName().split("\\.")[0];
    }

    private static String pkg() throws Exception
    {
        // Short host name plus TC450, upper-cased with hyphens turned into underscores; host
        // web-01 gives WEB_01TC450.
        return (host() + "TC450").toUpperCase().replace('-', '_');
    }

    private static TCIWENTRYID step(int seq)
    {
        // Trigger steps are ET_TRIGGERENTRY entries under the agent's config GUID; in the seeded
        // data, step 6 drives TC_ORDERS_INS and step 7 drives TC_ORDERS_UPD.
        return new TCIWENTRYID(TCENTRYTYPE.ET_TRIGGERENTRY, TCGUIDENTRYTYPE.ETGUID_TCORAAGENT_GUID_CONFIG, seq);
    }

    @Test
    public void serviceCreatesPackageAndTriggersAndKeepsThemInStep() throws Exception
    {
        runService("UseQueuing=1", "-debug");
        String pkg = pkg();
        assertTrue(db("PACKAGE.SCOTT." + pkg).startsWith("CREATE OR REPLACE PACKAGE " + pkg + " AS"));
        // The expected body is the built-in text with its placeholders filled in: the short host
        // name, 4223 in place of 1234567890, the package name, and D plus the package name for the
        // cache folder.
        assertEquals(TCQueries.AGENTAPI_PACKAGE_BODY.replace("_host_", host()).replace("1234567890", "4223").replace("TCAGENTAPI450", pkg)
                .replace("TCAGENTORACACHEFOLDER", "D" + pkg), db("PACKAGE_BODY.SCOTT." + pkg));
        // With UseQueuing=1, a directory object D<package> points at the queue subfolder of the
        // work folder's canonical path.
        assertEquals("CREATE or REPLACE DIRECTORY D" + pkg + "  AS '" + m_dir.getCanonicalPath() + "/queue/'", db("DIRECTORY.SYS.D" + pkg));
        assertTrue(db("TRIGGER.SCOTT.TC_ORDERS_UPD").startsWith("CREATE OR REPLACE TRIGGER TC_ORDERS_UPD"));

        // Deleting a trigger's file without the agent knowing must make a later poll log the
        // unexpected deletion and recreate the trigger.
        assertTrue(new File(m_dir, "oracle/localhost_1521_ORCL/TRIGGER.SCOTT.TC_ORDERS_INS").delete());
        AgentTestSupport.await("deleted trigger recreated", () -> !db("TRIGGER.SCOTT.TC_ORDERS_INS").isEmpty()
                && logged("'TC_ORDERS_INS' has been unexpectedly deleted from 'ORCL' and will be recreated") > 0);

        // Once the server is gone, a plain socket bound to 4222 must receive a connection within
        // 10 seconds; accept throws on timeout and fails the test.
        m_server.stop();
        AgentTestSupport.await("connection error logged", () -> logged("Error connecting TaskCentre server") > 0);
        try (ServerSocket probe = new ServerSocket(4222))
        {
            probe.setSoTimeout(10000);
            probe.accept().close(); // the agent goes on polling
        }
        AgentTestSupport.stop(m_agent);
        // stop sends a normal termination first, and the agent must log its stop before exiting.
        assertTrue(logged("has stopped") > 0);
    }

    @Test
    public void packageOptionInstallsTheFileInsteadOfTheBuiltInBody() throws Exception
    {
        String pkg = pkg(), lines[] = { "CREATE OR REPLACE PACKAGE BODY " + pkg + " AS", " BEGIN NULL;", " END;" };
        // Written in the test JVM's working directory and passed as an absolute path, since the
        // agent runs in its own work folder.
        File body = new File("ServiceTest.sql").getAbsoluteFile();
        AgentTestSupport.write(body, String.join("\n", lines) + "\n");
        runService("UseQueuing=0", "-package", body.getPath());
        // The -package file is installed exactly as written, with no placeholder replacement.
        assertEquals(String.join("\n", lines) + "\n", db("PACKAGE_BODY.SCOTT." + pkg));
        assertEquals("", db("DIRECTORY.SYS.D" + pkg)); // no directory without UseQueuing
    }

    @Test
    public void packageThatFailsToInstallIsNotTakenForInstalled() throws Exception
    {
        File body = new File("ServiceTest.bad.sql").getAbsoluteFile();
        // A file that is not a package must make installation fail; success must not be logged,
        // and no trigger may be created.
        AgentTestSupport.write(body, "NOT A PACKAGE\n");
        m_server = AgentTestSupport.startServer();
        m_dir = AgentTestSupport.installedAgent("UseQueuing=0");
        m_agent = AgentTestSupport.startAgent(m_dir, "-package", body.getPath());
        // Waits for a line logged at the end of a poll, so everything that poll did is already in
        // the log.
        AgentTestSupport.await("a whole poll", () -> logged("disconnectServer != null called") > 0);
        assertTrue(logged("Error installing TCAgentAPI") > 0);
        assertEquals(0, logged("has been successfully installed"));
        assertEquals("", db("TRIGGER.SCOTT.TC_ORDERS_INS"));
    }

    @Test
    public void failingPollsCloseTheirServerConnections() throws Exception
    {
        m_server = AgentTestSupport.startServer();
        m_dir = AgentTestSupport.installedAgent("UseQueuing=0");
        // A corrupt oratriggers.dat makes every poll fail in getTriggers, so the test can count
        // whether failing polls leave their server connections open.
        AgentTestSupport.write(new File(m_dir, "oratriggers.dat"), "unreadable");
        m_agent = AgentTestSupport.startAgent(m_dir);
        AgentTestSupport.await("a failing poll", () -> logged("getTriggers() failed") > 0);
        Thread.sleep(3000); // ten more polls
        int open = 0;
        for (String table : new String[] { "/proc/net/tcp", "/proc/net/tcp6" })
            for (String line : AgentTestSupport.read(new File(table)).split("\n"))
                if (line.matches("\\s*\\d+: \\S+:107E \\S+ 01 .*")) // established on port 4222
                    open++;
        assertTrue("open connections " + open, open <= 2); // the start's and the current poll's
    }

    @Test
    public void triggerIsRecreatedOnlyWhenItsCrcChanges() throws Exception
    {
        runService("UseQueuing=0", "-debug");
        TCClientConnectorServices client = AgentTestSupport.client();
        TCSTOREENTRY entry = new TCSTOREENTRY();
        assertEquals(0L, client.OpenEntry(TCSTORETYPE.STYP_CONFIG, step(6), entry));
        TCData data = entry.getData();
        // Overwrites the 8 bytes of step 6's CRC1 chunk with 1005 and saves it under its existing
        // parent. Only TC_ORDERS_INS may then be recreated: its creation count reaches 2 while
        // TC_ORDERS_UPD stays at 1.
        System.arraycopy(TCUtils.long2bytes(1005L), 0, data.getChunk("CRC1"), 0, 8);
        assertEquals(0L, client.SaveEntry(TCSTORETYPE.STYP_CONFIG, step(6), entry.getParentEntryID(), 0, data));
        client.close();
        AgentTestSupport.await("trigger recreated", () -> logged(INS) == 2 && triggers().equals("{TC_ORDERS_INS=1005, TC_ORDERS_UPD=1002}"));
        assertEquals(1, logged(UPD));
    }

    @Test
    public void triggerOfARemovedStepIsDropped() throws Exception
    {
        runService("UseQueuing=0", "-debug");
        TCClientConnectorServices client = AgentTestSupport.client();
        TCIWENTRYID broken = new TCIWENTRYID(); // a step of this agent that fails to decode
        // The new step has no PASS chunk, so it cannot be decoded. Its AGID chunk holds the
        // ACTIONPROVDATA id with sequence 9, and ONPL is 1.
        assertEquals(0L, client.CreateEntry(TCSTORETYPE.STYP_CONFIG, TCENTRYTYPE.ET_TRIGGERENTRY, TCGUIDENTRYTYPE.ETGUID_TCORAAGENT_GUID_CONFIG, broken));
        TCData data = stepData("PASS");
        data.AddChunk("AGID", new TCIWENTRYID(TCENTRYTYPE.ET_ACTIONPROVDATA, TCGUIDENTRYTYPE.ETGUID_TCORAAGENT_GUID_GLOBAL, 9).getBytes());
        data.AddChunk("ONPL", 1);
        assertEquals(0L, client.SaveEntry(TCSTORETYPE.STYP_CONFIG, broken, new TCIWENTRYID(TCENTRYTYPE.ET_TASK, TCGUIDENTRYTYPE.ETGUID_TASK, 5), 0, data));
        // Removing step 7 must still drop TC_ORDERS_UPD even though the broken step sits beside
        // it.
        assertEquals(0L, client.DeleteEntry(TCSTORETYPE.STYP_CONFIG, step(7)));
        client.close();
        AgentTestSupport.await("trigger dropped", () -> logged("Trigger 'TC_ORDERS_UPD' has been successfully removed from 'ORCL'") > 0
                && triggers().equals("{TC_ORDERS_INS=1001}"));
        assertEquals("", db("TRIGGER.SCOTT.TC_ORDERS_UPD"));
    }

    private static TCData stepData(String skip) throws Exception
    {
        TCData data = new TCData();
        // Tag and value pairs; the tag equal to skip is left out, so a test can drop one chunk at
        // a time.
        String[] text = { "CTNM", "Step", "HOST", "dbhost", "OSID", "XE", "USER", "scott", "CNAS", "SYSDBA", "TRIG", "T1", "SCPT", "BEGIN NULL; END;" };
        for (int i = 0; i < text.length; i += 2)
            if (!text[i].equals(skip))
                data.AddChunk(text[i], text[i + 1]);
        data.AddChunk("PORT", 1522);
        // PASS holds the encrypted password bytes, which TCEVENTCONFIG must decrypt back to tiger.
        if (!"PASS".equals(skip))
            data.AddChunk("PASS", TCUtils.encrypt("tiger".getBytes("UTF-8")));
        data.AddChunk("CRC1", 11L);
        data.AddChunk("CRC2", 22L);
        return data;
    }

    @Test
    public void eventConfigIsDecodedFromTheStepChunks() throws Exception
    {
        TCEVENTCONFIG ce = new TCEVENTCONFIG(stepData(null));
        assertEquals("Step dbhost 1522 XE scott tiger SYSDBA T1 BEGIN NULL; END; 11 22", String.join(" ", ce.CT_NAME, ce.ORATRIGCT_ORAHOST,
                "" + ce.ORATRIGCT_ORAPORT, ce.ORATRIGCT_SID, ce.ORATRIGCT_LOGINNAME, ce.ORATRIGCT_PASSWORD, ce.ORATRIGCT_CONNECTAS,
                ce.ORATRIGCT_TRIGGERNAME, ce.ORATRIGCT_SCRIPT, "" + ce.ORATRIGCT_CRC1, "" + ce.ORATRIGCT_CRC2));
        // A missing CNAS yields null, while a missing PASS or TRIG must throw
        // TCChunkNOTFoundException.
        assertNull(new TCEVENTCONFIG(stepData("CNAS")).ORATRIGCT_CONNECTAS);
        for (String tag : new String[] { "PASS", "TRIG" })
            assertThrows(tag, TCChunkNOTFoundException.class, () -> new TCEVENTCONFIG(stepData(tag)));
    }

    @Test
    public void dropOfAMissingTriggerFailsWithOra04080() throws Exception
    {
        // Sets the database directory property in this JVM and clears it in finally, so later
        // tests are unaffected; SCOTT.NO_SUCH is never created there.
        System.setProperty("oraclestub.dir", new File("ServiceTest.oracle").getAbsolutePath());
        try
        {
            TCJDBCServices jdbc = new TCJDBCServices();
            assertEquals(0L, jdbc.init("localhost", 1521, "ORCL", "SCOTT", "tiger", null));
            assertNotEquals(0L, jdbc.dropTrigger("SCOTT.NO_SUCH"));
            // The failure detail is kept in the static TCError.m_errorMsg and must begin with the
            // database error code.
            assertTrue(TCError.m_errorMsg, TCError.m_errorMsg.startsWith("ORA-04080"));
        }
        finally
        {
            System.clearProperty("oraclestub.dir");
        }
    }

    @Test
    public void eventLogWritesAnEntryOnceUntilClearList() throws Exception
    {
        TCEventLogServices events = new TCEventLogServices();
        String once = "once " + System.nanoTime(), always = "always " + System.nanoTime();
        // The last argument is true only for always, since == compares the two String objects the
        // array holds. After the loop, once appears a single time and always twice.
        for (String text : new String[] { once, always, once, always })
            events.createLogEntry("ServiceTest", TCEVENTLOGTYPE.LT_INFORMATION, text, 0, text == always);
        // The log is TCOraAgent.log in the test JVM's working directory; the nanoTime suffix keeps
        // lines from earlier runs from being counted.
        File log = new File("TCOraAgent.log");
        assertEquals(1, count(AgentTestSupport.read(log), once));
        events.clearList();
        events.createLogEntry("ServiceTest", TCEVENTLOGTYPE.LT_INFORMATION, once, 0, false);
        // clearList forgets the texts already written, so once is written a second time, while
        // always keeps its two lines.
        assertEquals(2, count(AgentTestSupport.read(log), once));
        assertEquals(2, count(AgentTestSupport.read(log), always));
    }
}
