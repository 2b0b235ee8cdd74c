/*
 * In-process checks of the wire and storage formats that the agent's server commands share. A
 * packet is a 14-byte header followed by a payload. The header holds the command in bytes 0..1, a
 * little-endian payload length at offset 2, an hResult at offset 6 and an encryption flag at
 * offset 10. Entry data is a length-prefixed list of tagged chunks, and an entry id is 24 bytes of
 * type, GUID and sequence. peer runs a throwaway socket server that answers with fixed bytes, so a
 * client call can be judged by the request it sent.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;

/* The rules the server commands rest on: packet framing, TLV chunks, entry ids, oraconfig.cfg. */
public class ProtocolTest
{
    /**
     * One entry id is used both as entry and as parent in requests, and as the 24-byte payload in
     * the framing test.
     */
    private static final TCIWENTRYID ID = new TCIWENTRYID(TCENTRYTYPE.ET_ACTIONPROVDATA, TCGUIDENTRYTYPE.ETGUID_TCORAAGENT_GUID_GLOBAL, 9);

    private static TCCreateEntryReplyPacket receive(byte[] packet) throws Exception
    {
        TCCreateEntryReplyPacket reply = new TCCreateEntryReplyPacket();
        // Rebuilds a received packet in two steps: it attaches the 14-byte header, checks that the
        // header's length field equals the number of bytes after it, then appends the rest.
        reply.attach(Arrays.copyOf(packet, 14));
        assertEquals(packet.length - 14, reply.getLength());
        reply.append(Arrays.copyOfRange(packet, 14, packet.length), true);
        return reply;
    }

    /* runs call against a peer on a free port that reads one request on each connection and answers reply; gives the last request */
    private static byte[] peer(TCAgentOraConfig config, byte[] reply, Callable<?> call) throws Exception
    {
        List<Socket> sockets = new ArrayList<Socket>();
        // A one-element array lets the accept thread hand the last request back; sockets is filled
        // by that thread too and read only after join.
        byte[][] last = new byte[1][];
        try (ServerSocket server = new ServerSocket(0))
        {
            // Binding port 0 picks a free port, and the config is pointed at it before call runs,
            // so the client under test connects here.
            config.m_tcServer = "localhost";
            config.m_tcPort = server.getLocalPort();
            Thread thread = new Thread(() -> {
                try
                {
                    while (true)
                    {
                        Socket socket = server.accept();
                        sockets.add(socket);
                        DataInputStream in = new DataInputStream(socket.getInputStream());
                        byte[] request = new byte[14];
                        in.readFully(request);
                        // Reads the header, takes the payload length from offset 2, then widens
                        // the buffer and reads exactly that many bytes; a header with 24 at offset
                        // 2 gives a 38-byte request.
                        request = Arrays.copyOf(request, 14 + TCUtils.bytes2int(request, 2));
                        in.readFully(request, 14, request.length - 14);
                        last[0] = request;
                        // Each connection gets one request read and the same reply written, so a
                        // client that reconnects is simply accepted again.
                        socket.getOutputStream().write(reply);
                    }
                }
                catch (IOException closed)
                {
                }
            });
            thread.start();
            try
            {
                call.call();
            }
            finally
            {
                // Closing the server socket makes the blocked accept throw IOException, which ends
                // the thread so join returns; the accepted sockets are closed only after that.
                server.close();
                thread.join();
                for (Socket socket : sockets)
                    socket.close();
            }
        }
        return last[0];
    }

    @Test
    public void saveEntrySendsTheEncryptionFlagItIsGiven() throws Exception
    {
        TCAgentOraConfig config = new TCAgentOraConfig();
        // The reply is a bare 14-byte header with command bytes 0x02, 0x02 and zero hResult and
        // length, which is enough for SaveEntry to return 0.
        byte[] request = peer(config, Arrays.copyOf(new byte[] { 0x02, 0x02 }, 14), () -> {
            TCClientConnectorServices client = new TCClientConnectorServices(config, false);
            assertEquals(0L, client.SaveEntry(TCSTORETYPE.STYP_CONFIG, ID, ID, 1, new TCData()));
            client.close();
            return null;
        });
        // The payload is decrypted, and the 4-byte integer at offset 52 must be 1, the value
        // passed as SaveEntry's fourth argument.
        assertEquals(1, TCUtils.bytes2int(TCUtils.decrypt(Arrays.copyOfRange(request, 14, request.length)), 52));
    }

    @Test
    public void logonFailingOnTheSlaveServerToo() throws Exception
    {
        TCAgentOraConfig config = new TCAgentOraConfig();
        // With resilience on and master and slave both pointing at the peer, the logon is tried
        // against each and gets the empty reply each time; connectServer must then give null.
        config.m_ResilienceOn = 1;
        config.m_MasterSvr = config.m_SlaveSvr = "localhost";
        peer(config, new byte[14], () -> { // a reply to no command
            assertNull(TCLogonHelper.connectServer(config, 1));
            return null;
        });
    }

