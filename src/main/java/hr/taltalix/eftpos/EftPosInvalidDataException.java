/*
 * Checked exception for request or response data that fails validation or parsing.
 */
package hr.taltalix.eftpos;

public class EftPosInvalidDataException extends Exception
{
	public EftPosInvalidDataException(String message)
	{
		super(message);
	}
}
