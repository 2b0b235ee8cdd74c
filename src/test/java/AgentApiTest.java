/*
 * Runs a real agent process with UseQueuing=1 against a TCServerStub and checks what the stub
 * records as queued. startAgent starts the stub, prepares and starts the agent with -debug, and
 * waits for "start listening" in its output; stopAgent stops both. One test talks to port 4223 and
 * another drops encrypted queue files into the agent's queue folder. Two more call
 * TCReqHandler.parse, TCQueueThread.decrypt and the TCQueries strings directly, fixing the message
 * format and the cipher settings shared by the package bodies and the agent. All tests share one
 * agent and stub.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/* The Oracle package's calls to the agent: message lines on the agent port and cache files in the queue folder. */
public class AgentApiTest
{
    private static TCServerStub s_server;
    private static File s_dir;
    private static Process s_agent;

    @BeforeClass
    public static void startAgent() throws Exception
    {
        s_server = AgentTestSupport.startServer();
        s_dir = AgentTestSupport.installedAgent("UseQueuing=1");
        s_agent = AgentTestSupport.startAgent(s_dir, "-debug");
        AgentTestSupport.await("agent listening", () -> AgentTestSupport.read(new File(s_dir, "agent.out")).contains("start listening"));
    }

    @AfterClass
    public static void stopAgent() throws Exception
    {
        if (s_agent != null)
            AgentTestSupport.stop(s_agent);
        s_server.stop();
    }

    /* hex of a cache line as the AES or DES package body writes it */
    private static String cache(String cipherName, String message) throws Exception
    {
        // AES matches TCUtils: the full key, a 16-byte zero IV and PKCS5. DES uses the first 8 key
        // bytes, IV 0123456789ABCDEF and no padding, so the loop below pads with spaces as the DES
        // body's RPAD does. "R 5 1 2" has 7 characters, gains one space and encrypts to one 8-byte
        // block, 16 hex digits.
        boolean aes = cipherName.equals("AES");
        Cipher cipher = Cipher.getInstance(aes ? "AES/CBC/PKCS5Padding" : "DES/CBC/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aes ? TCUtils.KEY : Arrays.copyOf(TCUtils.KEY, 8), cipherName),
                new IvParameterSpec(aes ? new byte[16] : TCUtils.hex2bytes("0123456789ABCDEF")));
        while (!aes && message.length() % 8 != 0)
            message += " ";
        StringBuilder hex = new StringBuilder();
        for (byte b : cipher.doFinal(message.getBytes(StandardCharsets.US_ASCII)))
            hex.append(String.format("%02X", b));
        return hex.toString();
    }

    /* x.tmp written, then renamed to x.que, as CloseCache does */
    private static File cacheFile(String cipherName, String... messages) throws Exception
    {
        // The first line is the cipher name, as InitCache writes it; each message then follows as
        // its own hex line.
        StringBuilder text = new StringBuilder(cipherName + "\n");
        for (String message : messages)
            text.append(cache(cipherName, message)).append('\n');
        // nanoTime keeps file names distinct between calls.
        File tmp = new File(s_dir, "queue/" + System.nanoTime() + ".tmp");
        AgentTestSupport.write(tmp, text.toString());
        File que = new File(tmp.getPath().replace(".tmp", ".que"));
        // Asserting the rename makes a failure show here rather than as a timeout in a later wait.
        assertTrue(tmp.renameTo(que));
        return que;
    }

    /**
     * Sends all lines in one write. V and B lines get no answer, so the first reply belongs to R
     * 5, whose variables show CUSTOMER's two parts joined as ABCD and the binary as 0x00FF. Task
     * 99 comes back as E_NOTFOUND from the stub. X and "R five" are malformed; each still gets one
     * negative answer and adds nothing to the queued list.
     */
    @Test
    public void agentPortQueuesTasksAndAnswersTheirHResult() throws Exception
    {
        try (Socket socket = new Socket("localhost", 4223))
        {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
            OutputStream out = socket.getOutputStream();
            out.write("V CUSTOMER 414243\nV CUSTOMER 44\nB PHOTO 0 00ff\nR 5 1 2\nR 99 1 2\n".getBytes(StandardCharsets.US_ASCII));
            assertEquals("0", in.readLine());
            assertTrue(s_server.queued().contains("QUEUED task=5 trigger=2 CUSTOMER=ABCD PHOTO=0x00FF"));
            assertEquals(String.valueOf(TCERRORCODES.E_NOTFOUND), in.readLine());
            int queued = s_server.queued().size();
            out.write("X\nR five\n".getBytes(StandardCharsets.US_ASCII));
            assertTrue(Long.parseLong(in.readLine()) < 0);
            assertTrue(Long.parseLong(in.readLine()) < 0);
            assertEquals(queued, s_server.queued().size());
        }
    }

