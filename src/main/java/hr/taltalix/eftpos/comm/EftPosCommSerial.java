/*
 * Implements the terminal line over a named serial port through purejavacomm. The constructor only
 * stores the port name and line settings. open acquires the port, then applies baud rate, data
 * bits, stop bits, parity and flow control, and close releases it. The stream and timeout calls
 * use the port opened last, so they need a successful open first.
 */
package hr.taltalix.eftpos.comm;

import hr.taltalix.eftpos.EftPosCommException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import purejavacomm.CommPortIdentifier;
import purejavacomm.SerialPort;
import purejavacomm.UnsupportedCommOperationException;

/**
 * A serial port through purejavacomm; parity, stop bits and flow control are its constants. A read
 * that times out returns -1.
 */
public class EftPosCommSerial implements EftPosComm
{
	private String		portName;
	private int			baudRate;
	private int			dataBits;
	private int			stopBits;
	private int			parity;
	private int			flowControl;
	private SerialPort	port	= null;

	public EftPosCommSerial(String portName, int baudRate, int dataBits, int stopBits, int parity, int flowControl)
	{
		this.portName = portName;
		this.baudRate = baudRate;
		this.dataBits = dataBits;
		this.stopBits = stopBits;
		this.parity = parity;
		this.flowControl = flowControl;
	}

	@Override
	public void open() throws EftPosCommException
	{
		// Closing first releases a port left open by an earlier open, so open can be called again
		// for each transaction.
		close();
		try
		{
			// Waits up to 2000 ms for the port to become free; "EftPos" is the owner name given to
			// the port.
			port = (SerialPort) CommPortIdentifier.getPortIdentifier(portName).open("EftPos", 2000);
			port.setSerialPortParams(baudRate, dataBits, stopBits, parity);
			port.setFlowControlMode(flowControl);
		}
		catch (Exception e)
		{
			// Any failure, whether a missing port or rejected settings, closes the port so it is
			// not left held, and the cause goes into the message.
			close();
			throw new EftPosCommException("Nije uspjelo otvaranje porta " + portName + ": " + e);
		}
	}

	@Override
	public void close()
	{
		if (null != port)
		{
			port.close();
			port = null;
		}
	}

	@Override
	public InputStream getInputStream() throws EftPosCommException
	{
		try
		{
			return port.getInputStream();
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
			return port.getOutputStream();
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
			// The timeout is given to the port in milliseconds, so a 30-second value becomes
			// 30000.
			port.enableReceiveTimeout((int) unit.toMillis(value));
		}
		catch (UnsupportedCommOperationException e)
		{
			throw new EftPosCommException(e.getMessage());
		}
	}

	@Override
	public String toString()
	{
		return portName;
	}
}
