/*
 * Exercises EftPosLib end to end through its property interface: setProperty issues a command,
 * getProperty reads its result and ERROR reads the last error. One stub terminal process is
 * started for the whole class on a free TCP port, and the setup waits until its log shows
 * "Terminal". Each test gets a new lib and destroys its terminal interface afterward. Helpers
 * chain the usual host sequence: create, set timeout, create a transaction, add parameters, start,
 * then poll the status. The last two tests bypass EftPosLib and drive EftPos directly through
 * EftPosFactory.
 */
package hr.selsano.forms.eftpos;

import static hr.selsano.forms.eftpos.EftPosLib.*;
import static org.junit.Assert.*;

import hr.taltalix.eftpos.EftPos;
import hr.taltalix.eftpos.EftPosFactory;
import hr.taltalix.eftpos.Response;
import hr.taltalix.eftpos.comm.EftPosCommSerial;
import hr.taltalix.eftpos.comm.EftPosCommTcpClient;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

/**
 * Each command of EftPosLib, run the way a host runs it, against stubs/PbzTerminal.java over TCP.
 */
public class EftPosLibTest
{
	static Process	terminal;
	static int		port;

	/**
	 * Caps each test at 60 s, so a status poll that never leaves TRANSACTION_PENDING fails instead
	 * of hanging.
	 */
	@Rule
	public Timeout	timeout	= Timeout.seconds(60);

	EftPosLib		lib		= new EftPosLib("test", "WARNING", 1);

	static Process start(String log, String... command) throws Exception
	{
		return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(new File("target", log)).start();
	}

	static Process startTerminal(String log, String... args) throws Exception
	{
		// The stub runs as a single-file source program on the same Java installation as the
		// tests, and only the first two args reach it.
		String[] command = { System.getProperty("java.home") + "/bin/java", "stubs/PbzTerminal.java", args[0], args[1] };
		Process process = start(log, command);
		// This readiness loop has no limit of its own and relies on the stub eventually writing
		// "Terminal" to its log.
		while (!new String(Files.readAllBytes(new File("target", log).toPath())).contains("Terminal"))
			Thread.sleep(100);
		return process;
	}

	@BeforeClass
	public static void startTcpTerminal() throws Exception
	{
		// Points user.home into target, so the logging test finds the log file under target/home.
		System.setProperty("user.home", new File("target/home").getAbsolutePath());
		// Binding port 0 picks a free port, which is released at once so the stub can listen on
		// it.
		try (ServerSocket s = new ServerSocket(0))
		{
			port = s.getLocalPort();
		}
		terminal = startTerminal("terminal-tcp.log", "tcp", String.valueOf(port));
	}

	@AfterClass
	public static void stopTerminal()
	{
		terminal.destroy();
	}

	@After
	public void destroyEftPos()
	{
		lib.destroyEftPos();
	}

	String call(String id, String value)
	{
		lib.setProperty(id, value);
		return lib.getProperty(id);
	}

	String error()
	{
		return lib.getProperty(ERROR);
	}

	void create(String comm)
	{
		assertEquals("TRUE", call(EFTPOS_CREATE, "PBZ|" + comm));
		call(EFTPOS_PARAMETER, "POSTIMEOUT|10");
	}

	void create()
	{
		create("TCPIPCLIENT|127.0.0.1|" + port + "|2000");
	}

	String finish() throws InterruptedException
	{
		String status;
		do
		{
			Thread.sleep(100);
			// Polls every 100 ms until the status no longer begins with TRANSACTION_PENDING.
			status = call(TRANSACTION_STATUS, null);
		}
		while (status.startsWith("TRANSACTION_PENDING"));
		return status;
	}

	String run(String type, String... parameters) throws InterruptedException
	{
		assertEquals("TRUE", call(TRANSACTION_CREATE, type));
		for (String parameter : parameters)
			call(TRANSACTION_PARAMETER, parameter);
		assertEquals("TRUE", call(TRANSACTION_START, null));
		return finish();
	}

