/*
 * Drives the installer the way a user does. Each test copies dist and the built jars into a fresh
 * media folder, feeds TCInstallerMain its prompt answers on standard input, and then inspects the
 * installed folder, its configuration, the server's agent entry and the trigger files in the test
 * database folder. setUp and tearDown surround every test with a running test server. tearDown
 * also stops any agent the installer launched: first through the installed control script, then by
 * killing the PID recorded in TCOraAgent.pid. The last test calls TCInstallFilesServices directly
 * to check a tree copy and its removal.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Arrays;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/* TCInstallerMain run from a copy of the install media, answering its prompts, and TCInstallFilesServices. */
public class InstallerTest
{
    private TCServerStub m_server;
    /**
     * The name of m_dest holds a space, so every path the installer builds under it contains one;
     * m_bin is where the installed agent's jars, configuration and PID file end up.
     */
    private File m_root, m_media, m_oracle, m_dest, m_bin;
    /**
     * Trimmed contents of TCOraAgent.pid after an install, empty if the file was not written and
     * null if no install ran; tearDown uses it to make sure the agent process is gone.
     */
    private String m_pid;
    /**
     * Exit code of the last installer run, checked by the logon-failure test.
     */
    private int m_exit;

    @Before
    public void setUp() throws Exception
    {
        m_server = AgentTestSupport.startServer();
        File target = new File(AgentTestSupport.BASEDIR, "target");
        m_root = Files.createTempDirectory(target.toPath(), "inst").toFile();
        m_media = new File(m_root, "media");
        m_oracle = new File(m_root, "oracle");
        m_dest = new File(m_root, "dest dir");
        m_bin = new File(m_dest, "TCOracleAgent/bin");
        // cp -rp keeps file modes, so scripts in dist stay executable in the media copy.
        assertEquals(0, new ProcessBuilder("cp", "-rp", new File(AgentTestSupport.BASEDIR, "dist").getPath(), m_media.getPath()).start().waitFor());
        Files.copy(new File(target, "classes.jar").toPath(), new File(m_media, "classes.jar").toPath());
        // The second jar is copied under the name classes12.zip, which is the name the installer's
        // classpath below expects.
        Files.copy(new File(target, "classes-stubs.jar").toPath(), new File(m_media, "classes12.zip").toPath());
        File cfg = new File(m_media, "oraconfig.cfg");
        // Lowers the polling interval in the media's configuration, so the agent the installer
        // starts polls every 300 ms.
        AgentTestSupport.write(cfg, AgentTestSupport.read(cfg).replace("PollingInterval=5000", "PollingInterval=300"));
    }

    @After
    public void tearDown() throws Exception
    {
        try
        {
            // The installed control script gets a stop first. If the recorded PID is still alive
            // afterwards, it is killed, and the test waits up to 30 seconds for it to disappear or
            // become a zombie.
            if (new File(m_bin, "TCOraAgent").isFile())
                new ProcessBuilder(new File(m_bin, "TCOraAgent").getPath(), "stop").start().waitFor();
            if (m_pid != null && alive(m_pid))
            {
                new ProcessBuilder("kill", m_pid).start().waitFor();
                AgentTestSupport.await("the agent's end", () -> !alive(m_pid));
            }
        }
        finally
        {
            // The server stop sits in finally, so a failing agent cleanup cannot leave port 4222
            // bound for the next test.
            m_server.stop();
        }
    }

