package hr.taltalix.eftpos.providers;

import hr.taltalix.eftpos.EftPos;
import hr.taltalix.eftpos.EftPosInvalidDataException;
import hr.taltalix.eftpos.TransactionImpl;

import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.UUID;

/**
 * A PBZ request: unique transaction ID, type, Amount, Amount2, RateNumber, AuthorizationCode,
 * ExpiryDate, PAN, ValidationCode and TransactionID, separated by FS and ended by ETX.
 */
public class TransactionPbz extends TransactionImpl
{
	static final Charset	CHARSET					= Charset.forName("windows-1250");

	private int				transactionType;
	private String			uniqueTransactionID		= null;
	private EftPos			eftPos					= null;
	private UUID			requestID				= null;

	public TransactionPbz(int transactionType)
	{
		this.transactionType = transactionType;
	}

	public int getTransactionType()
	{
		return transactionType;
	}

	public void setTransactionType(int transactionType)
	{
		this.transactionType = transactionType;
	}

	public String getUniqueTransactionID()
	{
		return uniqueTransactionID;
	}

	public void setUniqueTransactionID(String uniqueTransactionID)
	{
		this.uniqueTransactionID = uniqueTransactionID;
	}

	public void setEftPos(EftPos eftPos)
	{
		this.eftPos = eftPos;
	}

	public UUID getRequestID()
	{
		return requestID;
	}

	public void setRequestID(UUID requestID)
	{
		this.requestID = requestID;
	}

	public String getTransactionID()
	{
		return transactionID;
	}

	/**
	 * Empties what the Transaction setters set; type and unique ID stay.
	 */
	public void clear()
	{
		amount = null;
		amount2 = null;
		rateNumber = null;
		authorizationCode = null;
		expiryDate = null;
		pan = null;
		validationCode = null;
		transactionID = null;
	}

	/**
	 * Refuses a transaction that lacks a field its type needs.
	 */
	public void checkFields() throws EftPosInvalidDataException
	{
		if (transactionType >= 1 && transactionType <= 8 && (null == amount || amount <= 0))
			throw new EftPosInvalidDataException("Nije zadan iznos transakcije");
		if (transactionType == 3 && null == amount2)
			throw new EftPosInvalidDataException("Nije zadan iznos isplate (Amount2)");
		if (transactionType == 8 && null == rateNumber)
			throw new EftPosInvalidDataException("Nije zadan broj rata");
		if (transactionType == 6 && null == authorizationCode)
			throw new EftPosInvalidDataException("Nije zadan autorizacijski kod");
		if (transactionType == 9 && null == transactionID)
			throw new EftPosInvalidDataException("Nije zadan ID transakcije");
	}

	private static String cents(Double value)
	{
		return zeroFill(String.valueOf(null == value ? 0 : Math.round(value * 100)), 12);
	}

	private static String text(String value)
	{
		return null == value ? "" : value;
	}

	/**
	 * STX, the fields separated by FS, ETX and LCR, the XOR of every byte after STX.
	 */
	private static byte[] frame(String... fields)
	{
		byte[] body = (String.join(String.valueOf((char) EftPosPbz.FS), fields) + (char) EftPosPbz.ETX).getBytes(CHARSET);
		byte[] frame = new byte[body.length + 2];
		frame[0] = EftPosPbz.STX;
		System.arraycopy(body, 0, frame, 1, body.length);
		for (byte b : body)
			frame[frame.length - 1] ^= b;
		return frame;
	}

	private String[] fields()
	{
		return new String[] { uniqueTransactionID, zeroFill(String.valueOf(transactionType), 3), cents(amount),
				cents(amount2), zeroFill(null == rateNumber ? "0" : rateNumber.toString(), 2), text(authorizationCode),
				text(expiryDate), text(pan), text(validationCode), text(transactionID) };
	}

	/**
	 * The request as sent: framed with STX and LCR on a serial line, fields and ETX alone on the
	 * network.
	 */
	public byte[] toByteArray()
	{
		byte[] frame = frame(fields());
		if (((EftPosPbz) eftPos).isSerialProtocol())
			return frame;
		return Arrays.copyOfRange(frame, 1, frame.length - 1);
	}

	public String toHexString()
	{
		StringBuilder sb = new StringBuilder();
		for (byte b : toByteArray())
			sb.append(String.format("%02X ", b));
		return sb.toString().trim();
	}

	/**
	 * An approved answer to this transaction, laid out as a received response: STX, fields, ETX
	 * and LCR.
	 */
	public byte[] createDebugResponse()
	{
		String[] request = fields();
		return frame(request[0], request[1], "000", "DEBUG ODOBRENO",
				"D" + uniqueTransactionID, text(pan).replaceAll("\\d(?=\\d{4})", "*"), text(expiryDate),
				"DEBUG", "DEBUG", uniqueTransactionID.substring(2), cents(amount), cents(amount), cents(0.0),
				cents(0.0), "DEBUG", "DEBUG", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
	}

	@Override
	public String toString()
	{
		return "TransactionPbz " + requestID + ": " + String.join("|", fields());
	}
}
