/*
 * Holds the terminal's answer to one transaction and parses it from a received frame. Until parse
 * succeeds, the text fields are empty and the amounts are 0.0. returnCode starts at 99 and is set
 * from outside, together with requestID and, where needed, errorText. parse checks the frame
 * shape, splits the body on FS into exactly 17 fields and converts the four amounts from cents
 * before any text field is assigned. toString joins every field with '|' for the log.
 */
package hr.taltalix.eftpos.providers;

import hr.taltalix.eftpos.EftPosInvalidDataException;
import hr.taltalix.eftpos.Response;

import java.util.UUID;

/**
 * A PBZ response: unique transaction ID, type, response code, response text, TransactionID, PAN,
 * ExpiryDate, CardIssuer, CardHolder, AuthorizationCode, RequestedAmount, AuthorizedAmount,
 * Discount, FirstRateAmount, TerminalID, MerchantID and TransactionDateAndTime.
 */
public class ResponsePbz implements Response
{
	private UUID	requestID		= null;
	/**
	 * Stays 99 until setReturnCode changes it; neither clear nor parse touches it.
	 */
	private int		returnCode		= 99;
	private String	uniqueTransactionID;
	private String	transactionType;
	private String	errorCode;
	private String	errorText;
	private String	transactionID;
	private String	pan;
	private String	expiryDate;
	private String	cardIssuer;
	private String	cardHolder;
	private String	authorizationCode;
	private Double	requestedAmount;
	private Double	authorizedAmount;
	private Double	discount;
	private Double	firstRateAmount;
	private String	terminalID;
	private String	merchantID;
	private String	transactionDateAndTime;

	public ResponsePbz()
	{
		clear();
	}

	/**
	 * Empties the parsed fields; the return code and request ID stay.
	 */
	public void clear()
	{
		uniqueTransactionID = "";
		transactionType = "";
		errorCode = "";
		errorText = "";
		transactionID = "";
		pan = "";
		expiryDate = "";
		cardIssuer = "";
		cardHolder = "";
		authorizationCode = "";
		// Amounts reset to 0.0 rather than null, and parse only ever stores parsed numbers, so the
		// amount getters never return null.
		requestedAmount = 0.0;
		authorizedAmount = 0.0;
		discount = 0.0;
		firstRateAmount = 0.0;
		terminalID = "";
		merchantID = "";
		transactionDateAndTime = "";
	}

	/**
	 * Reads STX, the 17 fields, ETX and one trailing byte.
	 */
	public void parse(byte[] b) throws EftPosInvalidDataException
	{
		// The layout is STX, body, ETX and one trailing byte, so ETX must sit second to last;
		// under 3 bytes cannot hold STX, ETX and that byte, and the trailing byte itself is not
		// checked.
		if (b.length < 3 || b[0] != EftPosPbz.STX || b[b.length - 2] != EftPosPbz.ETX)
			throw new EftPosInvalidDataException("Neispravan okvir odgovora");

		// The body runs from index 1 for length - 3 bytes, leaving out STX, ETX and the trailing
		// byte. The -1 limit keeps empty trailing fields, so 16 separators always give 17 fields.
		String[] f = new String(b, 1, b.length - 3, TransactionPbz.CHARSET).split(String.valueOf((char) EftPosPbz.FS), -1);
		if (f.length != 17)
			throw new EftPosInvalidDataException("Neispravan broj polja odgovora: " + f.length);

		try
		{
			// Amounts arrive as whole cents: "000000002500" gives 25.0. A non-number throws here,
			// which can leave earlier amounts already replaced but no text field changed.
			requestedAmount = Long.parseLong(f[10]) / 100.0;
			authorizedAmount = Long.parseLong(f[11]) / 100.0;
			discount = Long.parseLong(f[12]) / 100.0;
			firstRateAmount = Long.parseLong(f[13]) / 100.0;
		}
		catch (NumberFormatException e)
		{
			throw new EftPosInvalidDataException("Neispravan iznos u odgovoru: " + e.getMessage());
		}

		// Text fields are taken as received, with no trimming, and only after all four amounts
		// parsed.
		uniqueTransactionID = f[0];
		transactionType = f[1];
		errorCode = f[2];
		errorText = f[3];
		transactionID = f[4];
		pan = f[5];
		expiryDate = f[6];
		cardIssuer = f[7];
		cardHolder = f[8];
		authorizationCode = f[9];
		terminalID = f[14];
		merchantID = f[15];
		transactionDateAndTime = f[16];
	}

	public void setRequestID(UUID requestID)
	{
		this.requestID = requestID;
	}

	public void setReturnCode(int returnCode)
	{
		this.returnCode = returnCode;
	}

	/**
	 * Replaces whatever text the last parse stored.
	 */
	public void setErrorText(String errorText)
	{
		this.errorText = errorText;
	}

	public String getUniqueTransactionID()
	{
		return uniqueTransactionID;
	}

	@Override
	public int getReturnCode()
	{
		return returnCode;
	}

	@Override
	public String getErrorCode()
	{
		return errorCode;
	}

	@Override
	public String getErrorText()
	{
		return errorText;
	}

	@Override
	public String getPAN()
	{
		return pan;
	}

	@Override
	public String getTransactionID()
	{
		return transactionID;
	}

	@Override
	public UUID getRequestID()
	{
		return requestID;
	}

	@Override
	public String getExpiryDate()
	{
		return expiryDate;
	}

	@Override
	public String getCardIssuer()
	{
		return cardIssuer;
	}

	@Override
	public String getCardHolder()
	{
		return cardHolder;
	}

	@Override
	public String getAuthorizationCode()
	{
		return authorizationCode;
	}

	@Override
	public Double getRequestedAmount()
	{
		return requestedAmount;
	}

	@Override
	public Double getAuthorizedAmount()
	{
		return authorizedAmount;
	}

	@Override
	public Double getDiscount()
	{
		return discount;
	}

	@Override
	public Double getFirstRateAmount()
	{
		return firstRateAmount;
	}

	@Override
	public String getTransactionDateAndTime()
	{
		return transactionDateAndTime;
	}

	@Override
	public String getTerminalID()
	{
		return terminalID;
	}

	@Override
	public String getMerchantID()
	{
		return merchantID;
	}

	@Override
	public String toString()
	{
		return "ResponsePbz " + requestID + ": " + returnCode + "|" + uniqueTransactionID + "|" + transactionType + "|"
				+ errorCode + "|" + errorText + "|" + transactionID + "|" + pan + "|" + expiryDate + "|" + cardIssuer
				+ "|" + cardHolder + "|" + authorizationCode + "|" + requestedAmount + "|" + authorizedAmount + "|"
				+ discount + "|" + firstRateAmount + "|" + terminalID + "|" + merchantID + "|" + transactionDateAndTime;
	}
}
