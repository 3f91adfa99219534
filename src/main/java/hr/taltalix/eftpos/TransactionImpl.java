package hr.taltalix.eftpos;

/**
 * The request data every terminal driver shares. Each setter refuses a value that cannot go into
 * its field of a request: amounts in 12 digits of cents, the number of rates in 2 digits, the PAN
 * in digits, the expiry date as YYMM and text without control characters. A field not set is null.
 */
public abstract class TransactionImpl implements Transaction
{
	protected Double	amount				= null;
	protected Double	amount2				= null;
	protected Integer	rateNumber			= null;
	protected String	authorizationCode	= null;
	protected String	expiryDate			= null;
	protected String	pan					= null;
	protected String	validationCode		= null;
	protected String	transactionID		= null;

	/**
	 * Left-pads value with '0' to length: 42, 8 gives "00000042".
	 */
	public static String zeroFill(String value, int length)
	{
		StringBuilder sb = new StringBuilder(value);
		while (sb.length() < length)
			sb.insert(0, '0');
		return sb.toString();
	}

	private static Double checkAmount(Double amount) throws EftPosInvalidDataException
	{
		if (null == amount || !(amount >= 0) || Math.round(amount * 100) > 999999999999L)
			throw new EftPosInvalidDataException("Neispravan iznos: " + amount);
		return amount;
	}

	private static String check(String value, String regex) throws EftPosInvalidDataException
	{
		if (null == value || !value.matches(regex))
			throw new EftPosInvalidDataException("Neispravna vrijednost: " + value);
		return value;
	}

	@Override
	public void setAmount(Double amount) throws EftPosInvalidDataException
	{
		this.amount = checkAmount(amount);
	}

	@Override
	public void setAmount2(Double amount2) throws EftPosInvalidDataException
	{
		this.amount2 = checkAmount(amount2);
	}

	@Override
	public void setRateNumber(int rateNumber) throws EftPosInvalidDataException
	{
		if (rateNumber < 0 || rateNumber > 99)
			throw new EftPosInvalidDataException("Neispravan broj rata: " + rateNumber);
		this.rateNumber = rateNumber;
	}

	@Override
	public void setAuthorizationCode(String authorizationCode) throws EftPosInvalidDataException
	{
		this.authorizationCode = check(authorizationCode, "[^\\x00-\\x1F]*");
	}

	@Override
	public void setExpiryDate(String expiryDate) throws EftPosInvalidDataException
	{
		this.expiryDate = check(expiryDate, "\\d\\d(0[1-9]|1[0-2])");
	}

	@Override
	public void setPAN(String pan) throws EftPosInvalidDataException
	{
		this.pan = check(pan, "\\d{1,19}");
	}

	@Override
	public void setValidationCode(String validationCode) throws EftPosInvalidDataException
	{
		this.validationCode = check(validationCode, "[^\\x00-\\x1F]*");
	}

	@Override
	public void setTransactionID(String transactionID) throws EftPosInvalidDataException
	{
		this.transactionID = check(transactionID, "[^\\x00-\\x1F]*");
	}
}
