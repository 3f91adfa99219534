/*
 * Drives a payment terminal through one transaction at a time over an EftPosComm link. It uses a
 * serial framing when the link is an EftPosCommSerial: STX, body, ETX and an XOR check byte,
 * answered with single ACK/NACK bytes. Any other link gets a network framing with no STX or check
 * byte, acknowledged by echoing the eight-character unique ID. createTransaction resets the shared
 * TransactionPbz and ResponsePbz and stamps a new unique ID; startTransaction validates, opens the
 * port and starts TransactionThread, which sends the request, reads the reply into the response
 * and closes the port. A non-null thread field marks the device busy, so the creating, starting
 * and configuring methods refuse to run until the worker clears it.
 */
package hr.taltalix.eftpos.providers;

import hr.taltalix.eftpos.EftPos;
import hr.taltalix.eftpos.EftPosCommException;
import hr.taltalix.eftpos.EftPosInvalidDataException;
import hr.taltalix.eftpos.EftPosThreadException;
import hr.taltalix.eftpos.Response;
import hr.taltalix.eftpos.Transaction;
import hr.taltalix.eftpos.TransactionImpl;
import hr.taltalix.eftpos.comm.EftPosComm;
import hr.taltalix.eftpos.comm.EftPosCommSerial;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

public class EftPosPbz implements EftPos {

    /**
     * Logs under the EftPos interface's name, not this class's.
     */
    private Logger logger = Logger.getLogger(EftPos.class.getName());

	/**
	 * Framing bytes; SYN is also stored as the response's return code while a transaction is in
	 * flight.
	 */
	public static final int ACK = 6;
	public static final int NACK = 21;
	public static final int STX = 2;
	public static final int ETX = 3;
	public static final int SYN = 5;
	public static final int FS = 28;
	public static final int RS = 30;

    /**
     * When true, type-1 transactions are answered from createDebugResponse after five seconds
     * without using the port.
     */
    private boolean debug = false;
    /**
     * Keys are stored upper-cased, so lookups ignore case; run reads "waitBeforeClose" from here
     * as milliseconds.
     */
    private Map<String, String> parameters = new HashMap<String, String>();
    /**
     * Whole seconds, set by setPosTimeOut; getAuthorizationResponse turns it into a millisecond
     * deadline.
     */
    protected Long posTimeOut;
    protected EftPosComm commPort;
	/**
	 * One transaction and one response object are reused for every transaction on this device.
	 */
	protected TransactionPbz transaction = null;
    protected ResponsePbz response = null;
    /**
     * Set by startTransaction and set back to null by the worker itself; volatile so the caller's
     * busy checks see the worker's change.
     */
    private volatile Thread thread = null;
	/**
	 * Terminal-side ID from the last parsed response; type-9 transactions fall back to it when
	 * they carry no ID.
	 */
	private String lastTransactionID = null;
	/**
	 * Counter behind the eight-character unique ID that the network framing uses for
	 * acknowledgements.
	 */
	private Long uniqueTransactionID = 0L;
	private boolean serialProtocol = true;

	public EftPosPbz(EftPosComm commPort)
	{
		try
		{
			setComm(commPort);
		}
		catch ( EftPosThreadException e )
		{
			// setComm neće dobiti poziv dok dretva radi pa do greške neće doći!!!
			commPort = null;
		}
	}

	/**
	 * The response is created lazily by getTransactionResponse, so this never returns null.
	 */
	private ResponsePbz getResponse()
	{
		return (ResponsePbz)getTransactionResponse();
	}

