package hr.taltalix.eftpos;

import java.util.UUID;

/**
 * The terminal's answer to the current transaction. getReturnCode() gives its state: 0 approved,
 * 1 error, 4 timeout, 5 pending, 99 created but not started.
 */
public interface Response
{
	int getReturnCode();

	String getErrorCode();

	String getErrorText();

	String getPAN();

	String getTransactionID();

	UUID getRequestID();

	String getExpiryDate();

	String getCardIssuer();

	String getCardHolder();

	String getAuthorizationCode();

	Double getRequestedAmount();

	Double getAuthorizedAmount();

	Double getDiscount();

	Double getFirstRateAmount();

	String getTransactionDateAndTime();

	String getTerminalID();

	String getMerchantID();
}
