package hr.taltalix.eftpos.comm;

import hr.taltalix.eftpos.EftPosCommException;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

/**
 * The line to a terminal, opened for each transaction and closed after it. toString() names the
 * port for the log.
 */
public interface EftPosComm
{
	void open() throws EftPosCommException;

	void close();

	InputStream getInputStream() throws EftPosCommException;

	OutputStream getOutputStream() throws EftPosCommException;

	void setReadTimeout(TimeUnit unit, long value) throws EftPosCommException;
}