	@Test
	public void logging() throws Exception
	{
		File log = new File("target/home/.eftpos/test-" + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ".log");
		assertTrue(lib.setProperty(EFTPOS_LOGGING, "test|INFO|3"));
		// The file is named after the setting's first part and today's date, and its first INFO
		// line carries the library version.
		assertTrue(new String(Files.readAllBytes(log.toPath()), "UTF-8").contains("INFO Logger EftPosLib ver 1.17"));

		// An unknown level name makes setProperty return false with a JAVA_EXCEPTION error.
		assertFalse(lib.setProperty(EFTPOS_LOGGING, "test|LOUD|3"));
		assertTrue(error().startsWith("JAVA_EXCEPTION|"));
	}

	@Test
	public void connectOverTcp()
	{
		create();

		call(EFTPOS_CREATE, "PBZ|TCPIPCLIENT|127.0.0.1|port");
		assertEquals("INVALID_PARAMETER|Neispravan tcp port", error());
		call(EFTPOS_CREATE, "PBZ|MODEM|127.0.0.1");
		assertEquals("INVALID_PARAMETER|Neispravan komunikacijski protokol", error());
		// An unknown terminal name reaches EftPosFactory, and its EftPosFactoryException shows up
		// as a JAVA_EXCEPTION error naming that class.
		assertFalse(lib.setProperty(EFTPOS_CREATE, "XYZ|TCPIPCLIENT|127.0.0.1|" + port));
		assertTrue(error().startsWith("JAVA_EXCEPTION|hr.taltalix.eftpos.EftPosFactoryException"));
	}

	@Test
	public void purchaseAndVoidOverSerialLine() throws Exception
	{
		String pty = new File("target/ttyTest").getAbsolutePath();
		// socat joins two pseudo-terminals, linked as ttyTest0 and ttyTest1: the library opens the
		// first and the stub terminal the second. The socat program must be installed.
		Process socat = start("socat.log", "socat", "pty,raw,echo=0,link=" + pty + "0", "pty,raw,echo=0,link=" + pty + "1");
		Process serialTerminal = null;
		try
		{
			// Waits for socat to create the link before the stub tries to open it.
			while (!new File(pty + "1").exists())
				Thread.sleep(100);
			serialTerminal = startTerminal("terminal-serial.log", "serial", pty + "1");

			call(EFTPOS_CREATE, "PBZ|SERIAL|" + pty + "0|9600|parity");
			assertEquals("INVALID_PARAMETER|Neispravan paritet", error());

			create("SERIAL|" + pty + "0|9600|none|8|1|none");
			// The amount uses a decimal comma, the way a host sends it.
			assertTrue(run("Purchase", "Amount|20,00").startsWith("TRANSACTION_OK|"));
			assertTrue(run("Void").startsWith("TRANSACTION_OK|"));
		}
		finally
		{
			// The finally block stops both processes even when an assertion fails.
			if (null != serialTerminal)
				serialTerminal.destroy();
			socat.destroy();
		}
	}

	@Test
	public void terminalParameters() throws Exception
	{
		call(EFTPOS_PARAMETER, "POSTIMEOUT|10");
		assertEquals("NOT_CREATED|Eft pos interface nije kreiran", error());

		create();
		call(EFTPOS_PARAMETER, "POSTIMEOUT|ten");
		assertEquals("INVALID_PARAMETER|Neispravna vrijednost timeout-a", error());

		// No time at all to wait for the answer.
		call(EFTPOS_PARAMETER, "POS_TIMEOUT|0");
		assertEquals("POS_TIMEOUT|Prekid u komunikaciji, provjerite EFT POS", run("Purchase", "Amount|1"));
	}

