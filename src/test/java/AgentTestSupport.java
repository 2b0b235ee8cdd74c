/*
 * Shared helpers for the agent tests. They start the test server on port 4222 with a fixed
 * administrator password and prepare a per-test work folder holding a copy of dist/oraconfig.cfg.
 * They launch TCOraAgent in a child JVM whose working directory is that folder. run waits for a
 * one-shot command and returns what it printed, while startAgent leaves a service running for stop
 * to end. await polls any condition, and agentEntry asks the server for the registration that
 * -install created.
 */
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/* Starts the stand-ins and runs the agent in its own JVM in a working folder, as its users do. */
class AgentTestSupport
{
    static final String PASSWORD = "secret";
    /**
     * Comes from the basedir system property and falls back to the parent of the working
     * directory; target, dist and stubs are all resolved under it.
     */
    static final File BASEDIR = new File(System.getProperty("basedir", ".."));

    static TCServerStub startServer() throws Exception
    {
        TCServerStub server = new TCServerStub(4222, PASSWORD, new File(BASEDIR, "stubs/seed.txt").getPath(), "Acme Flow", null);
        server.start();
        return server;
    }

    /* a new folder with dist/oraconfig.cfg, its settings changed as "Key=value" says */
    static File workDir(String... settings) throws IOException
    {
        File dir = Files.createTempDirectory(new File(BASEDIR, "target").toPath(), "work").toFile();
        String config = read(new File(BASEDIR, "dist/oraconfig.cfg"));
        for (String setting : settings)
            config = config.replaceAll("(?m)^" + setting.split("=")[0] + "=.*$", setting);
        write(new File(dir, "oraconfig.cfg"), config);
        return dir;
    }

    static String read(File file) throws IOException
    {
        // A missing file reads as an empty string, which callers rely on to test for absence or
        // for output not yet written.
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
    }

    static void write(File file, String text) throws IOException
    {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /* java with the build's classes, the Oracle stand-in keeping its database in dir/oracle */
    static ProcessBuilder java(File dir, String mainClass, String... args)
    {
        // The classpath comes from the test.classpath property. The directory property gives every
        // work folder its own database files, so agents in different tests never share database
        // state.
        ProcessBuilder pb = new ProcessBuilder("java", "-cp", System.getProperty("test.classpath"),
                "-Doraclestub.dir=" + new File(dir, "oracle").getAbsolutePath(), mainClass);
        for (String arg : args)
            pb.command().add(arg);
        // Standard error is merged into standard output, and the working directory is dir, so the
        // agent finds its oraconfig.cfg there and writes its log there.
        return pb.directory(dir).redirectErrorStream(true);
    }

    static String run(File dir, String... args) throws Exception
    {
        Process process = java(dir, "TCOraAgent", args).redirectOutput(new File(dir, "run.out")).start();
        // Output goes to a file instead of a pipe, so the child can never block on an unread pipe;
        // a command running past 60 seconds fails the test.
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        return read(new File(dir, "run.out"));
    }

    /* -install INST1, polling every 300 ms */
    static File installedAgent(String... settings) throws Exception
    {
        File dir = workDir(settings);
        // Runs after the settings are applied and lowers the polling interval from 5000 to 300 ms,
        // so service tests see the agent react within a fraction of a second.
        write(new File(dir, "oraconfig.cfg"), read(new File(dir, "oraconfig.cfg")).replace("PollingInterval=5000", "PollingInterval=300"));
        assertTrue(run(dir, "-install", "INST1").contains("Agent Registration successfull."));
        return dir;
    }

    static Process startAgent(File dir, String... args) throws IOException
    {
        return java(dir, "TCOraAgent", args).redirectOutput(new File(dir, "agent.out")).start();
    }

    /* SIGTERM, as a stop of the service */
    static void stop(Process process) throws InterruptedException
    {
        process.destroy();
        // destroy asks for a normal termination first, so the agent can log its stop; it is killed
        // only if it has not exited after 20 seconds.
        if (!process.waitFor(20, TimeUnit.SECONDS))
            process.destroyForcibly().waitFor();
    }

    static void await(String what, Callable<Boolean> condition) throws Exception
    {
        // The deadline is 30 seconds. The condition is checked before each 100 ms sleep, so an
        // already true condition returns at once, and a condition that throws ends the wait with
        // its exception.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call())
        {
            assertTrue("timed out waiting: " + what, System.currentTimeMillis() < end);
            Thread.sleep(100);
        }
    }

    static TCClientConnectorServices client() throws Exception
    {
        TCAgentOraConfig config = new TCAgentOraConfig();
        config.m_tcServer = "localhost";
        // Only the host is set; the port keeps whatever value a new TCAgentOraConfig holds.
        return new TCClientConnectorServices(config, false);
    }

    /* the ET_ACTIONPROVDATA entry that -install creates, or null */
    static TCSTOREENTRY agentEntry() throws Exception
    {
        TCClientConnectorServices client = client();
        try
        {
            // Entry types are compared by their m_internal code. The first entry under the agent's
            // global GUID whose type is ET_ACTIONPROVDATA is returned.
            for (TCSTOREENTRY entry : client.OpenMultipleEntriesByGUID(TCSTORETYPE.STYP_CONFIG, TCGUIDENTRYTYPE.ETGUID_TCORAAGENT_GUID_GLOBAL))
                if (entry.getEntryID().getEntryType().m_internal == TCENTRYTYPE.ET_ACTIONPROVDATA.m_internal)
                    return entry;
            return null;
        }
        finally
        {
            // The connection is closed also when the lookup throws or returns early from inside
            // the loop.
            client.close();
        }
    }
}
