/*
 * body() assembles one PL/SQL package body from shared parts: a Wrt procedure built from a
 * cipher-specific encryption expression, the fixed direct procedures, each cache function in CACHE
 * order, and CloseCache. The three constants differ only in the arguments they pass. AES and DES
 * write the cipher name as a queue file's first line and encrypt every later line, while the
 * variant without a cipher keeps every signature but has each cache function return -1. The V, B
 * and R lines built here are the ones TCReqHandler.parse reads.
 */
import java.nio.charset.StandardCharsets;

/* Bodies of the agent API package; TCECPThread replaces TCAGENTAPI450, _host_, 1234567890 and TCAGENTORACACHEFOLDER.
   Direct calls send message lines over UTL_TCP, Cache* calls write them encrypted, one hex line each, to a queue file. */
class TCQueries
{
    /**
     * KEY's bytes as text, so they can be spliced into the PL/SQL string literals below; the DES
     * body takes only its first 8 characters.
     */
    private static final String KEY = new String(TCUtils.KEY, StandardCharsets.US_ASCII);

    /**
     * Snd sends to the queue file when q is TRUE and onto the connection otherwise. SndT sends
     * text in 1000-character slices converted to AL32UTF8 hex, and SndB sends BLOBs in 4000-byte
     * slices. Both loops send at least once, so a NULL or empty value still yields one line with
     * empty hex. A 2500-character value yields three V lines, with i at 1, 1001 and 2001, which
     * the agent appends under one name.
     */
    private static final String DIRECT =
        "PROCEDURE Snd(q BOOLEAN, m VARCHAR2) IS i PLS_INTEGER; BEGIN IF q THEN Wrt(m); ELSE i := UTL_TCP.WRITE_LINE(c, m); END IF; END;\n"
        + "FUNCTION Hx(s VARCHAR2) RETURN VARCHAR2 IS BEGIN RETURN RAWTOHEX(UTL_RAW.CAST_TO_RAW(CONVERT(s, 'AL32UTF8'))); END;\n"
        + "PROCEDURE SndT(q BOOLEAN, v VARCHAR2, d CLOB CHARACTER SET ANY_CS) IS i INTEGER := 1; BEGIN\n"
        + "LOOP Snd(q, 'V ' || v || ' ' || Hx(DBMS_LOB.SUBSTR(d, 1000, i))); i := i + 1000;"
        + " EXIT WHEN i > NVL(DBMS_LOB.GETLENGTH(d), 0); END LOOP; END;\n"
        + "PROCEDURE SndB(q BOOLEAN, v VARCHAR2, d BLOB, o PLS_INTEGER) IS i INTEGER := 1; BEGIN\n"
        + "LOOP Snd(q, 'B ' || v || ' ' || NVL(o, 0) || ' ' || RAWTOHEX(DBMS_LOB.SUBSTR(d, 4000, i))); i := i + 4000;"
        + " EXIT WHEN i > NVL(DBMS_LOB.GETLENGTH(d), 0); END LOOP; END;\n"
        + "PROCEDURE LogIn IS BEGIN c := UTL_TCP.OPEN_CONNECTION('_host_', 1234567890); END;\n"
        + "PROCEDURE LogOut IS BEGIN UTL_TCP.CLOSE_CONNECTION(c); END;\n"
        + "PROCEDURE SetVariable(VarName VARCHAR2, Data IN VARCHAR2) IS BEGIN SndT(FALSE, VarName, Data); END;\n"
        + "PROCEDURE SetCLOBVariable(VarName VARCHAR2, Data CLOB CHARACTER SET ANY_CS) IS BEGIN SndT(FALSE, VarName, Data); END;\n"
        + "PROCEDURE SetBLOBVariable(VarName VARCHAR2, Data BLOB, Opt PLS_INTEGER) IS BEGIN SndB(FALSE, VarName, Data, Opt); END;\n"
        + "PROCEDURE RunTask(TaskID NUMBER, Ver NUMBER, Step NUMBER) IS r VARCHAR2(40); BEGIN\n"
        + "Snd(FALSE, 'R ' || TaskID || ' ' || Ver || ' ' || Step); r := UTL_TCP.GET_LINE(c, TRUE); END;\n";

