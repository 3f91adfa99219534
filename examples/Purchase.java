/*
 * A purchase as a host application runs it through EftPosLib:
 *   java -cp "target/classes:target/lib/*" examples/Purchase.java HOST PORT AMOUNT
 */
import hr.selsano.forms.eftpos.EftPosLib;

/**
 * Run with host, port and amount as the three arguments; it drives one terminal purchase through
 * EftPosLib's property calls and prints each step.
 */
public class Purchase
{
	static EftPosLib	lib	= new EftPosLib();

	/**
	 * Sets one property and prints what getProperty then gives for it, followed by the ERROR
	 * property, so each step shows both its result and its error state.
	 */
	static void run(String id, String value)
	{
		lib.setProperty(id, value);
		System.out.println(id + " " + value + " -> " + lib.getProperty(id) + " (" + lib.getProperty(EftPosLib.ERROR) + ")");
	}

	public static void main(String[] args) throws InterruptedException
	{
		// The logging setting is printed with the boolean that setProperty itself returns, not
		// with a read-back.
		System.out.println(EftPosLib.EFTPOS_LOGGING + " purchase|INFO|7 -> " + lib.setProperty(EftPosLib.EFTPOS_LOGGING, "purchase|INFO|7")
				+ " (" + lib.getProperty(EftPosLib.ERROR) + ")");
		// Host and port come from the first two arguments and the amount from the third, so fewer
		// than three arguments throws ArrayIndexOutOfBoundsException.
		run(EftPosLib.EFTPOS_CREATE, "PBZ|TCPIPCLIENT|" + args[0] + "|" + args[1]);
		run(EftPosLib.EFTPOS_PARAMETER, "POSTIMEOUT|30");
		run(EftPosLib.TRANSACTION_CREATE, "Purchase");
		run(EftPosLib.TRANSACTION_PARAMETER, "Amount|" + args[2]);
		run(EftPosLib.TRANSACTION_START, null);

		String status;
		// Every 500 ms the status is set and then read, until it no longer begins with
		// TRANSACTION_PENDING; nothing here bounds how long this waits.
		do
		{
			Thread.sleep(500);
			lib.setProperty(EftPosLib.TRANSACTION_STATUS, null);
			status = lib.getProperty(EftPosLib.TRANSACTION_STATUS);
		}
		while (status.startsWith("TRANSACTION_PENDING"));
		System.out.println(EftPosLib.TRANSACTION_STATUS + " -> " + status);

		run(EftPosLib.TRANSACTION_RESPONSE, "ID|PAN|ExpiryDate|CardIssuer|CardHolder|AuthorizationCode|RequestedAmount|"
				+ "AuthorizedAmount|Discount|FirstRateAmount|TerminalID|MerchantID|TransactionDateAndTime|TransactionID");
		run(EftPosLib.EFTPOS_DESTROY, null);
	}
}