	@Test
	public void createTransaction()
	{
		create();
		for (String type : new String[] { "Purchase", "Refund", "Cashback", "CashAdvance", "Preauthorization",
				"Preauthorization_Completion", "Tip", "Instalment", "Void", "Logon", "Logoff" })
		{
			// The type name is the assertion message, so a failure names the refused type.
			assertEquals(type, "TRUE", call(TRANSACTION_CREATE, type));
			// A newly created transaction reports TRANSACTION_NEW until it is started.
			assertEquals("TRANSACTION_NEW|Pokrenite transakciju", call(TRANSACTION_STATUS, null));
		}

		assertEquals("FALSE", call(TRANSACTION_CREATE, "Gift"));
		assertTrue(error().startsWith("INVALID_PARAMETER|"));
	}

	@Test
	public void transactionParameters()
	{
		create();
		call(TRANSACTION_CREATE, "Purchase");
		for (String parameter : new String[] { "Amount|12,50", "Amount2|1.5", "Rate_Number|12", "AuthorizationCode|A1B2",
				"ExpiryDate|2912", "PAN|4111111111111111", "ValidationCode|123", "TransactionID|000001" })
		{
			call(TRANSACTION_PARAMETER, parameter);
			// After each accepted parameter, ERROR reads OK| with nothing after the bar.
			assertEquals(parameter, "OK|", error());
		}

		// Refused in turn: a non-number, a negative amount, more than 99 rates, a non-digit PAN,
		// month 13 and an unknown name.
		for (String parameter : new String[] { "Amount|abc", "Amount|-1", "RateNumber|100", "PAN|4111x", "ExpiryDate|2913",
				"Colour|red" })
		{
			call(TRANSACTION_PARAMETER, parameter);
			assertTrue(parameter, error().startsWith("INVALID_PARAMETER|"));
		}
	}

	@Test
	public void runTransaction() throws Exception
	{
		create();
		call(TRANSACTION_CREATE, "Purchase");
		call(TRANSACTION_PARAMETER, "Amount|12,50");
		assertEquals("TRUE", call(TRANSACTION_START, null));
		assertEquals("TRANSACTION_PENDING|Pričekajte", call(TRANSACTION_STATUS, null));
		// A successful purchase reports the masked PAN, ending in 1111 for this stub, followed by
		// a number.
		assertTrue(finish().matches("TRANSACTION_OK\\|\\*+1111\\|\\d+"));

		assertEquals("TRANSACTION_ERROR|051|NEDOVOLJNO SREDSTAVA", run("Purchase", "Amount|1000,01"));
		// The stub refuses 1000,01 with code 051, and the thousands point in "1.000,01" must read
		// as the same amount.
		assertEquals("TRANSACTION_ERROR|051|NEDOVOLJNO SREDSTAVA", run("Purchase", "Amount|1.000,01"));

		call(TRANSACTION_CREATE, "Cashback");
		call(TRANSACTION_PARAMETER, "Amount|10");
		// A Cashback start with only Amount set is refused by data validation, not by the
		// terminal.
		assertFalse(lib.setProperty(TRANSACTION_START, null));
		assertTrue(error().startsWith("JAVA_EXCEPTION|hr.taltalix.eftpos.EftPosInvalidDataException"));
	}

	@Test
	public void readResponse() throws Exception
	{
		create();
		run("Instalment", "Amount|100", "RateNumber|4", "PAN|5555444433332222", "ExpiryDate|2705");
		String[] response = call(TRANSACTION_RESPONSE, "ID|PAN|ExpiryDate|CardIssuer|CardHolder|AuthorizationCode|"
				+ "RequestedAmount|AuthorizedAmount|Discount|FirstRateAmount|TerminalID|MerchantID|TransactionDateAndTime|"
				+ "TransactionID").split("\\|", -1);
		// Each of the 14 requested names yields one '|'-separated value, and the -1 limit keeps
		// empty ones.
		assertEquals(14, response.length);
		// All but the last four PAN digits come back masked, and the expiry date comes back as
		// sent.
		assertEquals("************2222|2705", response[1] + "|" + response[2]);
		// With 4 rates on 100, the stub's first rate is 25.0.
		assertEquals("100.0|100.0|0.0|25.0", response[6] + "|" + response[7] + "|" + response[8] + "|" + response[9]);
		assertTrue(response[12].matches("\\d{14}"));

		// One unknown name empties the whole answer and sets an INVALID_PARAMETER error.
		assertEquals("", call(TRANSACTION_RESPONSE, "PAN|Colour"));
		assertTrue(error().startsWith("INVALID_PARAMETER|"));
	}

