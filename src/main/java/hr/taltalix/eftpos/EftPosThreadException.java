/*
 * Checked exception with a message, declared by EftPos calls that create, start, stop or
 * reconfigure.
 */
package hr.taltalix.eftpos;

public class EftPosThreadException extends Exception
{
	public EftPosThreadException(String message)
	{
		super(message);
	}
}