	@Override
	public Transaction createTransaction(int transactionType) throws EftPosInvalidDataException, EftPosThreadException
	{
		// Refused while a worker runs, because the worker reads and writes the same transaction
		// and response objects.
		if ( null != thread )
		{
			logger.warning("EFT POS PBZ: Nije uspjelo kreiranje transakcije - EftPos je zauzet");
			throw new EftPosThreadException("EftPos je zauzet...");
		}

		if ( null == transaction )
			transaction = new TransactionPbz(transactionType);
		else
			transaction.setTransactionType(transactionType);

		// Wraps so the value fits eight digits: after 99999999 the increment gives 100000000,
		// which is reset to 0.
		this.uniqueTransactionID++;
		if ( this.uniqueTransactionID > 99999999 ) this.uniqueTransactionID = 0L;
		transaction.setUniqueTransactionID( TransactionImpl.zeroFill(this.uniqueTransactionID.toString(),  8) );
		transaction.setEftPos(this);
		// Request IDs are cleared and the return code set to 99 so a fresh transaction is
		// distinguishable from one that has been started.
		transaction.clear();
		transaction.setRequestID(null);
		getResponse().setRequestID(null);
		getResponse().setReturnCode(99);
		getResponse().clear();

		return transaction;
	}

    /**
	 * Metoda vraća trenutnu transakciju ili NULL ako trenutno nema kreirane transakcije
	 * @return Transaction
	 */
    @Override
    public Transaction getCurrentTransaction()
    {
		return getTransaction();
	}

	/**
	 * Returns null until createTransaction has run once.
	 */
	private TransactionPbz getTransaction()
	{
		if ( null == transaction ) return null;
		synchronized (transaction)
		{
			return transaction;
		}
	}

	/**
	 * Synchronized because the worker writes this value while caller threads read it.
	 */
	private synchronized String getLastTransactionID()
	{
		return lastTransactionID;
	}

	private synchronized void setLastTransactionID(String lastTransactionID)
	{
		this.lastTransactionID = lastTransactionID;
	}

    /**
	 * Metoda pokreće komunikaciju s uređajem u zasebnoj dretvi
	 * @throws EftPosThreadException ako je pokrenuta druga metoda
	 * @throws EftPosCommException ako dođe do greške u komunikaciji
	 */
    @Override
    public void startTransaction() throws EftPosThreadException, EftPosCommException, EftPosInvalidDataException
    {
		if ( null != thread )
		{
			logger.warning("EFT POS PBZ: Nije uspjelo pokretanje transakcije - EftPos je zauzet");
			throw new EftPosThreadException("EftPos je zauzet...");
		}

		// Precondition: createTransaction must have been called, otherwise transaction is null
		// here. Type 9 needs a transaction ID; without one the last recorded ID is used, and with
		// one the recorded ID is cleared so it is not reused later.
		if ( transaction.getTransactionType() == 9 )
		{
			if ( null == transaction.getTransactionID() )
			{
				if ( null == getLastTransactionID() )
				{
					logger.warning("EFT POS PBZ: Transakciju " + transaction.getTransactionID() +
									" nije moguće poništiti, nema podataka o zadnjoj transakciji");

					throw new EftPosInvalidDataException( "Transakciju " + transaction.getTransactionID()
														  + " nije moguće poništiti " );
				}
				else
					transaction.setTransactionID(getLastTransactionID());
			}
			else
				setLastTransactionID(null);
		}

		// Field validation happens before the port is opened, so invalid data leaves the port
		// untouched.
		transaction.checkFields();

		// otvaranje komunikacije na COM portu
		try
		{
			// The port opened here is closed by the worker on each of its return paths.
			commPort.open();
		}
		catch (EftPosCommException e)
		{
			logger.warning("EFT POS PBZ: Nije uspjelo pokretanje transakcije - " + e.getMessage());
			throw e;
		}

		// pokretanje dretve
		try
		{
			// The response is reset and marked SYN, and both objects get the same fresh request ID
			// before the thread starts, so a reader sees a consistent in-progress state.
			getResponse().clear();
			getResponse().setReturnCode(SYN);
			thread = new TransactionThread();
			getTransaction().setRequestID(UUID.randomUUID());
			getResponse().setRequestID( getTransaction().getRequestID() );
			thread.start();
		}
		catch ( Exception e )
		{
			getTransaction().setRequestID(null);
			getResponse().setRequestID(null);
			logger.warning("EFT POS PBZ: Nije uspjelo pokretanje transakcije - " + e.getMessage());
			throw new EftPosThreadException(e.getMessage());
		}
	}

