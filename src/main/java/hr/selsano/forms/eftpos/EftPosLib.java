/*
 * Lets a host program drive a payment terminal library through string properties: setProperty runs
 * a named command with a pipe-separated argument string, and getProperty reads back what it left
 * behind. setProperty splits and trims the arguments, clears the error and dispatches to a private
 * helper that builds the TCP or serial link, the terminal object, a transaction, its parameters,
 * or a response string. All commands share the current terminal and link objects plus one result
 * slot and one error slot, and getProperty hands out each slot once and then empties it. The
 * helpers check that a terminal exists before a transaction is created, and that a transaction
 * exists before it is given parameters, started, stopped or queried.
 */
package hr.selsano.forms.eftpos;

import hr.taltalix.eftpos.EftPos;
import hr.taltalix.eftpos.EftPosCommException;
import hr.taltalix.eftpos.EftPosFactory;
import hr.taltalix.eftpos.EftPosFactoryException;
import hr.taltalix.eftpos.EftPosInvalidDataException;
import hr.taltalix.eftpos.EftPosThreadException;
import hr.taltalix.eftpos.LogFormatter;
import hr.taltalix.eftpos.Transaction;
import hr.taltalix.eftpos.comm.EftPosComm;
import hr.taltalix.eftpos.comm.EftPosCommSerial;
import hr.taltalix.eftpos.comm.EftPosCommTcpClient;
import hr.selsano.forms.eftpos.logging.DateFileHandler;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EftPosLib
{

	/**
	 * Returned as-is by getProperty(VERSION) and written to the log whenever logging is set up.
	 */
	public static final String	Version	= "1.17";
	/**
	 * Looked up by the EftPos class name, so every instance of this class, and any other code
	 * asking for that name, writes through the same logger and shares its handlers; setLogging
	 * replaces them for all of them.
	 */
	final Logger				logger	= Logger.getLogger(EftPos.class.getName());

	/**
	 * Command names, matched case-insensitively by setProperty and getProperty; each constant's
	 * value equals its name.
	 */
	public static final String	EFTPOS_CREATE				= "EFTPOS_CREATE";
	public static final String	EFTPOS_DESTROY				= "EFTPOS_DESTROY";
	public static final String	EFTPOS_PARAMETER			= "EFTPOS_PARAMETER";
	public static final String	TRANSACTION_PARAMETER		= "TRANSACTION_PARAMETER";
	public static final String	TRANSACTION_CREATE			= "TRANSACTION_CREATE";
	public static final String	TRANSACTION_START			= "TRANSACTION_START";
	public static final String	TRANSACTION_STOP			= "TRANSACTION_STOP";
	public static final String	TRANSACTION_STATUS			= "TRANSACTION_STATUS";
	public static final String	TRANSACTION_RESPONSE		= "TRANSACTION_RESPONSE";
	public static final String	EFTPOS_LOGGING				= "EFTPOS_LOGGING";
	public static final String	ERROR						= "ERROR";
	public static final String	VERSION						= "VERSION";

	// Naziv |logFileName|logLevel|logsToKeep + funkcija
	// logFileName = npr. erp.XXXX
	// logLevel = ALL,CONFIG,INFO,FINE,FINEST,SEVERE,WARNING
	// logsToKeep = koliko dnevnih datoteka zadržati (default=60)

	// setProperty + EFTPOS_CREATE + Protokol|Parametri
	// Protokol = TCPIPCLINET, SERIAL

	// TCPIPCLIENT
	// Parametri = IPadresa|port|timeout=2000

	// SERIAL
	// Parametri = COMX|baudrate=9600|paritet=none|data bita=8|stop bita=1|kontrola toka=none

	// setProperty + TRANSACTION_CREATE + Tip transakcije
	// Tip transakcija = Purchase, Refund

	// setProperty + TRANSACTION_PARAMETER + Naziv|Vrijednost parametra

	// setProperty + TRANSACTION_PARAMETER + Amount|Iznos
	// setProperty + TRANSACTION_PARAMETER + Amount2|Iznos Cashback-a
	// setProperty + TRANSACTION_PARAMETER + RateNumber|Broj rata
	// setProperty + TRANSACTION_PARAMETER + TransactionID|ID transakcije

	// setProperty + TRANSACTION_STATUS
	// Vraca string (Stanje transakcije|error code|error txt)
	// Stanje transakcije = TRANSACTION_NEW, TRANSACTION_PENDING, TRANSACTION_OK, TRANSACTION_ERROR, POS_TIMEOUT,
	// VOICE_REFERRAL

	// setProperty + TRANSACTION_RESPONSE + LISTA VREDNOSTI (razdvojiti sa |)
	// Tražene vrijednosti: ID, PAN, ExpiryDate, CardIssuer, CardHolder, AuthorizationCode, RequestedAmount,
	// AuthorizedAmount, Discount, FirstRateAmount, TerminalID, MerchantID, TransactionDateAndTime, TransactionID

	// setProperty + TRANSACTION_START
	// Vraca string TRUE ako je transakcija startana, FALSE ako nije
	// Error string se dohvaca sa getProperty + ERROR

	// setProperty + TRANSACTION_STOP

	// setProperty + EFTPOS_DESTROY

	// setProperty + EFTPOS_PARAMETER + Naziv|Vrijednost parametra

	// getProperty + ERROR
	// vraca error code|error text

	// getProperty + VERSION
	// vraca ver de lib-a

	public enum ErrorCode
	{
		/**
		 * The constant's name, via toString, is the code part of the "code|text" string returned
		 * for ERROR and for unknown properties.
		 */
		OK, INVALID_PROPERTY, INVALID_PARAMETER, NOT_CREATED, TRANSACTION_ERROR, JAVA_EXCEPTION
	}

	/**
	 * Set by createEftPos and cleared by destroyEftPos; every transaction helper checks it for
	 * null and records NOT_CREATED instead of acting.
	 */
	private EftPos		eftPos;
	/**
	 * Kept apart from the terminal object so destroyEftPos can close the link even when building
	 * the terminal failed.
	 */
	private EftPosComm	eftComm;

	/**
	 * A level name that Level.parse does not know throws IllegalArgumentException out of this
	 * constructor.
	 */
	public EftPosLib(String logFileName, String logLevel, int logsToKeep)
	{
		setLogging(logFileName, logLevel, logsToKeep);
	}

	/**
	 * Console-only logging at level ALL; unlike setLogging it does not remove handlers already on
	 * the shared logger, so each instance built this way adds one more console handler.
	 */
	public EftPosLib()
	{
		ConsoleHandler hConsole = new ConsoleHandler();
		hConsole.setFormatter(new LogFormatter());
		hConsole.setLevel(Level.ALL);
		logger.addHandler(hConsole);
		logger.setLevel(Level.ALL);

		logger.info("Console Logger EftPosLib ver " + Version);
	}

	/**
	 * The error slot: set by helpers, reset to OK at the start of each command in setProperty, and
	 * reset again when getProperty(ERROR) reads it.
	 */
	private ErrorCode	lastErrorCode	= ErrorCode.OK;
	private String		lastErrorText	= "";
	/**
	 * The result slot is one string for all commands, so getProperty returns whatever the latest
	 * command stored, whichever command id is asked for.
	 */
	private String		lastResult		= "";

	EftPosFactory		eftPosFactory	= new EftPosFactory();

	private void setLogging(String logFileName, String logLevel, int logsToKeep)
	{
		// snap sve postojece logger handlere
		Handler[] logHandlers = logger.getHandlers();
		if (logHandlers != null)
		{
			// Closes and detaches every handler first, so a repeated EFTPOS_LOGGING call leaves no
			// old file open and prints no line twice.
			for (int i = 0; i < logHandlers.length; i++)
			{
				Handler h = logHandlers[i];
				h.close();
				logger.removeHandler(h);
			}
		}

		// A null or empty name skips the file handler and leaves console logging only.
		if (logFileName != null)
		{
			if (!logFileName.isEmpty())
			{
				// Files go under the user's home directory in .eftpos, created on demand; name
				// "erp.shop" gives "<home>/.eftpos/erp.shop-%d.log", with %d left for
				// DateFileHandler to fill.
				String logPath = System.getProperty("user.home") + System.getProperty("file.separator") + ".eftpos";
				try
				{
					Files.createDirectories(Paths.get(logPath));
					logPath = logPath + System.getProperty("file.separator") + logFileName + "-%d.log";
					DateFileHandler fh = new DateFileHandler(logPath, logsToKeep);
					fh.setFormatter(new LogFormatter());
					fh.setEncoding("UTF-8");
					logger.addHandler(fh);
				}
				catch (IOException e)
				{
					// An I/O failure only prints the stack trace; setup continues with console
					// logging.
					e.printStackTrace();
				}
			}
		}

		ConsoleHandler hConsole = new ConsoleHandler();
		hConsole.setFormatter(new LogFormatter());
		// Level.parse rejects unknown names with IllegalArgumentException; by then the old
		// handlers are gone and any new file handler is attached, so the logger keeps only that
		// one and its old level. Under setProperty this becomes JAVA_EXCEPTION.
		hConsole.setLevel(Level.parse(logLevel.toUpperCase()));
		logger.addHandler(hConsole);
		logger.setLevel(Level.parse(logLevel.toUpperCase()));

		logger.info("Logger EftPosLib ver " + Version);
		logger.info("Mem total: " + Runtime.getRuntime().totalMemory() + ", free: "
				+ Runtime.getRuntime().freeMemory() + ", max: "
				+ Runtime.getRuntime().maxMemory());
	}

	public void setLastError(ErrorCode errorCode, String errorText)
	{
		lastErrorCode = errorCode;
		lastErrorText = errorText;
	}

	public void setLastError(ErrorCode errorCode)
	{
		setLastError(errorCode, "");
	}

	private String getLastError()
	{
		// Formats code name, a pipe and the text, e.g. "INVALID_PARAMETER|Neispravan tcp port",
		// then resets the slot, so a second read gives "OK|".
		String retVal = lastErrorCode.toString() + "|" + lastErrorText;
		lastErrorCode = ErrorCode.OK;
		lastErrorText = "";
		return retVal;
	}

	public void setLastResult(String result)
	{
		lastResult = result;
	}

	private String getLastResult()
	{
		// Hands out the result once; a second read returns the empty string.
		String retVal = lastResult;
		lastResult = "";
		return retVal;
	}

	/**
	 * Reads the settings by position: args[2] host, args[3] port, args[4] connect timeout, keeping
	 * defaults for any that are absent; a sixth element is an error. A bad number records
	 * INVALID_PARAMETER and returns null, which createEftPos treats as failure. Example:
	 * "X|TCPIPCLIENT|posbox" gives host posbox, port 2048, timeout 2000.
	 */
	private EftPosComm createTcpIpClient(String[] args)
	{
		String hostName = "127.0.0.1";
		int port = 2048;
		int connectTimeOut = 2000;

		if (args.length > 2)
		{
			hostName = args[2];
			if (args.length > 3)
			{
				try
				{
					port = Integer.parseInt(args[3]);
				}
				catch (NumberFormatException e)
				{
					setLastError(ErrorCode.INVALID_PARAMETER, "Neispravan tcp port");
					return null;
				}

				if (args.length > 4)
				{
					try
					{
						connectTimeOut = Integer.parseInt(args[4]);
					}
					catch (NumberFormatException e)
					{
						setLastError(ErrorCode.INVALID_PARAMETER, "Neispravna vrijednost timeout-a");
						return null;
					}

					if (args.length > 5)
					{
						setLastError(ErrorCode.INVALID_PARAMETER, "Nepoznati parametar tcp/ip klijenta");
						return null;
					}
				}
			}
		}

		EftPosCommTcpClient comm = new EftPosCommTcpClient(hostName, port);
		comm.setConnectTimeout(connectTimeOut);

		return comm;
	}

	/**
	 * Reads by position from args[2] to args[7]: port name, baud rate, parity, data bits, stop
	 * bits, flow control. Each is read only when all earlier ones are given, so setting data bits
	 * needs baud and parity too. Text choices become the integer codes EftPosCommSerial takes; any
	 * value not recognised records INVALID_PARAMETER and returns null.
	 */
	private EftPosComm createSerialPort(String[] args) throws EftPosCommException
	{
		String commPort = "COM1";
		int baudRate = 9600;
		int dataBits = 8;
		int stopBits = 1;
		int parity = 0;
		int flowControl = 0;

		// COMX|baudrate=9600|paritet=none|data bita=8|stop bita=1|kontrola toka=none

		if (args.length > 2)
		{
			commPort = args[2];
			if (args.length > 3)
			{
				try
				{
					baudRate = Integer.parseInt(args[3]);
				}
				catch (NumberFormatException e)
				{
					setLastError(ErrorCode.INVALID_PARAMETER, "Neispravna vrijednost baud rate-a");
					return null;
				}

				if (args.length > 4)
				{
					// Full word or first letter, any case: "Even" and "e" both give 2.
					if (args[4].equalsIgnoreCase("none") || args[4].equalsIgnoreCase("n"))
						parity = 0;
					else if (args[4].equalsIgnoreCase("even") || args[4].equalsIgnoreCase("e"))
						parity = 2;
					else if (args[4].equalsIgnoreCase("mark") || args[4].equalsIgnoreCase("m"))
						parity = 3;
					else if (args[4].equalsIgnoreCase("odd") || args[4].equalsIgnoreCase("o"))
						parity = 1;
					else if (args[4].equalsIgnoreCase("space") || args[4].equalsIgnoreCase("s"))
						parity = 4;
					else
					{
						setLastError(ErrorCode.INVALID_PARAMETER, "Neispravan paritet");
						return null;
					}

					if (args.length > 5)
					{
						try
						{
							// Only 5 to 8 pass; "9" reaches default and "eight" fails parsing,
							// each with its own message.
							switch (Integer.parseInt(args[5]))
							{
								case 5:
									dataBits = 5;
									break;

								case 6:
									dataBits = 6;
									break;

								case 7:
									dataBits = 7;
									break;

								case 8:
									dataBits = 8;
									break;

								default:
									setLastError(ErrorCode.INVALID_PARAMETER, "Neispravan broj data bitova");
									return null;
							}
						}
						catch (NumberFormatException e)
						{
							setLastError(ErrorCode.INVALID_PARAMETER, "Neispravna vrijednost data bitova");
							return null;
						}

						// Compared exactly; "1.5" and "1,5" both give 3, so either decimal
						// separator works.
						if (args.length > 6)
						{
							// stopbits
							if (args[6].equals("1"))
								stopBits = 1;
							else if (args[6].equals("1.5"))
								stopBits = 3;
							else if (args[6].equals("1,5"))
								stopBits = 3;
							else if (args[6].equals("2"))
								stopBits = 2;
							else
							{
								setLastError(ErrorCode.INVALID_PARAMETER, "Neispravan broj stop bitova");
								return null;
							}

							// flow control
							if (args.length > 7)
							{
								// Underscores, spaces and slashes are dropped first, so "RTS/CTS"
								// and "XON_XOFF" match as "RTSCTS" and "XONXOFF".
								args[7] = args[7].replaceAll("_| |/", "");
								if (args[7].equalsIgnoreCase("none") || args[7].equalsIgnoreCase("n"))
									flowControl = 0;
								else if (args[7].equalsIgnoreCase("rtscts") || args[7].equalsIgnoreCase("r"))
									flowControl = 3;
								else if (args[7].equalsIgnoreCase("xonxoff") || args[7].equalsIgnoreCase("x"))
									flowControl = 12;
								else
								{
									setLastError(ErrorCode.INVALID_PARAMETER, "Neispravan flow control");
									return null;
								}

								// A ninth element is rejected rather than ignored.
								if (args.length > 8)
								{
									setLastError(ErrorCode.INVALID_PARAMETER, "Nepoznati parametar serijskog porta");
									return null;
								}
							}
						}
					}
				}
			}
		}

		// The declared EftPosCommException can only come from this constructor; setProperty turns
		// it into JAVA_EXCEPTION.
		return new EftPosCommSerial(commPort, baudRate, dataBits, stopBits, parity, flowControl);
	}

	/**
	 * args[0] goes to the factory, args[1] picks the link and the rest configure it. Destroying
	 * any earlier terminal and link first means a failed create leaves nothing created. Bad input
	 * returns false with the error recorded; a factory failure closes the new link and rethrows.
	 */
	private Boolean createEftPos(String[] args) throws EftPosFactoryException, EftPosCommException
	{
		destroyEftPos();

		if (args.length > 1)
		{
			// Drops underscores, slashes and spaces, so "TCP/IP CLIENT" and "tcp_ip_client" both
			// match TCPIPCLIENT.
			args[1] = args[1].replaceAll("_|/| ", "");
			if (args[1].equalsIgnoreCase("TCPIPCLIENT"))
				eftComm = createTcpIpClient(args);
			else if (args[1].equalsIgnoreCase("SERIAL"))
				eftComm = createSerialPort(args);
			else
			{
				setLastError(ErrorCode.INVALID_PARAMETER, "Neispravan komunikacijski protokol");
				return false;
			}

			// The link builders return null only after recording their own error.
			if (null == eftComm)
				return false;

			try
			{
				eftPos = eftPosFactory.createEftPos(args[0], eftComm);
			}
			catch (EftPosFactoryException e)
			{
				// Closes the link just opened so it is not left open without a terminal object.
				destroyEftPos();
				throw e;
			}
			return true;
		}

		// Reached when no protocol element follows args[0].
		setLastError(ErrorCode.INVALID_PARAMETER, "Neispravan komunikacijski protokol");
		return false;
	}

	/**
	 * Needs exactly a name and a value. The name loses spaces and underscores: "POS_TIMEOUT",
	 * "POSTIMEOUT" and "timeout" all set the terminal timeout in seconds; any other name goes to
	 * the terminal in stripped form with the value unchanged.
	 */
	private void setEftPosParameter(String[] args) throws EftPosThreadException
	{
		if (null == eftPos)
		{
			setLastError(ErrorCode.NOT_CREATED, "Eft pos interface nije kreiran");
			return;
		}

		if (args.length != 2)
		{
			setLastError(ErrorCode.INVALID_PARAMETER, "Neispravan naziv ili vrijednost  parametra");
			return;
		}

		String paramName = args[0].replaceAll(" |_", "");

		if (paramName.equalsIgnoreCase("POSTIMEOUT") || paramName.equalsIgnoreCase("TIMEOUT"))
		{
			try
			{
				eftPos.setPosTimeOut(TimeUnit.SECONDS, Integer.parseInt(args[1]));
			}
			catch (NumberFormatException e)
			{
				setLastError(ErrorCode.INVALID_PARAMETER, "Neispravna vrijednost timeout-a");
			}
		}
		else
		{
			eftPos.setParameter(paramName, args[1]);
		}
	}

	/**
	 * Public and callable at any time; with nothing created it does nothing. The transaction is
	 * stopped before the link is closed, exceptions from either step are ignored and both fields
	 * are cleared regardless, so the next create starts from scratch.
	 */
	public void destroyEftPos()
	{
		if (null != eftPos)
		{
			try
			{
				eftPos.stopTransaction();
			}
			catch (EftPosThreadException e)
			{
			}

			eftPos = null;
		}

		if (null != eftComm)
		{
			try
			{
				eftComm.close();
			}
			catch (Exception e)
			{
			}

			eftComm = null;
		}
	}

	/**
	 * Maps the one type name, any case, underscores and spaces removed, to the number the terminal
	 * library takes: "Pre_Authorization Completion" becomes "PreAuthorizationCompletion" and gives
	 * 6. The helpers that follow read the transaction back through getCurrentTransaction.
	 */
	private Boolean createTransaction(String[] args) throws EftPosInvalidDataException, EftPosThreadException
	{
		if (null == eftPos)
		{
			setLastError(ErrorCode.NOT_CREATED, "Eft pos interface nije kreiran");
			return false;
		}

		if (args.length != 1)
		{
			setLastError(ErrorCode.INVALID_PARAMETER, "Neispravan tip transakcije");
			return false;
		}

		int transactionType = 0;
		args[0] = args[0].replaceAll("_| ", "");
		if (args[0].equalsIgnoreCase("PURCHASE"))
			transactionType = 1;
		else if (args[0].equalsIgnoreCase("REFUND"))
			transactionType = 2;
		else if (args[0].equalsIgnoreCase("CASHBACK"))
			transactionType = 3;
		else if (args[0].equalsIgnoreCase("CASHADVANCE"))
			transactionType = 4;
		else if (args[0].equalsIgnoreCase("PREAUTHORIZATION"))
			transactionType = 5;
		else if (args[0].equalsIgnoreCase("PREAUTHORIZATIONCOMPLETION"))
			transactionType = 6;
		else if (args[0].equalsIgnoreCase("TIP"))
			transactionType = 7;
		else if (args[0].equalsIgnoreCase("INSTALMENT"))
			transactionType = 8;
		else if (args[0].equalsIgnoreCase("VOID"))
			transactionType = 9;
		else if (args[0].equalsIgnoreCase("LOGON"))
			transactionType = 100;
		else if (args[0].equalsIgnoreCase("LOGOFF"))
			transactionType = 101;
		else
		{
			setLastError(ErrorCode.INVALID_PARAMETER, "Neispravan String EftPos interface-a");
			return false;
		}

		eftPos.createTransaction(transactionType);
		return true;
	}

	/**
	 * Accepts a decimal comma or point: "12,50" and "12.50" both give 12.5. The last comma or point
	 * is the decimal one and those before it separate thousands: "1.234,56" and "1,234.56" both
	 * give 1234.56. NumberFormat.parse throws ParseException only if no number can be read from
	 * the start.
	 */
	private Double parseDouble(String val) throws ParseException
	{
		// The lookahead removes each comma or point that has another one later in the string, so
		// "1.234.567,8" becomes "1234567,8" and then "1234567.8".
		val = val.replaceAll("[,.](?=.*[,.])", "");
		// decimalni zarez se pretvara u tocku
		val = val.replaceAll(",", ".");
		// With a single point left, the English locale reads it as decimal; parsing stops at the
		// first unusable character, so "12.5abc" gives 12.5.
		NumberFormat format = NumberFormat.getInstance(Locale.ENGLISH);
		Number number = format.parse(val);
		return number.doubleValue();
	}

	/**
	 * Sets one field on the current transaction. AMOUNT and AMOUNT2 go through parseDouble,
	 * RATENUMBER through Integer.parseInt, the rest as text. A bad value or unknown name is only
	 * recorded as INVALID_PARAMETER, so setProperty still returns true and the caller must read
	 * ERROR.
	 */
	private void setTransactionParameter(String[] args)
	{
		if (null == eftPos)
		{
			setLastError(ErrorCode.NOT_CREATED, "Eft pos interface nije kreiran");
			return;
		}

		if (args.length != 2)
		{
			setLastError(ErrorCode.INVALID_PARAMETER, "Neispravan naziv/vrijednost parametra transakcije");
			return;
		}

		Transaction transaction = eftPos.getCurrentTransaction();
		if (null == transaction)
		{
			setLastError(ErrorCode.TRANSACTION_ERROR, "Transakcija nije definirana");
			return;
		}

		args[0] = args[0].replaceAll("_| ", "");
		try
		{
			if (args[0].equalsIgnoreCase("AMOUNT"))
				transaction.setAmount(parseDouble(args[1]));
			else if (args[0].equalsIgnoreCase("AMOUNT2"))
				transaction.setAmount2(parseDouble(args[1]));
			else if (args[0].equalsIgnoreCase("RATENUMBER"))
				transaction.setRateNumber(Integer.parseInt(args[1]));
			else if (args[0].equalsIgnoreCase("AUTHORIZATIONCODE"))
				transaction.setAuthorizationCode(args[1]);
			else if (args[0].equalsIgnoreCase("EXPIRYDATE"))
				transaction.setExpiryDate(args[1]);
			else if (args[0].equalsIgnoreCase("PAN"))
				transaction.setPAN(args[1]);
			else if (args[0].equalsIgnoreCase("VALIDATIONCODE"))
				transaction.setValidationCode(args[1]);
			else if (args[0].equalsIgnoreCase("TRANSACTIONID"))
				transaction.setTransactionID(args[1]);
			else
				setLastError(ErrorCode.INVALID_PARAMETER, "Neispravan naziv parametra transakcije");
		}
		catch (EftPosInvalidDataException | ParseException | NumberFormatException e)
		{
			setLastError(ErrorCode.INVALID_PARAMETER, "Neisprava vrijednost parametra");
		}
	}

	/**
	 * True means only that the library's start call returned without throwing; the payment's
	 * outcome comes through TRANSACTION_STATUS and TRANSACTION_RESPONSE.
	 */
	private Boolean startTransaction() throws EftPosInvalidDataException, EftPosThreadException, EftPosCommException
	{
		if (null == eftPos)
		{
			setLastError(ErrorCode.NOT_CREATED, "Eft pos interface nije kreiran");
			return false;
		}

		Transaction transaction = eftPos.getCurrentTransaction();
		if (null == transaction)
		{
			setLastError(ErrorCode.TRANSACTION_ERROR, "Transakcija nije definirana");
			return false;
		}

		eftPos.startTransaction();
		return true;
	}

	/**
	 * Unlike destroyEftPos, exceptions here reach setProperty and become JAVA_EXCEPTION.
	 */
	private void stopTransaction() throws EftPosThreadException
	{
		if (null == eftPos)
		{
			setLastError(ErrorCode.NOT_CREATED, "Eft pos interface nije kreiran");
			return;
		}

		Transaction transaction = eftPos.getCurrentTransaction();
		if (null == transaction)
		{
			setLastError(ErrorCode.TRANSACTION_ERROR, "Transakcija nije kreirana");
			return;
		}

		eftPos.stopTransaction();
	}

	/**
	 * The response return code picks the state word: 0 gives TRANSACTION_OK with PAN and
	 * transaction ID, 1 gives TRANSACTION_ERROR with the terminal's error code and text, 3, 4, 5
	 * and 99 give fixed messages, and any other code, 2 included, records an error and reports an
	 * unknown status.
	 */
	private String getTransactionStatus()
	{
		if (null == eftPos)
		{
			setLastError(ErrorCode.NOT_CREATED, "Eft pos interface nije kreiran");
			// The text is returned even on error, so setProperty stores it as the result and still
			// returns true.
			return "TRANSACTION_ERROR|Eft pos interface nije kreiran";
		}

		if (null == eftPos.getCurrentTransaction())
		{
			setLastError(ErrorCode.NOT_CREATED, "Transakcija nije kreirana");
			return "TRANSACTION_ERROR|Transakcija nije kreirana";
		}

		switch (eftPos.getTransactionResponse().getReturnCode())
		{
			case 0:
				return "TRANSACTION_OK|" + eftPos.getTransactionResponse().getPAN() + "|"
						+ eftPos.getTransactionResponse().getTransactionID();
			case 1:
				return "TRANSACTION_ERROR|" + eftPos.getTransactionResponse().getErrorCode() + "|"
						+ eftPos.getTransactionResponse().getErrorText();
			case 3:
				return "VOICE_REFERRAL|Traži se unos na terminalu";
			case 4:
				return "POS_TIMEOUT|Prekid u komunikaciji, provjerite EFT POS";
			case 5:
				return "TRANSACTION_PENDING|Pričekajte";
			case 99:
				return "TRANSACTION_NEW|Pokrenite transakciju";
		}

		setLastError(ErrorCode.TRANSACTION_ERROR, "Nepoznati status transakcije");
		return "TRANSACTION_ERROR|Nepoznati status transakcije";
	}

	/**
	 * Public, so usable directly as well as through TRANSACTION_RESPONSE. Each requested name, any
	 * case, underscores and spaces removed, is looked up and the values are joined with pipes in
	 * request order: "PAN|Authorization_Code" gives the PAN, a pipe and the code. An unknown name
	 * discards everything gathered and returns the empty string.
	 */
	public String getTransactionResponse(String[] fields)
	{
		String retVal = "";

		// Reached through setProperty when the argument is only pipes, e.g. "|", since split drops
		// trailing empty strings and leaves no elements.
		if (fields.length < 1)
		{
			setLastError(ErrorCode.INVALID_PARAMETER, "Nepoznato polje odgovora");
			return retVal;
		}

		if (null == eftPos)
		{
			setLastError(ErrorCode.NOT_CREATED, "Eft pos interface nije kreiran");
			return "TRANSACTION_ERROR|Eft pos interface nije kreiran";
		}

		if (null == eftPos.getCurrentTransaction())
		{
			setLastError(ErrorCode.NOT_CREATED, "Transakcija nije kreirana");
			return "TRANSACTION_ERROR|Transakcija nije kreirana";
		}

		for (int i = 0; i < fields.length; i++)
		{
			if (i > 0)
				retVal += "|";

			String field = fields[i].replaceAll("_| ", "");
			if (field.equalsIgnoreCase("ID"))
				retVal += eftPos.getTransactionResponse().getRequestID().toString();
			else if (field.equalsIgnoreCase("PAN"))
				retVal += eftPos.getTransactionResponse().getPAN();
			else if (field.equalsIgnoreCase("ExpiryDate"))
				retVal += eftPos.getTransactionResponse().getExpiryDate();
			else if (field.equalsIgnoreCase("CardIssuer"))
				retVal += eftPos.getTransactionResponse().getCardIssuer();
			else if (field.equalsIgnoreCase("CardHolder"))
				retVal += eftPos.getTransactionResponse().getCardHolder();
			else if (field.equalsIgnoreCase("AuthorizationCode"))
				retVal += eftPos.getTransactionResponse().getAuthorizationCode();
			else if (field.equalsIgnoreCase("RequestedAmount"))
				retVal += eftPos.getTransactionResponse().getRequestedAmount().toString();
			else if (field.equalsIgnoreCase("AuthorizedAmount"))
				retVal += eftPos.getTransactionResponse().getAuthorizedAmount().toString();
			else if (field.equalsIgnoreCase("Discount"))
				retVal += eftPos.getTransactionResponse().getDiscount().toString();
			else if (field.equalsIgnoreCase("FirstRateAmount"))
				retVal += eftPos.getTransactionResponse().getFirstRateAmount().toString();
			else if (field.equalsIgnoreCase("TransactionID"))
				retVal += eftPos.getTransactionResponse().getTransactionID();
			else if (field.equalsIgnoreCase("TransactionDateAndTime"))
				retVal += eftPos.getTransactionResponse().getTransactionDateAndTime();
			else if (field.equalsIgnoreCase("TerminalID"))
				retVal += eftPos.getTransactionResponse().getTerminalID();
			else if (field.equalsIgnoreCase("MerchantID"))
				retVal += eftPos.getTransactionResponse().getMerchantID();
			else
			{
				setLastError(ErrorCode.INVALID_PARAMETER, "Polje '" + field + "' ne postoji u odgovoru");
				retVal = "";
				return retVal;
			}
		}

		return retVal;
	}

	/**
	 * Changes nothing on the terminal. Any command id returns and clears the shared result slot,
	 * ERROR returns and clears the error slot, VERSION returns the constant; EFTPOS_LOGGING and
	 * unknown or null ids get the INVALID_PROPERTY string and leave both slots alone.
	 */
	public String getProperty(String id)
	{
		if (null == id)
		{
			logger.finest("getProperty(NULL)=???");
			return ErrorCode.INVALID_PROPERTY + "|Pozvana je nepoznata funkcija";
		}

		if (id.equalsIgnoreCase(EFTPOS_CREATE) || id.equalsIgnoreCase(EFTPOS_DESTROY)
				|| id.equalsIgnoreCase(TRANSACTION_CREATE) || id.equalsIgnoreCase(TRANSACTION_PARAMETER)
				|| id.equalsIgnoreCase(TRANSACTION_START) || id.equalsIgnoreCase(TRANSACTION_STOP)
				|| id.equalsIgnoreCase(EFTPOS_PARAMETER) || id.equalsIgnoreCase(TRANSACTION_STATUS)
				|| id.equalsIgnoreCase(TRANSACTION_RESPONSE))
		{
			String retVal = getLastResult();
			logger.finest("getProperty(" + id + ")=" + retVal);
			return retVal;
		}

		if (id.equalsIgnoreCase(ERROR))
		{
			String retVal = getLastError();
			logger.finest("getProperty(" + id + ")=" + retVal);
			return retVal;
		}

		if (id.equalsIgnoreCase(VERSION))
		{
			logger.finest("getProperty(" + id + ")=" + Version);
			return Version;
		}

		logger.finest("getProperty(" + id + ")");
		return ErrorCode.INVALID_PROPERTY + "|Pozvana je nepoznata funkcija";
	}

	/**
	 * Returns false only for a null or unknown id, a missing argument string, an empty element, or
	 * an exception escaping a helper; errors a helper records itself still give true, so the
	 * caller should read ERROR after each call.
	 */
	public boolean setProperty(String id, String o)
	{
		if (null == id)
		{
			if (null != o)
				logger.finest("setProperty(NULL," + o + ")");
			else
				logger.finest("setProperty(NULL,NULL)");

			setLastResult("");
			setLastError(ErrorCode.INVALID_PROPERTY, "Pozvana je nepoznata funkcija");
			return false;
		}

		if (null != o)
			logger.finest("setProperty(" + id + "," + o + ")");
		else
			logger.finest("setProperty(" + id + ",NULL)");

		// These commands need arguments; the other known ones ignore o.
		if (id.equalsIgnoreCase(EFTPOS_CREATE) || id.equalsIgnoreCase(EFTPOS_PARAMETER)
				|| id.equalsIgnoreCase(TRANSACTION_CREATE) || id.equalsIgnoreCase(TRANSACTION_PARAMETER)
				|| id.equalsIgnoreCase(EFTPOS_LOGGING) || id.equalsIgnoreCase(TRANSACTION_RESPONSE))
		{
			if (o == null)
			{
				setLastResult("");
				setLastError(ErrorCode.INVALID_PARAMETER, "Nedostaju parametri funkcije");
				return false;
			}

			// Splits on pipes and trims each part; any empty part fails the call, so
			// "X|SERIAL||9600" fails while "X|SERIAL|COM2|" passes as three parts, split having
			// dropped the trailing empty one.
			String[] args = o.split("\\|");
			for (int i = 0; i < args.length; i++)
			{
				args[i] = args[i].trim();
				if (args[i].isEmpty())
				{
					setLastResult("");
					setLastError(ErrorCode.INVALID_PARAMETER, "Neispravni parametri funkcije");
					return false;
				}
			}

			try
			{
				// Clears any earlier error so ERROR afterwards reflects only this call.
				setLastError(ErrorCode.OK);

				if (id.equalsIgnoreCase(EFTPOS_CREATE))
					setLastResult(createEftPos(args).toString().toUpperCase());
				else if (id.equalsIgnoreCase(EFTPOS_PARAMETER))
					setEftPosParameter(args);
				else if (id.equalsIgnoreCase(TRANSACTION_CREATE))
					setLastResult(createTransaction(args).toString().toUpperCase());
				else if (id.equalsIgnoreCase(TRANSACTION_PARAMETER))
					setTransactionParameter(args);
				else if (id.equalsIgnoreCase(TRANSACTION_RESPONSE))
					setLastResult(getTransactionResponse(args));
				else if (id.equalsIgnoreCase(EFTPOS_LOGGING))
				{
					// File name, then level, then how many files to keep; level defaults to INFO
					// and count to 60. Empty parts are rejected above, so this route always asks
					// for a file handler.
					if (args.length > 2)
						setLogging(args[0], args[1], Integer.parseInt(args[2]));
					else if (args.length > 1)
						setLogging(args[0], args[1], 60);
					else
						setLogging(args[0], "INFO", 60);
				}

				return true;
			}
			catch (Exception e)
			{
				// Clears the result so a later getProperty returns no stale value, stores
				// exception class and message as the error, and sends the stack trace to both the
				// logger and standard output.
				setLastResult("");
				setLastError(ErrorCode.JAVA_EXCEPTION, e.getClass().getName() + ": " + e.getMessage());
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				e.printStackTrace(pw);

				logger.warning(sw.toString());

				System.out.println(sw);
				return false;
			}
		}
		else if (id.equalsIgnoreCase(EFTPOS_DESTROY) || id.equalsIgnoreCase(TRANSACTION_START)
				|| id.equalsIgnoreCase(TRANSACTION_STOP) || id.equalsIgnoreCase(TRANSACTION_STATUS))
		{
			// Funkcije bez parametara
			try
			{
				// EFTPOS_DESTROY and TRANSACTION_STOP leave the result slot as it was; only START
				// and STATUS write it.
				setLastError(ErrorCode.OK);

				if (id.equalsIgnoreCase(EFTPOS_DESTROY))
					destroyEftPos();
				else if (id.equalsIgnoreCase(TRANSACTION_START))
					setLastResult(startTransaction().toString().toUpperCase());
				else if (id.equalsIgnoreCase(TRANSACTION_STOP))
					stopTransaction();
				else if (id.equalsIgnoreCase(TRANSACTION_STATUS))
					setLastResult(getTransactionStatus());

				return true;
			}
			catch (Exception e)
			{
				setLastResult("");
				setLastError(ErrorCode.JAVA_EXCEPTION, e.getClass().getName() + ": " + e.getMessage());
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				e.printStackTrace(pw);
				logger.warning(sw.toString());

				System.out.println(sw);
				return false;
			}
		}

		// Unknown ids empty the result slot as well.
		setLastResult("");
		setLastError(ErrorCode.INVALID_PROPERTY, "Pozvana je nepoznata funkcija");
		return false;
	}
}
