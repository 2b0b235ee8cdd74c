/*
 * Wraps a TCP connection to a server given by host name and port. It sends packets either as raw
 * header bytes or encrypted, and reads each reply as a fixed 14-byte header followed by a body
 * whose length that header gives. The connection opens in the constructor, so an instance is
 * connected from creation until Close.
 */
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

class TCSocket
{
    TCSocket(String address, int port) throws UnknownHostException, IOException
    {
    	m_Port = port;
    	m_Address = address;
    	
    	// Connects at once, so an unknown host or a refused connection propagates out of the
    	// constructor.
    	reConnect();
    }
    
    private void reConnect() throws UnknownHostException, IOException
    {
    	InetAddress adress = InetAddress.getByName(m_Address);
    	
		TCSynchronizedOutput.display(String.format("Connecting to %s (TID:%d)", adress.toString(), Thread.currentThread().getId()));

		m_Socket = new Socket(adress, m_Port);
    	// Keep-alive lets the OS detect a dead peer on long idle connections.
    	m_Socket.setKeepAlive(true);
        m_is = m_Socket.getInputStream();
        m_os = m_Socket.getOutputStream();
    }
    
    /**
     * Writes the whole packet in one call: getEncrypted for the encrypted form, or getHeader,
     * whose buffer holds both header and payload.
     */
    public void sendPacket(TCPacket packet, boolean encrypt) throws TCBufferTooSmallException, InvalidKeyException, NoSuchPaddingException,
            InvalidAlgorithmParameterException, NoSuchAlgorithmException, IllegalStateException, IllegalBlockSizeException,
            BadPaddingException, IOException, TCNullParameterException, TCUnexpectedException
    {
    	if (encrypt)
    		m_os.write(packet.getEncrypted());
    	else
    		m_os.write(packet.getHeader());
    }
    
    /**
     * Returns exactly size bytes, or throws EOFException if the stream ends first. The buffer
     * starts at no more than 8192 bytes and doubles, capped at size, only as data arrives, so a
     * large length is not allocated up front; for example, size 20000 grows from 8192 to 16384 to
     * 20000.
     */
    private byte[] read(int size) throws IOException
    {
        int numberRead = 0;
        int bufferOffset = 0;
        byte buf[] = new byte[Math.min(size, 8192)];
        
        while (bufferOffset < size) 
        {
            if (bufferOffset == buf.length)
                buf = Arrays.copyOf(buf, (int) Math.min(size, 2L * buf.length));

            numberRead = m_is.read(buf, bufferOffset, buf.length - bufferOffset);

            if (numberRead == -1)
                throw new EOFException();
            
            bufferOffset += numberRead;
        }
        
        return buf;
    }
    
    public void receivePacket(TCReplyPacket packet, boolean decrypt) throws IOException, TCInvalidPacketException, TCNullParameterException,
            InvalidKeyException, NoSuchPaddingException, InvalidAlgorithmParameterException, NoSuchAlgorithmException, IllegalStateException,
                        IllegalBlockSizeException, BadPaddingException
    {
        byte buf[] = null;
        
        // fixed-size packet header
        buf = read(14);
        
        // attach takes in the header so that getLength can report the body size.
        packet.attach(buf);
        
        int length = packet.getLength();
        // A negative length is rejected before any body read.
        if (length < 0)
            throw new TCInvalidPacketException();
        
        buf = read(length);
        
        packet.append(buf, decrypt);
        
        // The command in the received header must equal the one the reply class expects, so a
        // reply of the wrong type is rejected.
        if (packet.getCommandID() != packet.getCommand())
            throw new TCInvalidPacketException();
    }
    
    public void Close() throws IOException
    {
    	m_Socket.close();
    }
    
    private InputStream m_is = null;
    private OutputStream m_os;
    private String m_Address;
    private int m_Port;
    private Socket m_Socket = null;
}