    /**
	 * Metoda zaustavljamjue dretvu komunikacije
	 * @throws EftPosThreadException ako dretva nije pokrenuta
	 */
    @Override
    public void stopTransaction() throws EftPosThreadException
    {
		// A local copy, as the worker thread clears the field when it ends.
		Thread thread = this.thread;
		if ( null == thread )
		{
			logger.warning("EFT POS PBZ: Nije uspjelo zaustavljanje transakcije - Transakcija nije pokrenuta");
			throw new EftPosThreadException("Transakcija nije pokrenuta");
		}
		// Interruption surfaces in the worker's sleep calls as InterruptedException, which closes
		// the port and sets return code 1 with an interruption message.
		thread.interrupt();
	}

    /**
	 * Metoda vraća trenutni odgovor od uređaja
	 * @return Response
	 */
    @Override
    public Response getTransactionResponse()
    {
		// Created lazily on first use; every caller after that gets the same instance.
		if ( null == response ) response = new ResponsePbz();
		synchronized (response)
		{
			return response;
		}
	}

    /**
	 * Metoda postavlja COM port koji komunikaciju
	 * @param comm EftPosComm objekt
	 * @throws EftPosThreadException ako je pokrenuta druga metoda
	 */
    @Override
	public void setComm(EftPosComm comm) throws EftPosThreadException
	{
		// serialProtocol is derived from the link's class, so changing the link switches the
		// framing for the next transaction.
		if ( null != thread ) throw new EftPosThreadException("EftPos je zauzet...");
		commPort = comm;
		serialProtocol = comm instanceof EftPosCommSerial;
	}

    /**
	 * Metoda postavlja vrijeme isteka čekanja odgovora na komunikaciju
	 * @param unit TimeUnit
	 * @param value long
     * @throws EftPosThreadException ako je pokrenuta druga metoda
	 */
    @Override
	public void setPosTimeOut( TimeUnit unit, long value ) throws EftPosThreadException
	{
		if ( null != thread ) throw new EftPosThreadException("EftPos je zauzet...");
		// Truncates to whole seconds: 1500 ms becomes 1 second, and anything under a second
		// becomes 0.
		posTimeOut = TimeUnit.SECONDS.convert( value, unit );
	}

    /**
	 * Metoda postavlja debug mode uporabe POS-a
	 * @param debug
	 */
    @Override
	public void setDebug(boolean debug)
	{
		this.debug = debug;
	}

    /**
	 * Metoda vraća informacije je li debug mode uključen
	 * @return boolean
	 */
    @Override
	public boolean getDebug()
	{
		return debug;
	}

    /**
	 * Metoda vraća vrijednost parametra
	 * @param name naziv parametra
	 */
	@Override
	public String getParameter(String name)
	{
		// A null name throws NullPointerException from toUpperCase.
		return parameters.get(name.toUpperCase());
	}

    /**
	 * Metoda postavlja vrijednost parametra
	 * @param name naziv parametra
	 * @param value vrijednost parametra
	 */
	@Override
	public void setParameter(String name, String value)
	{
		parameters.put(name.toUpperCase(), value);
	}

	public Long getUniqueTransactionID()
	{
		return uniqueTransactionID;
	}

	public boolean isSerialProtocol()
	{
		return serialProtocol;
	}

	/**
	 * Runs one request/reply exchange on its own thread; every exit path that returns sets the
	 * owning thread field back to null.
	 */
	private class TransactionThread extends Thread
	{
		private OutputStream os = null;
		private InputStream is = null;

