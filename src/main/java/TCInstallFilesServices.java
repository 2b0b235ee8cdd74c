/*
 * Copies an install package tree into an agent folder and deletes that folder again. One Init form
 * only names a folder. The other sets the agent folder to a TCOracleAgent subfolder of the
 * destination and records the package path that Copy reads. Copy walks the package recursively,
 * creating folders and overwriting files. Remove deletes depth-first and reports what it could not
 * delete.
 */
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/* Copies the install media into the agent folder and removes it again. */
class TCInstallFilesServices
{
    private File m_folder;
    private File m_agentFolder;
    private String m_osPackage;

    public void Init(String agentFolder, String jarName)
    {
        m_folder = new File(agentFolder);
        m_agentFolder = m_folder;
    }

    public void Init(String destination, String osPackage, String oemName)
    {
        m_folder = new File(destination);
        m_agentFolder = new File(m_folder, "TCOracleAgent");
        m_osPackage = osPackage;
    }

    public boolean AgentDirExists()
    {
        return m_folder.isDirectory();
    }

    public void Copy() throws IOException
    {
        copyTree(new File(m_osPackage), m_agentFolder);
    }

    private void copyTree(File source, File destination) throws IOException
    {
        if (!source.isDirectory())
        {
            CopyFile(source.getPath(), destination.getPath());
            return;
        }
        destination.mkdirs();
        String[] names = source.list();
        for (int i = 0; i < names.length; i++)
            copyTree(new File(source, names[i]), new File(destination, names[i]));
    }

    public void CopyFile(String source, String destination) throws IOException
    {
        File src = new File(source);
        if (!src.isFile())
            throw new FileNotFoundException(source);
        File dst = new File(destination).getAbsoluteFile();
        // Missing parent folders are created, so CopyFile also works when called directly with a
        // new target path.
        dst.getParentFile().mkdirs();
        Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
        if (src.canExecute())
            dst.setExecutable(true, false);
    }

    public String Remove()
    {
        StringBuilder failed = new StringBuilder();
        if (m_agentFolder.exists())
            remove(m_agentFolder, failed);
        return failed.toString().trim();
    }

    private void remove(File file, StringBuilder failed)
    {
        // Symbolic links are not followed, so the link itself is deleted and never the files it
        // points to.
        File[] children = Files.isSymbolicLink(file.toPath()) ? null : file.listFiles();
        if (children != null)
            for (int i = 0; i < children.length; i++)
                remove(children[i], failed);
        // Children go first because a folder must be empty before it can be deleted; e.g. a folder
        // holding one undeletable file leaves both paths in the list.
        if (!file.delete())
            failed.append(file.getPath()).append(' ');
    }
}