    /**
     * The AES and DES files are consumed and removed; 4145 and 4445 decode to AE and DE. With the
     * stub stopped, a new file must survive the logged connection failure, then disappear once the
     * stub is back.
     */
    @Test
    public void queueFilesAreQueuedAndDeletedOnceTheServerIsUp() throws Exception
    {
        File aes = cacheFile("AES", "V CUSTOMER 4145", "R 5 1 6");
        File des = cacheFile("DES", "V CUSTOMER 4445", "R 5 1 7");
        AgentTestSupport.await("cache files queued", () -> !aes.exists() && !des.exists());
        assertTrue(s_server.queued().containsAll(Arrays.asList("QUEUED task=5 trigger=6 CUSTOMER=AE", "QUEUED task=5 trigger=7 CUSTOMER=DE")));
        s_server.stop();
        File kept;
        try
        {
            kept = cacheFile("AES", "R 5 1 8");
            AgentTestSupport.await("failed connection logged", () -> AgentTestSupport.read(new File(s_dir, "TCOraAgent.log"))
                    .contains("Cannot connect to the TaskCentre server"));
            assertTrue(kept.exists());
        }
        finally
        {
            // Restarting in finally keeps the stub up for the remaining tests and for stopAgent,
            // even when an assertion above fails.
            s_server.start();
        }
        AgentTestSupport.await("kept file queued", () -> !kept.exists());
        assertTrue(s_server.queued().contains("QUEUED task=5 trigger=8"));
    }

    /**
     * "V CUSTOMER" with no hex adds zero bytes, and parsing an R line leaves the variables as they
     * are, since only run resets them. The expected bytes are a count of 2, then CUSTOMER as type
     * 0 with length 4 and ABCD, then PHOTO as type 1 | 3 << 16 with length 2 and 00 FF.
     */
    @Test
    public void parseAppendsTextKeepsBinaryOptAndRejectsMalformedLines()
    {
        TCVariables variables = new TCVariables();
        for (String line : new String[] { "V CUSTOMER 414243", "V CUSTOMER", "V CUSTOMER 44", "B PHOTO 3 00ff" })
            assertNull(TCReqHandler.parse(line, variables));
        assertArrayEquals(new int[] { 5, 2 }, TCReqHandler.parse("R 5 1 2", variables));
        byte[] expected = TCUtils.concat(TCUtils.int2bytes(2), TCUtils.string2bytes("CUSTOMER"), TCUtils.int2bytes(0), TCUtils.int2bytes(4),
                "ABCD".getBytes(StandardCharsets.US_ASCII), TCUtils.string2bytes("PHOTO"), TCUtils.int2bytes(1 | 3 << 16), TCUtils.int2bytes(2),
                new byte[] { 0, -1 });
        assertArrayEquals(expected, variables.getBytes());
        for (String bad : new String[] { "X", "", "V", "R five", "R 5 1", "R 5 x 2", "R 5 1 2 3", "V A 4", "V A zz", "V A 41 42", "B P", "B P x 00" })
        {
            try
            {
                TCReqHandler.parse(bad, variables);
                fail(bad);
            }
            catch (IllegalArgumentException e)
            {
                // Each rejected line must leave the serialized variables unchanged, showing that
                // parse validates before it adds anything.
                assertArrayEquals(bad, expected, variables.getBytes());
            }
        }
    }

    /**
     * The round trip requires TCQueueThread.decrypt to return each message without the DES padding
     * spaces. The string checks then tie the Java settings to those spliced into the AES and DES
     * bodies.
     */
    @Test
    public void cacheLinesDecryptWithTheKeyIvAndPaddingOfThePackageBodies() throws Exception
    {
        for (String cipherName : new String[] { "AES", "DES" })
            for (String message : new String[] { "R 5 1 2", "V CUSTOMER 414243", "B PHOTO 0 00FF" })
                assertEquals(message, TCQueueThread.decrypt(cipherName, cache(cipherName, message)));
        String key = new String(TCUtils.KEY, StandardCharsets.US_ASCII);
        for (String text : new String[] { "PUT_LINE(f, 'AES')", "ENCRYPT_AES128 + DBMS_CRYPTO.CHAIN_CBC + DBMS_CRYPTO.PAD_PKCS5",
                "CAST_TO_RAW('" + key + "'), HEXTORAW(RPAD('0', 32, '0'))" })
            assertTrue(text, TCQueries.AGENTAPI_PACKAGE_BODY.contains(text));
        for (String text : new String[] { "PUT_LINE(f, 'DES')", "DBMS_OBFUSCATION_TOOLKIT.DESEncrypt(",
                "m || RPAD(' ', MOD(8 - MOD(LENGTHB(m), 8), 8))", "key => UTL_RAW.CAST_TO_RAW('" + key.substring(0, 8) + "'))" })
            assertTrue(text, TCQueries.AGENTAPI_PACKAGE_BODY_DES.contains(text));
    }
}