	@Test
	public void voidLastTransaction() throws Exception
	{
		create();
		call(TRANSACTION_CREATE, "Void");
		// On a new interface, a Void with no earlier transaction is refused by data validation.
		assertFalse(lib.setProperty(TRANSACTION_START, null));
		assertTrue(error().startsWith("JAVA_EXCEPTION|hr.taltalix.eftpos.EftPosInvalidDataException"));

		run("Purchase", "Amount|5");
		assertTrue(run("Void").startsWith("TRANSACTION_OK|"));
		// The last transaction is now the void itself, which the terminal does not void.
		assertTrue(run("Void").startsWith("TRANSACTION_ERROR|012|"));
	}

	@Test
	public void stopTransaction() throws Exception
	{
		create();
		call(TRANSACTION_CREATE, "Purchase");
		call(TRANSACTION_PARAMETER, "Amount|5");
		call(TRANSACTION_START, null);
		assertTrue(lib.setProperty(TRANSACTION_STOP, null));
		// A stopped transaction ends as an error whose code part is empty.
		assertEquals("TRANSACTION_ERROR||Prekinuto je slanje transakcije", finish());
	}

	@Test
	public void closeTerminal()
	{
		create();
		call(EFTPOS_DESTROY, null);
		call(TRANSACTION_CREATE, "Purchase");
		assertEquals("NOT_CREATED|Eft pos interface nije kreiran", error());
	}

	@Test
	public void queries()
	{
		call(TRANSACTION_START, null);
		assertEquals("NOT_CREATED|Eft pos interface nije kreiran", error());
		// The test expects a second read of ERROR to give OK|, so each error is reported once.
		assertEquals("OK|", error());
		assertEquals("1.17", lib.getProperty(VERSION));
		assertTrue(lib.getProperty("COLOUR").startsWith("INVALID_PROPERTY|"));
		assertTrue(lib.getProperty(null).startsWith("INVALID_PROPERTY|"));
	}

	/**
	 * Runs a purchase of 7.00 straight through the EftPos and waits for its answer.
	 */
	static Response purchase(EftPos eftPos) throws Exception
	{
		eftPos.setPosTimeOut(TimeUnit.SECONDS, 10);
		eftPos.createTransaction(1).setAmount(7.0);
		eftPos.startTransaction();
		// Return code 5 means pending under the Response contract; any other code ends the wait.
		while (eftPos.getTransactionResponse().getReturnCode() == 5)
			Thread.sleep(100);
		return eftPos.getTransactionResponse();
	}

	@Test
	public void debugPurchase() throws Exception
	{
		EftPosCommTcpClient comm = new EftPosCommTcpClient("127.0.0.1", port);
		EftPos eftPos = new EftPosFactory().createEftPos("pbz", comm);
		// With debug on, the transaction ID expected below is "D" plus the request's unique ID,
		// the form createDebugResponse builds.
		eftPos.setDebug(true);
		Response response = purchase(eftPos);

		assertEquals(0, response.getReturnCode());
		// The answer names the request's unique ID, which the terminal would give a number of its own.
		assertEquals("D00000001", response.getTransactionID());
		assertEquals(7.0, response.getAuthorizedAmount(), 0);
	}

	@Test
	public void purchaseAfterChangingPort() throws Exception
	{
		// The driver starts on a serial line to /dev/null and is then given the TCP line through
		// setComm, so the purchase succeeds only if the line set last is used.
		EftPos eftPos = new EftPosFactory().createEftPos("pbz", new EftPosCommSerial("/dev/null", 9600, 8, 1, 0, 0));
		eftPos.setComm(new EftPosCommTcpClient("127.0.0.1", port));

		assertEquals(0, purchase(eftPos).getReturnCode());
	}
}
