package hr.taltalix.eftpos.providers;

import static org.junit.Assert.*;

import hr.taltalix.eftpos.EftPosInvalidDataException;
import hr.taltalix.eftpos.comm.EftPosCommSerial;
import hr.taltalix.eftpos.comm.EftPosCommTcpClient;

import org.junit.Test;

/**
 * The request frame TransactionPbz builds, the fields each type needs, and the frames ResponsePbz
 * refuses.
 */
public class FramesTest
{
	static TransactionPbz purchase(boolean serial) throws Exception
	{
		TransactionPbz transaction = new TransactionPbz(1);
		transaction.setUniqueTransactionID("00000042");
		transaction.setEftPos(new EftPosPbz(serial ? new EftPosCommSerial("/dev/null", 9600, 8, 1, 0, 0)
				: new EftPosCommTcpClient("127.0.0.1", 2048)));
		transaction.setAmount(12.5);
		transaction.setPAN("4111111111111111");
		return transaction;
	}

	@Test
	public void requestFrame() throws Exception
	{
		String fields = "00000042\u001C001\u001C000000001250\u001C000000000000\u001C00\u001C\u001C\u001C4111111111111111\u001C\u001C\u0003";
		byte lcr = 0;
		for (byte b : fields.getBytes("windows-1250"))
			lcr ^= b;

		assertArrayEquals(("\u0002" + fields + (char) lcr).getBytes("windows-1250"), purchase(true).toByteArray());
		assertArrayEquals(fields.getBytes("windows-1250"), purchase(false).toByteArray());
	}

	static void assertRefused(TransactionPbz transaction)
	{
		try
		{
			transaction.checkFields();
			fail("type " + transaction.getTransactionType());
		}
		catch (EftPosInvalidDataException e)
		{
		}
	}

	@Test
	public void fieldsEachTypeNeeds() throws Exception
	{
		for (int type = 1; type <= 9; type++)
			assertRefused(new TransactionPbz(type));

		TransactionPbz transaction = new TransactionPbz(1);
		transaction.setAmount(0.0);
		assertRefused(transaction);
		transaction.setAmount(10.0);
		transaction.checkFields();

		for (int type : new int[] { 3, 6, 8 })
		{
			transaction.setTransactionType(type);
			assertRefused(transaction);
		}
		transaction.setAmount2(0.0);
		transaction.setRateNumber(3);
		transaction.setAuthorizationCode("A1");
		for (int type : new int[] { 3, 6, 8 })
		{
			transaction.setTransactionType(type);
			transaction.checkFields();
		}

		transaction.clear();
		transaction.setTransactionType(9);
		assertRefused(transaction);
		transaction.setTransactionID("000001");
		transaction.checkFields();

		new TransactionPbz(100).checkFields();
		new TransactionPbz(101).checkFields();
	}

	@Test
	public void brokenResponses() throws Exception
	{
		String fields = "00000042\u001C001\u001C000\u001COK\u001C1\u001C\u001C\u001C\u001C\u001C\u001C100\u001C100\u001C0\u001C0\u001C\u001C\u001C";
		ResponsePbz response = new ResponsePbz();
		response.parse(("\u0002" + fields + "\u0003\u0000").getBytes("windows-1250"));
		assertEquals(1.0, response.getAuthorizedAmount(), 0);

		for (String frame : new String[] { fields + "\u0003\u0000", "\u0002" + fields + "\u0000\u0000",
				"\u0002" + fields + "\u001C\u0003\u0000", "\u0002" + fields.replace("100", "1,0") + "\u0003\u0000", "" })
		{
			try
			{
				response.parse(frame.getBytes("windows-1250"));
				fail(frame);
			}
			catch (EftPosInvalidDataException e)
			{
			}
		}
	}
}