		/**
		 * On the network framing a socket read timeout is mapped to -1, so both framings report
		 * "no data yet" the same way.
		 */
		private int getCh() throws IOException
		{
			int ch;
			if ( isSerialProtocol() )
				ch = is.read();
			else
				try
				{
					ch = is.read();
				}
				catch ( IOException e)
				{
					if ( e instanceof SocketTimeoutException )
						ch = -1;
					else
						throw e;
				}

			return ch;
		}

		/**
		 * Renders a received buffer for logging, showing control bytes as tags. The loop skips the
		 * last byte: on serial it is printed as hex as the check byte, and on network the callers
		 * append a 0x00 pad byte that is dropped here.
		 */
		private String byteToHex( byte[] b )
		{
			String s = "";
			for ( int i = 0; i < b.length - 1; i++ )
				if ( b[i] == ETX )
					s += "<ETX>";
				else if ( b[i] == STX && isSerialProtocol() )
					s += "<STX>";
				else if ( b[i] == FS )
					s += "<FS>";
				else if ( b[i] == ACK )
					s += "<ACK>";
				else if ( b[i] == NACK )
					s += "<NACK>";
				else if ( b[i] == RS )
					s += "<RS>";
				else
					try
					{
						// Bytes that %c rejects, such as negative values, fall back to two hex
						// digits.
						s += String.format("%c", b[i]);
					}
					catch (Exception e)
					{
						s += String.format("<%02x>", b[i]);
					}

			if ( isSerialProtocol() )
				s += String.format("<%02X>", b[b.length - 1]);

			return s;
		}

		/**
		 * Reads one framed reply. One deadline of posTimeOut seconds covers all attempts, so
		 * retries do not extend the wait. Returns null after setting return code 4 on timeout, or
		 * code 1 after three bad check bytes.
		 */
		private byte[] getAuthorizationResponse() throws IOException, InterruptedException
		{
			ByteArrayOutputStream rx = new ByteArrayOutputStream();

			long timeout = System.currentTimeMillis() + posTimeOut *1000;
			byte[] b = null;
			int n;

			// Up to three attempts: each bad check byte sends NACK and reads the frame again.
			for (n = 0; n < 3; n++ )
			{
				rx.reset();

				// čitanje STX
				if ( isSerialProtocol() )
				{
					int ch = -1;
					while ( timeout > System.currentTimeMillis() )
					{
						sleep(1);
						ch = getCh();
						if ( ch == STX ) break;
						if ( -1 != ch ) rx.write(ch);
					}
					// Debug
					if ( rx.size() > 0 ) logger.finer("RX: " + byteToHex(rx.toByteArray()));
					if ( ch != STX )
					{
						logger.warning("EFT POS PBZ: Nije primljen odgovor na transkaciju (STX), isteklo je vrijeme (" +
										 posTimeOut + " sec)");
						getResponse().setReturnCode(4);
						getResponse().setErrorText("Nije primljen odgovor (STX)");
						return null;
					}

					rx.reset();
					rx.write(ch);
				}
				else
					rx.write(STX);

				// čitanje ETX
				int ch = -1;
				// Everything up to and including ETX is collected.
				while ( timeout > System.currentTimeMillis() )
				{
					sleep(1);
					ch = getCh();
					if ( ch != -1 ) rx.write(ch);
					if ( ch == ETX ) break;
				}
				// Debug
				if ( ch != ETX )
				{
					if ( rx.size() > 0 ) logger.finer("RX: " + byteToHex(rx.toByteArray()));
					logger.warning("EFT POS PBZ: Nije primljen odgovor na transkaciju (ETX), isteklo je vrijeme (" +
									posTimeOut + " sec)");
					getResponse().setReturnCode(4);
					getResponse().setErrorText("Nije primljen odgovor (ETX)");
					return null;
				}

				// čitanje LCR ako postoji
				if ( isSerialProtocol() )
				{
					ch = -1;
					while ( timeout > System.currentTimeMillis() )
					{
						sleep(1);
						ch = getCh();
						if ( ch != -1 )
						{
							rx.write(ch);
							break;
						}
					}

					if ( ch == -1 )
					{
						// Debug
						if ( rx.size() > 0 ) logger.finer("RX: " + byteToHex(rx.toByteArray()));
						logger.warning("EFT POS PBZ: Nije primljen odgovor na transakciju (LCR), isteklo je vrijeme (" +
										 posTimeOut + " sec)");
						getResponse().setReturnCode(4);
						getResponse().setErrorText("Nije primljen odgovor (LCR)");
						return null;
					}
				}

				// Mrežni protokol nema LCR
				if ( !isSerialProtocol() )
				{
					// A pad byte stands in for the missing check byte, so the buffer ends STX,
					// body, ETX, one trailing byte in both framings.
					rx.write(0x00);

					// Debug
					if ( rx.size() > 0 ) logger.finer("RX: " + byteToHex(rx.toByteArray()));

					b = rx.toByteArray();
					break;
				}

				// Debug
				if ( rx.size() > 0 ) logger.finer("RX: " + byteToHex(rx.toByteArray()));

				b = rx.toByteArray();
				byte lcr = 0;
				// XOR runs from after STX through ETX and excludes the check byte: for STX 'A' ETX
				// the expected check byte is 0x41 ^ 0x03 = 0x42.
				for ( int i = 1; i < b.length - 1; i++ )
					lcr ^= b[i];

				// Povrat kad je lcr OK
				if ( lcr == b[b.length - 1] ) break;

				logger.warning("EFT POS PBZ:Nije primljen ispravan odgovor na transakciju (LCR)");

				sendNACK();

				b = null;
				getResponse().setReturnCode(1);
				getResponse().setErrorText("Nije primljen ispravan odgovor (LCR)");
			}

			return b;
		}

