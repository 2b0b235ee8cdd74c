import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/* Queues the tasks of the cache files (*.que) that the Oracle package writes into the queue folder. */
class TCQueueThread extends Thread
{
    private static final String SOURCE = "Oracle Agent Queue Processor";

    public long m_hResult = TCERRORCODES.S_OK;
    private TCAgentOraConfig m_agentConfig;
    private TCEventLogServices m_eventLogServices;
    private File m_folder;
    /**
     * Volatile because run reads it between files outside the lock.
     */
    private volatile boolean m_running = true;

    public long init(TCAgentOraConfig agentConfig, TCEventLogServices eventLogServices)
    {
        m_agentConfig = agentConfig;
        m_eventLogServices = eventLogServices;
        m_folder = new File(agentConfig.m_queueFolder);
        if (!m_folder.isDirectory() && !m_folder.mkdirs())
        {
            m_hResult = TCERRORCODES.E_FAIL;
            m_eventLogServices.createLogEntry(SOURCE, TCEVENTLOGTYPE.LT_ERROR, "Cannot create the queue folder " + m_folder, m_hResult, true);
        }
        return m_hResult;
    }

    public synchronized void shutdown()
    {
        m_running = false;
        notifyAll();
    }

    /**
     * Waits at least 1 ms, since wait(0) would block until notified. Returns false once shut down
     * or interrupted.
     */
    private synchronized boolean waitInterval()
    {
        try
        {
            if (m_running)
                wait(Math.max(m_agentConfig.m_pollingInterval, 1));
        }
        catch (InterruptedException e)
        {
            m_running = false;
        }
        return m_running;
    }

    /* one line of a cache file: hex of the encrypted message */
    static String decrypt(String cipherName, String line) throws Exception
    {
        byte[] data = TCUtils.hex2bytes(line);
        if (cipherName.equals("AES"))
            return new String(TCUtils.decrypt(data), StandardCharsets.UTF_8);
        if (!cipherName.equals("DES"))
            throw new IllegalArgumentException("unknown cipher " + cipherName);
        // NoPadding because the package pads with spaces rather than PKCS5. The spaces are
        // stripped afterwards, which also removes any trailing spaces the message itself had.
        Cipher cipher = Cipher.getInstance("DES/CBC/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Arrays.copyOf(TCUtils.KEY, 8), "DES"),
                new IvParameterSpec(TCUtils.hex2bytes("0123456789ABCDEF")));
        return new String(cipher.doFinal(data), StandardCharsets.UTF_8).replaceAll(" +$", "");
    }

    /* false when the server is unreachable: the file stays for the next pass */
    private boolean process(File file)
    {
        List<int[]> tasks = new ArrayList<int[]>();
        List<TCVariables> sets = new ArrayList<TCVariables>();
        try
        {
            // The first line is the cipher name written by InitCache. Each later line is one
            // encrypted message.
            List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.US_ASCII);
            TCVariables variables = new TCVariables();
            for (String line : lines.subList(1, lines.size()))
            {
                // Variables accumulate until parse returns a task, are bound to that task, and a
                // fresh set starts. Variables after the last task are dropped.
                int[] task = TCReqHandler.parse(decrypt(lines.get(0), line), variables);
                if (task != null)
                {
                    tasks.add(task);
                    sets.add(variables);
                    variables = new TCVariables();
                }
            }
        }
        catch (Exception e)
        {
            m_eventLogServices.createLogEntry(SOURCE, TCEVENTLOGTYPE.LT_ERROR, "Unreadable queue file " + file.getName() + ": " + e,
                    TCERRORCODES.E_INVALIDARG, false);
            // Returns true so later files are still processed. This file is left in place.
            return true;
        }
        if (!tasks.isEmpty())
        {
            TCClientConnectorServices connector = TCLogonHelper.connectServer(m_agentConfig, 3);
            if (connector == null)
            {
                m_eventLogServices.createLogEntry(SOURCE, TCEVENTLOGTYPE.LT_ERROR, "Cannot connect to the TaskCentre server",
                        TCLogonHelper.m_hResult, false);
                return false;
            }
            try
            {
                for (int i = 0; i < tasks.size(); i++)
                {
                    long hResult = connector.QueueTask(tasks.get(i)[0], tasks.get(i)[1], sets.get(i));
                    // A rejected task is logged but does not stop the rest, and the file is still
                    // deleted.
                    if (hResult != TCERRORCODES.S_OK)
                        m_eventLogServices.createLogEntry(SOURCE, TCEVENTLOGTYPE.LT_ERROR, "QueueTask " + tasks.get(i)[0] + " step "
                                + tasks.get(i)[1] + " from " + file.getName() + " failed", hResult, true);
                }
            }
            catch (Exception e)
            {
                m_eventLogServices.createLogEntry(SOURCE, TCEVENTLOGTYPE.LT_ERROR, "QueueTask from " + file.getName() + " failed: " + e,
                        TCERRORCODES.E_FAIL, false);
                // The file is kept, so on the next pass every task in it is queued again,
                // including those already sent.
                return false;
            }
            finally
            {
                connector.close();
            }
        }
        // Reached only when every task was handed over or there were none.
        if (!file.delete())
            m_eventLogServices.createLogEntry(SOURCE, TCEVENTLOGTYPE.LT_ERROR, "Cannot delete " + file.getName(), TCERRORCODES.E_FAIL, false);
        return true;
    }

    public void run()
    {
        while (waitInterval())
        {
            File[] files = m_folder.listFiles((dir, name) -> name.endsWith(".que"));
            // listFiles gives null when the folder is missing or unreadable. The next interval
            // tries again.
            if (files == null)
                continue;
            // Names begin with the creation timestamp, so files are processed in the order they
            // were written.
            Arrays.sort(files);
            for (File file : files)
                if (!m_running || !process(file))
                    break;
        }
    }
}
