package hr.taltalix.eftpos;

import hr.taltalix.eftpos.comm.EftPosComm;

import java.util.concurrent.TimeUnit;

/**
 * A card terminal: one transaction at a time is created, filled in through Transaction, started
 * and then read back through Response.
 */
public interface EftPos
{
	Transaction createTransaction(int transactionType) throws EftPosInvalidDataException, EftPosThreadException;

	Transaction getCurrentTransaction();

	void startTransaction() throws EftPosThreadException, EftPosCommException, EftPosInvalidDataException;

	void stopTransaction() throws EftPosThreadException;

	Response getTransactionResponse();

	void setComm(EftPosComm comm) throws EftPosThreadException;

	void setPosTimeOut(TimeUnit unit, long value) throws EftPosThreadException;

	void setDebug(boolean debug);

	boolean getDebug();

	String getParameter(String name);

	void setParameter(String name, String value);
}
