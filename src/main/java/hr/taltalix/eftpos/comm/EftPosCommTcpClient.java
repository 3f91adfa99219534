/*
 * Implements the terminal line as a TCP client socket. open drops any earlier socket, then
 * connects to host and port within connectTimeout milliseconds, 2000 unless changed. The stream
 * and read-timeout calls act on that socket, and close drops it again. toString gives host:port,
 * which the connect error message uses.
 */
package hr.taltalix.eftpos.comm;

import hr.taltalix.eftpos.EftPosCommException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.TimeUnit;

/**
 * A TCP connection to the terminal. A read that times out throws SocketTimeoutException.
 */
public class EftPosCommTcpClient implements EftPosComm
{
	private String	host;
	private int		port;
	private int		connectTimeout	= 2000;
	private Socket	socket			= null;

	public EftPosCommTcpClient(String host, int port)
	{
		this.host = host;
		this.port = port;
	}

	/**
	 * Takes effect on the next open; 0 means connect waits with no limit, as Socket.connect
	 * defines.
	 */
	public void setConnectTimeout(int connectTimeout)
	{
		this.connectTimeout = connectTimeout;
	}

	@Override
	public void open() throws EftPosCommException
	{
		close();
		try
		{
			socket = new Socket();
			socket.connect(new InetSocketAddress(host, port), connectTimeout);
		}
		catch (IOException e)
		{
			// A failed connect leaves socket null rather than holding an unconnected socket.
			close();
			throw new EftPosCommException("Nije uspjelo spajanje na " + this + ": " + e.getMessage());
		}
	}

	@Override
	public void close()
	{
		if (null != socket)
		{
			try
			{
				// An error while closing is ignored, and socket is cleared in either case.
				socket.close();
			}
			catch (IOException e)
			{
			}
			socket = null;
		}
	}

	@Override
	public InputStream getInputStream() throws EftPosCommException
	{
		try
		{
			return socket.getInputStream();
		}
		catch (IOException e)
		{
			throw new EftPosCommException(e.getMessage());
		}
	}

	@Override
	public OutputStream getOutputStream() throws EftPosCommException
	{
		try
		{
			return socket.getOutputStream();
		}
		catch (IOException e)
		{
			throw new EftPosCommException(e.getMessage());
		}
	}

	@Override
	public void setReadTimeout(TimeUnit unit, long value) throws EftPosCommException
	{
		try
		{
			// 0 ms makes reads block with no limit; any other value makes a read that waits longer
			// throw.
			socket.setSoTimeout((int) unit.toMillis(value));
		}
		catch (IOException e)
		{
			throw new EftPosCommException(e.getMessage());
		}
	}

	@Override
	public String toString()
	{
		return host + ":" + port;
	}
}
