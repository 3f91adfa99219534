/*
 * Stand-in for a PBZ card terminal, a device this project does not have. It speaks the terminal's
 * side of the protocol that EftPosPbz talks, over TCP or a serial line, and answers each request
 * from its own data: approved up to LIMIT (default 1000.00), declined with 051 above it, a Void
 * approved once for a TransactionID it approved, else declined with 012.
 *
 *   java stubs/PbzTerminal.java tcp PORT [LIMIT]
 *   java stubs/PbzTerminal.java serial DEVICE [LIMIT]
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class PbzTerminal
{
	static final int		STX			= 2, ETX = 3, ACK = 6, NACK = 21, FS = 28;
	static final Charset	CHARSET		= Charset.forName("windows-1250");
	static final String		TEST_CARD	= "4111111111111111";

	static long				limit		= 100000;
	static int				nextTransactionID	= 1;
	static Set<String>		approved	= new HashSet<>();

	public static void main(String[] args) throws Exception
	{
		if (args.length > 2)
			limit = Math.round(Double.parseDouble(args[2].replace(',', '.')) * 100);

		if (args[0].equals("tcp"))
		{
			try (ServerSocket server = new ServerSocket(Integer.parseInt(args[1]), 50, InetAddress.getLoopbackAddress()))
			{
				System.out.println("Terminal slusa na portu " + args[1]);
				while (true)
				{
					try (Socket socket = server.accept())
					{
						serve(socket.getInputStream(), socket.getOutputStream(), false);
					}
					catch (IOException e)
					{
						System.out.println("Veza je prekinuta: " + e.getMessage());
					}
				}
			}
		}

		try (RandomAccessFile device = new RandomAccessFile(args[1], "rw"))
		{
			System.out.println("Terminal radi na " + args[1]);
			serve(new FileInputStream(device.getFD()), new FileOutputStream(device.getFD()), true);
		}
	}

	/** Serves requests until the input ends. */
	static void serve(InputStream in, OutputStream out, boolean serial) throws IOException, InterruptedException
	{
		while (true)
		{
			int ch = in.read();
			if (serial)
				while (ch != STX && ch != -1)
					ch = in.read();
			if (ch == -1)
				return;

			ByteArrayOutputStream body = new ByteArrayOutputStream();
			if (!serial)
				body.write(ch);
			while (ch != ETX)
			{
				if ((ch = in.read()) == -1)
					return;
				body.write(ch);
			}
			byte[] b = body.toByteArray();
			if (serial && lcr(b) != in.read())
			{
				System.out.println("Neispravan LCR, saljem NACK");
				out.write(NACK);
				continue;
			}

			String[] request = new String(b, 0, b.length - 1, CHARSET).split(String.valueOf((char) FS), -1);
			System.out.println("Zahtjev: " + String.join("|", request));
			if (request.length != 10)
				continue;
			out.write(serial ? new byte[] { ACK } : request[0].getBytes(CHARSET));
			out.flush();

			// The card holder takes a while at the terminal.
			Thread.sleep(1000);

			String[] answer = answer(request);
			System.out.println("Odgovor: " + String.join("|", answer));
			byte[] frame = (String.join(String.valueOf((char) FS), answer) + (char) ETX).getBytes(CHARSET);
			for (int send = 0; send < 3; send++)
			{
				if (serial)
				{
					out.write(STX);
					out.write(frame);
					out.write(lcr(frame));
				}
				else
					out.write(frame);
				out.flush();

				byte[] ack = read(in, serial ? 1 : 8);
				if (!serial || ack.length == 0 || ack[0] != NACK)
					break;
			}
		}
	}

	/** Up to n bytes that arrive within two seconds. */
	static byte[] read(InputStream in, int n) throws IOException, InterruptedException
	{
		ByteArrayOutputStream rx = new ByteArrayOutputStream();
		long deadline = System.currentTimeMillis() + 2000;
		while (rx.size() < n && System.currentTimeMillis() < deadline)
		{
			if (in.available() > 0)
				rx.write(in.read());
			else
				Thread.sleep(10);
		}
		return rx.toByteArray();
	}

	static int lcr(byte[] b)
	{
		int lcr = 0;
		for (byte x : b)
			lcr ^= x;
		return lcr & 0xFF;
	}

	static String cents(long value)
	{
		return String.format("%012d", value);
	}

	/**
	 * The answer to a request: unique ID, type, response code, text, TransactionID, PAN, ExpiryDate,
	 * CardIssuer, CardHolder, AuthorizationCode, RequestedAmount, AuthorizedAmount, Discount,
	 * FirstRateAmount, TerminalID, MerchantID, TransactionDateAndTime.
	 */
	static String[] answer(String[] r)
	{
		String type = r[1];
		long amount = Long.parseLong(r[2]);
		int rates = Integer.parseInt(r[4]);
		String code = "000";
		String text = "ODOBRENO";
		String transactionID = "";
		String authorizationCode = "";

		if (type.equals("009"))
		{
			if (!approved.remove(r[9]))
			{
				code = "012";
				text = "NEISPRAVNA TRANSAKCIJA";
			}
		}
		else if (amount > limit)
		{
			code = "051";
			text = "NEDOVOLJNO SREDSTAVA";
		}

		if (code.equals("000"))
		{
			authorizationCode = String.format("A%05d", nextTransactionID);
			transactionID = String.format("%06d", nextTransactionID++);
			if (type.compareTo("009") < 0)
				approved.add(transactionID);
		}

		String pan = r[7].isEmpty() ? TEST_CARD : r[7];
		return new String[] { r[0], type, code, text, transactionID, pan.replaceAll("\\d(?=\\d{4})", "*"),
				r[6].isEmpty() ? "2912" : r[6], "VISA", "TEST KARTICA", authorizationCode, cents(amount),
				cents(code.equals("000") ? amount : 0), cents(0), cents(type.equals("008") ? amount / Math.max(rates, 1) : 0),
				"PBZ00001", "100000001", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) };
	}
}