		/**
		 * Serial acknowledges with one ACK byte; network echoes the response's unique ID instead.
		 */
		private void sendACK() throws IOException
		{
			if ( isSerialProtocol() )
			{
				logger.finer("TX: <ACK>");
				os.write(ACK);
			}
			else
			{
				logger.finer("TX: " + getResponse().getUniqueTransactionID());
				os.write( getResponse().getUniqueTransactionID().getBytes() );
				os.flush();
			}
		}

		/**
		 * The network framing has no negative acknowledgement, so nothing is sent there.
		 */
		private void sendNACK() throws IOException
		{
			if ( isSerialProtocol() )
			{
				logger.finer("TX: <NACK>");
				os.write(NACK);
				os.flush();
			}
		}

		/**
		 * Waits at most two seconds for the terminal to confirm the request. Returns ACK or NACK
		 * when one arrives, otherwise whatever getCh last returned, often -1.
		 */
		private int getACK() throws InterruptedException, IOException
		{
			ByteArrayOutputStream rx = new ByteArrayOutputStream();
			long timeout = 0;
			int ch = -1;

			// Serijski protokol
			if ( isSerialProtocol() )
			{
				timeout = System.currentTimeMillis() + 2000;
				ch = -1;
				rx.reset();
				while ( timeout > System.currentTimeMillis() )
				{
					sleep(1);
					ch = getCh();
					if ( ch != -1 ) rx.write( ch );
					if ( ch == ACK || ch == NACK ) break;
				}
				if ( rx.size() > 0 ) logger.finer("RX: " + byteToHex(rx.toByteArray()));

				return ch;
			}

			// Mrežni protokol: potvrda je jedinstveni ID transakcije
			timeout = System.currentTimeMillis() + 2000;
			ch = -1;
			rx.reset();
			while ( timeout > System.currentTimeMillis() )
			{
				sleep(1);
				ch = getCh();
				if ( ch != -1 )
				{
					rx.write( ch );

					// Network confirmation is the request's eight-character unique ID; a
					// non-matching group of eight bytes is discarded and reading continues until
					// the two seconds run out.
					if ( rx.size() == 8 )
					{
						// The pad byte keeps all eight ID bytes visible, since byteToHex drops the
						// last byte; the substring below removes it again.
						rx.write(0);

						logger.finer("RX: " + byteToHex(rx.toByteArray()));

						String rspUniqueTransactionId = rx.toString().substring(0, rx.size() - 1);
						if ( rspUniqueTransactionId.equals( getTransaction().getUniqueTransactionID() ) )
						{
							ch = ACK;
							break;
						}

						rx.reset();
					}
				}
			}

			return ch;
		}