    /* runs the installer in the media folder, answering each prompt line with the next answer */
    private String installer(String[] answers, String... args) throws Exception
    {
        // The relative classpath resolves only because the process runs in m_media.
        // JAVA_TOOL_OPTIONS carries the database directory property through the environment, so
        // every JVM started with that environment also reads it.
        ProcessBuilder pb = new ProcessBuilder("java", "-cp", "classes.jar:classes12.zip", "TCInstallerMain").directory(m_media).redirectErrorStream(true);
        pb.command().addAll(Arrays.asList(args));
        pb.environment().put("JAVA_TOOL_OPTIONS", "-Doraclestub.dir=" + m_oracle.getAbsolutePath());
        final Process p = pb.start();
        Timer watchdog = new Timer(true);
        // A daemon timer kills the installer after 90 seconds. That closes its output, so readLine
        // returns null and a prompt left waiting cannot hang the test.
        watchdog.schedule(new TimerTask() { public void run() { p.destroyForcibly(); } }, 90000);
        BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8));
        OutputStream stdin = p.getOutputStream();
        StringBuilder out = new StringBuilder();
        int next = 0;
        // Starts from an empty line so the body runs once before the first read; readLine gives
        // null only once the installer's output has closed.
        for (String line = ""; line != null; line = in.readLine())
        {
            out.append(line).append('\n');
            // A line counts as a prompt when it starts with "Please enter" or ends with "(Y/N)?".
            // Answers go out in order, one per prompt, and prompts after the last answer get none.
            if (next < answers.length && (line.startsWith("Please enter") || line.endsWith("(Y/N)?")))
            {
                stdin.write((answers[next++] + "\n").getBytes(StandardCharsets.UTF_8));
                stdin.flush();
            }
            // Once every answer is sent, stdin is closed, so a further read in the installer sees
            // end of input instead of waiting. With no answers this happens on the first pass.
            if (next == answers.length)
                stdin.close();
        }
        // waitFor is reached only after the output has closed, and the watchdog is cancelled once
        // the process has ended.
        m_exit = p.waitFor();
        watchdog.cancel();
        return out.toString();
    }

    private String install(String password) throws Exception
    {
        // Answers in prompt order: server host, port, administrator name, password, destination
        // folder, a Y confirmation and the instance name.
        String out = installer(new String[] {"localhost", "4222", "Administrator", password, m_dest.getAbsolutePath(), "Y", "INST1"},
                "-INSTALL", "-Linux", "-TCOraAgent");
        // The PID file is read even when the install fails, so after a failed second install m_pid
        // still holds the PID written by the earlier successful one.
        m_pid = AgentTestSupport.read(new File(m_bin, "TCOraAgent.pid")).trim();
        return out;
    }

    private File trigger(String name)
    {
        // Each trigger is a file named TRIGGER.SCOTT.<name> in the database folder for host
        // localhost, port 1521 and SID ORCL.
        return new File(m_oracle, "localhost_1521_ORCL/TRIGGER.SCOTT." + name);
    }

    /* running and not a zombie */
    private static boolean alive(String pid) throws Exception
    {
        // A process that does not exist has no /proc/<pid>/stat and reads as empty; a state field
        // Z after the parenthesised command name marks a zombie.
        String stat = AgentTestSupport.read(new File("/proc/" + pid + "/stat"));
        return pid.matches("\\d+") && !stat.isEmpty() && !stat.contains(") Z ");
    }


    @Test
    public void installCopiesRegistersAndStartsTheAgent() throws Exception
    {
        String out = install(AgentTestSupport.PASSWORD);
        // The whole installer output is the failure message, so a mismatch shows what was printed.
        assertTrue(out, out.contains("Acme Flow Installer") && out.contains("Agent registration successfull.") && out.contains("Installation finished"));
        for (String name : new String[] {"classes.jar", "classes12.zip", "TCOraAgent.pid"})
            assertTrue(name, new File(m_bin, name).isFile());
        Properties cfg = new Properties();
        try (InputStream in = new FileInputStream(new File(m_bin, "oraconfig.cfg")))
        {
            cfg.load(in);
        }
        // The installer must have written the agent's credentials and entry id into the installed
        // configuration and set AgentFolder to the absolute install folder.
        for (String key : new String[] {"AgentName", "AgentPassword", "AgentEntryID"})
            assertFalse(key, cfg.getProperty(key, "").isEmpty());
        assertEquals(new File(m_dest, "TCOracleAgent").getAbsolutePath(), cfg.getProperty("AgentFolder"));
        assertEquals("INST1", AgentTestSupport.agentEntry().getData().getTextChunk(TChunks.ORATRIGCT_INST));
        // The agent the installer started, polling every 300 ms, must pick up the server's two
        // seeded trigger steps and create both triggers.
        AgentTestSupport.await("the seed's triggers", () -> trigger("TC_ORDERS_INS").isFile() && trigger("TC_ORDERS_UPD").isFile());
    }

    @Test
    public void wrongAdministratorPasswordEndsInLogonFailure() throws Exception
    {
        // A successful install runs first, so the failing second install can be checked against an
        // existing one: exit code 50, files kept and the agent still running.
        install(AgentTestSupport.PASSWORD);
        String out = install("wrong");
        assertTrue(out, out.contains("Logon failed(-2147024891)"));
        assertEquals(50, m_exit);
        assertTrue("the existing installation stays", new File(m_bin, "classes.jar").isFile() && alive(m_pid));
    }

    @Test
    public void uninstallStopsTheAgentDropsItsTriggersAndRemovesItsFolder() throws Exception
    {
        install(AgentTestSupport.PASSWORD);
        // Waits until the agent has saved oratriggers.dat and created both triggers, so the
        // uninstall has state to undo.
        AgentTestSupport.await("oratriggers.dat", () -> new File(m_bin, "oratriggers.dat").isFile() && trigger("TC_ORDERS_UPD").isFile());
        // No answers are given, so the installer's stdin is closed on the first line it prints.
        String out = installer(new String[0], "-UNINSTALL", "-Linux", "-TCOraAgent");
        assertTrue(out, out.contains("Agent removed from system"));
        assertFalse(alive(m_pid));
        assertFalse(trigger("TC_ORDERS_INS").exists() || trigger("TC_ORDERS_UPD").exists());
        assertFalse(new File(m_dest, "TCOracleAgent").exists());
    }

    @Test
    public void noArgumentPrintsTheUsage() throws Exception
    {
        assertTrue(installer(new String[0]).contains("Usage: TCOraInstaller -[INSTALL/UNINSTALL] -[OSPCKG] -[SCRIPT]"));
    }

    @Test
    public void filesAreCopiedWithTreeAndModeAndRemoved() throws Exception
    {
        File pkg = new File(m_root, "pkg"), agent = new File(m_dest, "TCOracleAgent");
        // Builds a small package with a nested conf/sub file and an executable bin/run, to check
        // that Copy rebuilds the tree under m_dest/TCOracleAgent and keeps the owner-execute bit.
        assertTrue(new File(pkg, "conf/sub").mkdirs() && new File(pkg, "bin").mkdir());
        AgentTestSupport.write(new File(pkg, "conf/sub/a.conf"), "a");
        AgentTestSupport.write(new File(pkg, "bin/run"), "#!/bin/sh\n");
        assertTrue(new File(pkg, "bin/run").setExecutable(true));
        TCInstallFilesServices files = new TCInstallFilesServices();
        files.Init(m_dest.getPath(), pkg.getAbsolutePath(), "Acme Flow");
        files.Copy();
        assertEquals("a", AgentTestSupport.read(new File(agent, "conf/sub/a.conf")));
        assertTrue(Files.getPosixFilePermissions(new File(agent, "bin/run").toPath()).contains(PosixFilePermission.OWNER_EXECUTE));
        try
        {
            // The test expects FileNotFoundException when the source does not exist.
            files.CopyFile(new File(pkg, "missing").getPath(), new File(agent, "missing").getPath());
            fail("CopyFile of a missing source");
        }
        catch (FileNotFoundException expected)
        {
        }
        // Remove returns an empty string on success, and a second Remove, with the folder already
        // gone, also returns an empty string.
        assertEquals("", files.Remove());
        assertFalse(agent.exists());
        assertEquals("", files.Remove());
    }
}
