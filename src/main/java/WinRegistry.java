/*
 * Looks up a string value by running reg query and scanning its merged output for a line that
 * starts with the value name and contains REG_SZ. Any root other than HKLM is queried as HKCU. A
 * missing value, a non-string type or any failure yields null, and the last matching line wins.
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;

/* Reads Windows registry values through the system's reg command. */
class WinRegistry
{
    public static final int HKEY_CURRENT_USER = 0x80000001;
    public static final int HKEY_LOCAL_MACHINE = 0x80000002;

    public static String readString(int hkey, String key, String valueName)
    {
        String root = hkey == HKEY_LOCAL_MACHINE ? "HKLM" : "HKCU";
        try
        {
            Process p = new ProcessBuilder("reg", "query", root + "\\" + key, "/v", valueName)
                    .redirectErrorStream(true).start();
            BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String value = null;
            String line;
            while ((line = reader.readLine()) != null)
            {
                int i = line.indexOf("REG_SZ");
                if (i >= 0 && line.trim().startsWith(valueName))
                    value = line.substring(i + 6).trim();
            }
            p.waitFor();
            return value;
        }
        catch (Exception e)
        {
            return null;
        }
    }
}