		@Override
		public void run()
		{

			byte[] b = null;
			byte[] toSend = null;
			ByteArrayOutputStream rx = new ByteArrayOutputStream();

			logger.info("EFT POS PBZ, COM PORT " + commPort.toString() + ": Pokrenuta je transakcija");
			logger.fine(getTransaction().toString());

			// The debug path still builds the request bytes, so serialization errors surface as
			// return code 1.
			if ( getDebug() && getTransaction().getTransactionType() == 1 )
			{
				try
				{
					toSend = getTransaction().toByteArray();
					sleep(5000);

					try
					{
						getResponse().parse(getTransaction().createDebugResponse());
					}
					catch ( EftPosInvalidDataException e)
					{
						logger.warning("EFT POS PBZ: Primljen je neispravan odgovor - " + e.getMessage());
						logger.finer("TX: <NACK>");
						getResponse().setReturnCode(1);
						getResponse().setErrorText("Greška u komunikaciji (#0)");
						commPort.close();
						thread = null;
						getTransaction().setRequestID(null);
						return;
					}

					getResponse().setReturnCode(0);

					setLastTransactionID( getResponse().getTransactionID() );
					logger.info("EFT POS PBZ: Primljen je DEBUG odgovor na transakciju " + getLastTransactionID());
					logger.fine(getResponse().toString());
					logger.info("EFT POS PBZ: Transakcija je potvrđena");
					commPort.close();
					thread = null;
					getTransaction().setRequestID(null);
					return;
				}
				catch (Exception e)
				{
					// Greška u komunikaciji
					commPort.close();
					getResponse().setReturnCode(1);
					getResponse().setErrorText( e.getMessage() );
					thread = null;
					getTransaction().setRequestID(null);
					return;
				}
			}

			// Records the stage reached, so an EftPosCommException log shows which port call
			// failed.
			String step = "";
			try
			{
				// Dohvat streamova
				step = "0";
				os = commPort.getOutputStream();
				step = "1";
				is = commPort.getInputStream();

				step = "2";
				// A 10 ms read timeout makes the drain loop stop at the first read with no data.
				commPort.setReadTimeout(TimeUnit.MILLISECONDS, 10);

				// Pražnjenje zaostalih podataka s ulaza
				int ch = 0;
				// Drains leftover input so stale bytes are not taken as this request's
				// acknowledgement or reply.
				while ( ch != -1 )
				{
					sleep(1);
					ch = getCh();
					if ( -1 != ch )
					 rx.write(ch);
				}
				if ( rx.size() > 0 ) logger.finer("RX: " + byteToHex(rx.toByteArray()));

				try
				{
					toSend = getTransaction().toByteArray();
				}
				catch (Exception e)
				{
					commPort.close();
					getResponse().setReturnCode(1);
					getResponse().setErrorText( e.getMessage() );
					thread = null;
					getTransaction().setRequestID(null);
					return;
				}
				step = "3";
				// Later reads wait 100 ms each, inside the longer deadlines of getACK and
				// getAuthorizationResponse.
				commPort.setReadTimeout(TimeUnit.MILLISECONDS, 100);

				ch = -1;
				// Up to three sends; any ACK or NACK ends the retries, and a NACK then fails the
				// check below.
				for ( int i = 0; i < 3; i++ )
				{
					logger.finer("TX(" + (i + 1) + ".): " + getTransaction().toHexString());
					os.write(toSend);
					os.flush();

					// Pročitaj ACK/NACK od terminala za slanje
					ch = getACK();
					if ( ch == ACK || ch == NACK ) break;
				}

				if ( ch != ACK )
				{
					logger.warning("EFT POS PBZ:Transakcija nije uspjela, nije primljena potvrda slanja");
					commPort.close();
					getResponse().setReturnCode(1);
					getResponse().setErrorText("Nije primljena potvrda slanja");
					thread = null;
					getTransaction().setRequestID(null);
					return;
				}

				// A null reply already carries its return code and error text from
				// getAuthorizationResponse.
				b = getAuthorizationResponse();
				if ( null == b )
				{
					// Greška u komunikaciji
					sendNACK();

					commPort.close();
					getTransaction().setRequestID(null);
					thread = null;
					return;
				}

				try
				{
					// Parsiranje odgovora
					getResponse().parse(b);

					// Provjeri da li je uID isti
					if ( !getTransaction().getUniqueTransactionID().equals( getResponse().getUniqueTransactionID() ) )
					{
						// Primljen je odgovor na nepoznatu transakciju
						sendNACK();
						getResponse().setReturnCode(1);
						getResponse().setErrorText("FT POS PBZ:Primljen je odgovor na nepoznatu transakciju");
						commPort.close();
						getTransaction().setRequestID(null);
						thread = null;
						return;
					}

					// The ID is recorded before acknowledging, so a later type-9 transaction can
					// use it even if sendACK throws.
					setLastTransactionID( getResponse().getTransactionID() );
					// Potvrdi primljenu transakciju
					sendACK();
				}
				catch ( Exception e)
				{
					logger.warning("EFT POS PBZ:Primljen je neispravan odgovor - " + e.getMessage());
					getResponse().setReturnCode(1);
					getResponse().setErrorText("Greška u komunikaciji (#0)");
					commPort.close();
					thread = null;
					getTransaction().setRequestID(null);
					return;
				}

				logger.info("EFT POS PBZ: Primljen je odgovor na transakciju " + getLastTransactionID());
				logger.fine(getResponse().toString());

				try
				{
					// Optional pause in milliseconds; a missing or non-numeric parameter, or an
					// interruption here, is swallowed and the port closes at once.
					sleep( Long.parseLong( getParameter("waitBeforeClose") ) );
				}
				catch ( Exception e )
				{
				}

				// Only the terminal code "000" maps to return code 0; any other code gives 1.
				String posReturnCode = getResponse().getErrorCode();

				if ( posReturnCode.equals("000") )
					getResponse().setReturnCode(0);
				else
					getResponse().setReturnCode(1);

			}
			catch (IOException  e)
			{
				logger.warning("EFT POS PBZ: Greška u komunikaciji (#1): " + e.getMessage());
				getResponse().setReturnCode(1);
				getResponse().setErrorText("Greška u komunikaciji (#1)");
				commPort.close();
				thread = null;
				getTransaction().setRequestID(null);
				return;
			}
			catch (EftPosCommException e)
			{
				logger.warning("EFT POS PBZ: Greška u komunikaciji (#2) " + step + ": " + e.getMessage());
				logger.warning("Mem total: " + Runtime.getRuntime().totalMemory() +
														", free: " + Runtime.getRuntime().freeMemory() +
														", max: " + Runtime.getRuntime().maxMemory());

				getResponse().setReturnCode(1);
				getResponse().setErrorText("Greška u komunikaciji (#2)");
				commPort.close();
				thread = null;
				getTransaction().setRequestID(null);
				return;
			}
			catch ( InterruptedException e )
			{
				logger.info("EFT POS PBZ: Transakcija je prekinuta");
				commPort.close();
				getResponse().setReturnCode(1);
				getResponse().setErrorText("Prekinuto je slanje transakcije");
				thread = null;
				getTransaction().setRequestID(null);
				return;
			}

			// The success path closes the port and clears the request ID before freeing the
			// device.
			commPort.close();
			getTransaction().setRequestID(null);
			thread = null;
		}
	}
}