    @Test
    public void packetsAreFramedAndTheEncryptedPayloadComesBack() throws Exception
    {
        TCPacket packet = new TCPacket();
        packet.build(0x0201, ID.getBytes());
        byte[] plain = packet.getHeader();
        // A 24-byte payload for command 0x0201 gives 0x01, 0x02 in bytes 0..1 and 24 at offset 2,
        // with every other header byte zero for a plain packet.
        assertArrayEquals(new byte[] { 0x01, 0x02, 24, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, Arrays.copyOf(plain, 14));

        byte[] encrypted = packet.getEncrypted();
        // The encrypted packet sets the flag at offset 10 to 1 and changes the 24 payload bytes,
        // yet receive must still return the original entry id.
        assertEquals(1, TCUtils.bytes2int(encrypted, 10));
        assertFalse(Arrays.equals(ID.getBytes(), Arrays.copyOfRange(encrypted, 14, 38)));
        TCCreateEntryReplyPacket reply = receive(encrypted);
        assertEquals(0x0201, reply.getCommand());
        assertArrayEquals(ID.getBytes(), reply.getEntryID().getBytes());

        // A failure reply is built from the plain header by zeroing the length and writing an
        // error hResult at offset 6; the reply must report E_NOTFOUND and carry no entry id.
        byte[] failed = Arrays.copyOf(plain, 14);
        TCUtils.copy(failed, TCUtils.int2bytes(0), 0, 2, 4);
        TCUtils.copy(failed, TCUtils.int2bytes(0x80070002), 0, 6, 4);
        reply = receive(failed);
        assertEquals(TCERRORCODES.E_NOTFOUND, reply.gethResult());
        assertNull(reply.getEntryID());
    }

    @Test
    public void chunksAreFoundByTagAndMissingOnesAreTold() throws Exception
    {
        TCData data = new TCData();
        data.AddChunk("COMP", "host");
        data.AddChunk("POLI", 300);
        data.AddChunk("CRC1", 1L << 40);
        byte[] bytes = data.getBytes();
        // getBytes prefixes the chunk list with its own length, so the total minus 4 must equal
        // that prefix; attach is given the list without the prefix.
        assertEquals(bytes.length - 4, TCUtils.bytes2int(bytes, 0));

        TCData read = new TCData();
        read.attach(Arrays.copyOfRange(bytes, 4, bytes.length));
        assertEquals("host", read.getTextChunk("COMP"));
        // The int chunk 300 also reads back through getLongChunk, and a value above 32 bits
        // survives the round trip.
        assertEquals(300L, read.getLongChunk("POLI"));
        assertEquals(1L << 40, read.getLongChunk("CRC1"));
        // A missing tag gives null from getChunk but TCChunkNOTFoundException from the typed
        // getter.
        assertNull(read.getChunk("DSBL"));
        try
        {
            read.getIntChunk("DSBL");
            fail();
        }
        catch (TCChunkNOTFoundException e)
        {
        }
        try
        {
            // Cutting off the last byte must make attach throw TCEntryDataException.
            read.attach(Arrays.copyOfRange(bytes, 4, bytes.length - 1));
            fail();
        }
        catch (TCEntryDataException e)
        {
        }
    }

    @Test
    public void entryIdsAreTypeGuidAndSeq() throws Exception
    {
        byte[] bytes = ID.getBytes();
        assertEquals(24, bytes.length);
        // Layout: type code at offset 0, GUID bytes at 4..19, sequence at 20..23.
        assertEquals(TCENTRYTYPE.ET_ACTIONPROVDATA.m_internal, TCUtils.bytes2int(bytes, 0));
        assertArrayEquals(TCGUIDENTRYTYPE.ETGUID_TCORAAGENT_GUID_GLOBAL.getBytes(), Arrays.copyOfRange(bytes, 4, 20));
        assertEquals(9, TCUtils.bytes2int(bytes, 20));
        TCIWENTRYID id = new TCIWENTRYID();
        id.attach(bytes);
        assertEquals(TCENTRYTYPE.ET_ACTIONPROVDATA.m_internal, id.getEntryType().m_internal);
        assertEquals(9, id.getSeq());
        try
        {
            // attach rejects a buffer one byte short of 24.
            id.attach(new byte[23]);
            fail();
        }
        catch (TCEntryDataException e)
        {
        }
    }

    @Test
    public void configurationIsReadWrittenAndChangesAreTold() throws Exception
    {
        File dir = AgentTestSupport.workDir();
        TCAgentOraConfigServices services = new TCAgentOraConfigServices();
        services.init(new File(dir, "missing.cfg").getPath());
        // A missing file makes read return a non-zero code.
        assertTrue(services.read(new TCAgentOraConfig()) != 0L);

        services.init(new File(dir, "oraconfig.cfg").getPath());
        TCAgentOraConfig config = new TCAgentOraConfig();
        assertEquals(0L, services.read(config));
        assertEquals("localhost", config.m_tcServer);
        assertEquals(4222, config.m_tcPort);
        services.write(config);
        // changed is called on the class. Writing back unchanged values leaves it false, while a
        // new entry id and name make it true.
        assertFalse(TCAgentOraConfigServices.changed());

        config.m_eidAgent = ID;
        config.m_agentName = "OraAgent8";
        services.write(config);
        assertTrue(TCAgentOraConfigServices.changed());
        TCAgentOraConfig again = new TCAgentOraConfig();
        // Reading the file again must give back the name and the entry id bytes that were written.
        services.read(again);
        assertEquals("OraAgent8", again.m_agentName);
        assertArrayEquals(ID.getBytes(), again.m_eidAgent.getBytes());
    }
}
