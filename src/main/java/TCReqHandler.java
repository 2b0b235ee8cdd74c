/*
 * run reads UTF-8 lines and passes each one to parse, which adds V and B data to a single
 * TCVariables; such lines get no answer. An R line calls queueTask, which connects to the server,
 * queues the task with the gathered variables and closes the connection. Its result is written
 * back and a fresh TCVariables starts. A malformed line is answered with E_INVALIDARG and logged,
 * but it keeps the variables gathered so far. init must run before the thread starts, since every
 * log call uses the event log it sets.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/* Serves one connection of the Oracle package: message lines; each R line is answered with the hResult of its task. */
class TCReqHandler extends Thread
{
    private final Socket m_socket;
    private final TCAgentOraConfig m_agentConfig;
    private TCEventLogServices m_eventLogServices;

    public TCReqHandler(Socket socket, TCAgentOraConfig agentConfig)
    {
        m_socket = socket;
        m_agentConfig = agentConfig;
    }

    public long init(TCEventLogServices eventLogServices)
    {
        m_eventLogServices = eventLogServices;
        return TCERRORCODES.S_OK;
    }

    /**
     * The pattern requires an even number of hex digits, so "4" or "zz" fails here as
     * IllegalArgumentException; an empty string passes and decodes to no bytes.
     */
    private static byte[] hex(String hex)
    {
        if (!hex.matches("([0-9A-Fa-f]{2})*"))
            throw new IllegalArgumentException("bad hex");
        return TCUtils.hex2bytes(hex);
    }

    /* One message: "V name hex" and "B name opt hex" add to variables (the hex may be empty or missing),
       "R taskid ver step" gives {taskid, step}; IllegalArgumentException when malformed. */
    static int[] parse(String line, TCVariables variables)
    {
        // A limit of -1 keeps trailing empty fields, so "V X ", which the package sends for a NULL
        // value, splits into three fields with empty hex rather than two. Every check or
        // conversion that can fail runs before variables is touched, so a rejected line adds
        // nothing.
        String[] f = line.split(" ", -1);
        if (f[0].equals("V") && (f.length == 2 || f.length == 3))
            variables.addText(f[1], new String(hex(f.length == 3 ? f[2] : ""), StandardCharsets.UTF_8));
        else if (f[0].equals("B") && (f.length == 3 || f.length == 4))
            variables.addBinary(f[1], Integer.parseInt(f[2]), hex(f.length == 4 ? f[3] : ""));
        else if (f[0].equals("R") && f.length == 4)
        {
            Integer.parseInt(f[2]); // ver: checked, not used
            // "R 5 1 2" yields {5, 2}; queueTask passes the step as QueueTask's second argument.
            return new int[] { Integer.parseInt(f[1]), Integer.parseInt(f[3]) };
        }
        else
            throw new IllegalArgumentException("unknown letter or wrong field count");
        // null tells run that the line only added data and needs no answer.
        return null;
    }

    private long queueTask(int[] task, TCVariables variables)
    {
        TCClientConnectorServices connector = TCLogonHelper.connectServer(m_agentConfig, 3);
        // When the connection fails, the helper's stored hResult becomes the answer.
        if (connector == null)
            return TCLogonHelper.m_hResult;
        try
        {
            return connector.QueueTask(task[0], task[1], variables);
        }
        catch (Exception e)
        {
            m_eventLogServices.createLogEntry("Oracle Agent Request Handler", TCEVENTLOGTYPE.LT_ERROR,
                    "QueueTask " + task[0] + " failed: " + e, TCERRORCODES.E_FAIL, false);
            return TCERRORCODES.E_FAIL;
        }
        finally
        {
            connector.close();
        }
    }

    public void run()
    {
        TCVariables variables = new TCVariables();
        try
        {
            BufferedReader in = new BufferedReader(new InputStreamReader(m_socket.getInputStream(), StandardCharsets.UTF_8));
            OutputStream out = m_socket.getOutputStream();
            String line;
            while ((line = in.readLine()) != null)
            {
                long hResult;
                try
                {
                    int[] task = parse(line, variables);
                    if (task == null)
                        continue;
                    hResult = queueTask(task, variables);
                    // Replaced after every queued task, whether it succeeded or not, so data never
                    // carries over to the next R line.
                    variables = new TCVariables();
                }
                catch (IllegalArgumentException e)
                {
                    hResult = TCERRORCODES.E_INVALIDARG;
                    m_eventLogServices.createLogEntry("Oracle Agent Request Handler", TCEVENTLOGTYPE.LT_ERROR, "Malformed message ("
                            + e.getMessage() + "): " + (line.length() > 80 ? line.substring(0, 80) + "..." : line), hResult, false);
                }
                // Each R line and each malformed line is answered with a decimal line. The line is
                // flushed at once because RunTask waits in GET_LINE for it.
                out.write((hResult + "\n").getBytes(StandardCharsets.US_ASCII));
                out.flush();
            }
        }
        catch (IOException e)
        {
            // A read or write failure ends the thread; finally then closes the socket and ignores
            // a failing close.
            m_eventLogServices.createLogEntry("Oracle Agent Request Handler", TCEVENTLOGTYPE.LT_ERROR,
                    "Connection failed: " + e.getMessage(), TCERRORCODES.E_FAIL, false);
        }
        finally
        {
            try
            {
                m_socket.close();
            }
            catch (IOException e)
            {
            }
        }
    }
}
