/*
 * Checked exception with a message about a failed terminal connection or stream.
 */
package hr.taltalix.eftpos;

public class EftPosCommException extends Exception
{
	public EftPosCommException(String message)
	{
		super(message);
	}
}
