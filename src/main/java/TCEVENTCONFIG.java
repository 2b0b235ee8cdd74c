/*
 * Reads one trigger step from a TCData block into public fields: the Oracle connection details,
 * the trigger name and script, and two CRC values. A missing required chunk raises
 * TCChunkNOTFoundException. The stored password is decrypted through TCUtils.decrypt, and any
 * cipher failure from that call passes straight out of the constructor.
 */
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/* One Oracle trigger step of a task, read from the step's chunks. */
class TCEVENTCONFIG
{
    public String CT_NAME;
    public String ORATRIGCT_ORAHOST;
    public int ORATRIGCT_ORAPORT;
    public String ORATRIGCT_SID;
    public String ORATRIGCT_LOGINNAME;
    public String ORATRIGCT_PASSWORD;
    public String ORATRIGCT_CONNECTAS;
    public String ORATRIGCT_TRIGGERNAME;
    public String ORATRIGCT_SCRIPT;
    public long ORATRIGCT_CRC1;
    public long ORATRIGCT_CRC2;

    TCEVENTCONFIG(TCData data) throws InvalidKeyException, NoSuchPaddingException, InvalidAlgorithmParameterException,
            NoSuchAlgorithmException, IllegalBlockSizeException, BadPaddingException, TCChunkNOTFoundException,
            TCInvalidParameterException, TCNullParameterException
    {
        // A null block is rejected as an invalid parameter, not as a null one.
        if (data == null)
            throw new TCInvalidParameterException();
        CT_NAME = data.getTextChunk(TChunks.CT_NAME);
        ORATRIGCT_ORAHOST = data.getTextChunk(TChunks.ORATRIGCT_ORAHOST);
        ORATRIGCT_ORAPORT = data.getIntChunk(TChunks.ORATRIGCT_ORAPORT);
        ORATRIGCT_SID = data.getTextChunk(TChunks.ORATRIGCT_SID);
        ORATRIGCT_LOGINNAME = data.getTextChunk(TChunks.ORATRIGCT_LOGINNAME);
        byte[] password = data.getChunk(TChunks.ORATRIGCT_PASSWORD);
        if (password == null)
            throw new TCChunkNOTFoundException();
        ORATRIGCT_PASSWORD = new String(TCUtils.decrypt(password), StandardCharsets.UTF_8);
        byte[] connectAs = data.getChunk(TChunks.ORATRIGCT_CONNECTAS);
        // CONNECTAS is the one optional chunk; when it is absent the field stays null, a value
        // TCJDBCServices.init accepts as "no internal_logon".
        ORATRIGCT_CONNECTAS = connectAs == null ? null : new String(connectAs, StandardCharsets.UTF_8);
        ORATRIGCT_TRIGGERNAME = data.getTextChunk(TChunks.ORATRIGCT_TRIGGERNAME);
        ORATRIGCT_SCRIPT = data.getTextChunk(TChunks.ORATRIGCT_SCRIPT);
        // Each CRC chunk may be 4 or 8 bytes; getLongChunk widens a 4-byte one.
        ORATRIGCT_CRC1 = data.getLongChunk(TChunks.ORATRIGCT_CRC1);
        ORATRIGCT_CRC2 = data.getLongChunk(TChunks.ORATRIGCT_CRC2);
    }
}
