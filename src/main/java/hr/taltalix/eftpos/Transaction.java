package hr.taltalix.eftpos;

/**
 * The request data a host fills in before the transaction is started. A value that cannot go into
 * the request is refused with EftPosInvalidDataException.
 */
public interface Transaction
{
	void setAmount(Double amount) throws EftPosInvalidDataException;

	void setAmount2(Double amount2) throws EftPosInvalidDataException;

	void setRateNumber(int rateNumber) throws EftPosInvalidDataException;

	void setAuthorizationCode(String authorizationCode) throws EftPosInvalidDataException;

	void setExpiryDate(String expiryDate) throws EftPosInvalidDataException;

	void setPAN(String pan) throws EftPosInvalidDataException;

	void setValidationCode(String validationCode) throws EftPosInvalidDataException;

	void setTransactionID(String transactionID) throws EftPosInvalidDataException;
}
