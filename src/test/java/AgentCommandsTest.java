/*
 * Runs the agent's -logintest, -install and -uninstall commands as separate processes against a
 * test server that is started fresh before each test and stopped after it. Each test checks what
 * the command printed and, through AgentTestSupport, the agent entry stored on the server and the
 * oraconfig.cfg written in its own work folder. Because every test has its own work folder, one
 * test's registration never reaches another test's configuration file.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/* -logintest, -install and -uninstall of TCOraAgent against the TaskCentre server stand-in. */
public class AgentCommandsTest
{
    private TCServerStub m_server;

    @Before
    public void startServer() throws Exception
    {
        m_server = AgentTestSupport.startServer();
    }

    @After
    public void stopServer() throws Exception
    {
        m_server.stop();
    }


    @Test
    public void logintestTellsRightFromWrongPassword() throws Exception
    {
        File dir = AgentTestSupport.workDir();
        assertTrue(AgentTestSupport.run(dir, "-logintest", "localhost", "Administrator", AgentTestSupport.PASSWORD).contains("LogIn successfull"));
        assertTrue(AgentTestSupport.run(dir, "-logintest", "localhost", "Administrator", "wrong").contains("Can not log in to the server = -2147024891"));
    }

    @Test
    public void installRegistersTheAgent() throws Exception
    {
        File dir = AgentTestSupport.workDir();
        assertTrue(AgentTestSupport.run(dir, "-install", "INST1").contains("Agent Registration successfull."));

        TCAgentOraConfigServices services = new TCAgentOraConfigServices();
        services.init(new File(dir, "oraconfig.cfg").getPath());
        TCAgentOraConfig config = new TCAgentOraConfig();
        // read returns 0 on success, and the agent name is only there because -install wrote its
        // generated credentials and entry id back into the work folder's oraconfig.cfg.
        assertEquals(0L, services.read(config));
        assertNotNull(config.m_agentName);

        TCSTOREENTRY entry = AgentTestSupport.agentEntry();
        // The stored entry must sit under the parent with sequence 1. Its chunks must hold the
        // local host name, the instance given to -install, the agent entry id written to the
        // config file (byte for byte) and the 5000 polling interval from the shipped
        // configuration.
        assertEquals(1, entry.getParentEntryID().getSeq());
        assertEquals(InetAddress.getLocalHost().getHostName(), entry.getData().getTextChunk(TChunks.ORATRIGCT_COMP));
        assertEquals("INST1", entry.getData().getTextChunk(TChunks.ORATRIGCT_INST));
        assertEquals(0, TCUtils.compare(config.m_eidAgent.getBytes(), entry.getData().getChunk(TChunks.ORATRIGCT_AEID)));
        assertEquals(5000, entry.getData().getIntChunk(TChunks.ORATRIGCT_POLI));
        // The name and password that -install saved must be accepted by the server as a login.
        assertTrue(AgentTestSupport.run(dir, "-logintest", "localhost", config.m_agentName, config.m_agentPass).contains("LogIn successfull"));
    }

    @Test
    public void uninstallRemovesTheAgentEntry() throws Exception
    {
        File dir = AgentTestSupport.workDir();
        AgentTestSupport.run(dir, "-install", "INST1");
        assertNotNull(AgentTestSupport.agentEntry());
        assertTrue(AgentTestSupport.run(dir, "-uninstall").contains("Agent unregistered successfully."));
        assertEquals(null, AgentTestSupport.agentEntry());
    }

    @Test
    public void installWithoutServerEndsInTheConnectionError() throws Exception
    {
        // With the server stopped, nothing listens on its port. It is restarted before the
        // asserts, so the @After stop still finds a running server even when an assert fails.
        m_server.stop();
        String out = AgentTestSupport.run(AgentTestSupport.workDir(), "-install", "INST1");
        m_server = AgentTestSupport.startServer();
        assertTrue(out, out.contains("Connection refused"));
        assertFalse(out.contains("successfull"));
    }
}