    /* signature, statements (%s = cipher name) */
    private static final String[][] CACHE = {
        { "FUNCTION InitCache RETURN NUMBER", "n := TO_CHAR(SYSTIMESTAMP, 'YYYYMMDDHH24MISSFF6') || RAWTOHEX(SYS_GUID());\n"
            + "f := UTL_FILE.FOPEN('TCAGENTORACACHEFOLDER', n || '.tmp', 'w', 32767); UTL_FILE.PUT_LINE(f, '%s');" },
        { "FUNCTION CacheSetVariable(VarName VARCHAR2, Data VARCHAR2) RETURN NUMBER", "SndT(TRUE, VarName, Data);" },
        { "FUNCTION CacheSetCLOBVariable(VarName VARCHAR2, Data CLOB CHARACTER SET ANY_CS) RETURN NUMBER", "SndT(TRUE, VarName, Data);" },
        { "FUNCTION CacheSetBLOBVariable(VarName VARCHAR2, Data BLOB, Opt PLS_INTEGER) RETURN NUMBER", "SndB(TRUE, VarName, Data, Opt);" },
        { "FUNCTION CacheRunTask(TaskID NUMBER, Ver NUMBER, Step NUMBER) RETURN NUMBER",
            "Snd(TRUE, 'R ' || TaskID || ' ' || Ver || ' ' || Step);" } };

    /* encryption = PL/SQL expression giving the RAW cipher text of m, cipher = its name; both null: no cache */
    private static String body(String encryption, String cipher)
    {
        String text = "CREATE OR REPLACE PACKAGE BODY TCAGENTAPI450 AS\nc UTL_TCP.CONNECTION;\nf UTL_FILE.FILE_TYPE;\nn VARCHAR2(80);\n"
            + "PROCEDURE Wrt(m VARCHAR2) IS BEGIN " + (cipher == null ? "NULL;" : "UTL_FILE.PUT_LINE(f, RAWTOHEX(" + encryption + "));")
            + " END;\n" + DIRECT;
        // With a cipher, every error inside a cache function becomes a -1 return instead of an
        // exception raised to the PL/SQL caller.
        for (String[] function : CACHE)
            text += function[0] + " IS BEGIN\n" + (cipher == null ? "RETURN -1;"
                : String.format(function[1], cipher) + " RETURN 0; EXCEPTION WHEN OTHERS THEN RETURN -1;") + " END;\n";
        // CloseCache renames only after closing, so a file carries the .que name only once it is
        // fully written.
        return text + "PROCEDURE CloseCache IS BEGIN " + (cipher == null ? "NULL;" : "UTL_FILE.FCLOSE(f);\n"
            + "UTL_FILE.FRENAME('TCAGENTORACACHEFOLDER', n || '.tmp', 'TCAGENTORACACHEFOLDER', n || '.que');") + " END;\nEND TCAGENTAPI450;\n";
    }

    static final String AGENTAPI_PACKAGE_BODY = body("DBMS_CRYPTO.ENCRYPT(UTL_RAW.CAST_TO_RAW(m),"
        + " DBMS_CRYPTO.ENCRYPT_AES128 + DBMS_CRYPTO.CHAIN_CBC + DBMS_CRYPTO.PAD_PKCS5,"
        + " UTL_RAW.CAST_TO_RAW('" + KEY + "'), HEXTORAW(RPAD('0', 32, '0')))", "AES");

    /**
     * Pads m with spaces to a multiple of 8 bytes, so 13 bytes get 3 spaces and 16 get none; the
     * spaces are encrypted along with the message.
     */
    static final String AGENTAPI_PACKAGE_BODY_DES = body("DBMS_OBFUSCATION_TOOLKIT.DESEncrypt("
        + "input => UTL_RAW.CAST_TO_RAW(m || RPAD(' ', MOD(8 - MOD(LENGTHB(m), 8), 8))),"
        + " key => UTL_RAW.CAST_TO_RAW('" + KEY.substring(0, 8) + "'))", "DES");

    static final String AGENTAPI_PACKAGE_BODY_NONE = body(null, null);
}
