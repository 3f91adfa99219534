/*
 * Checked exception thrown when the factory gets an unknown terminal name.
 */
package hr.taltalix.eftpos;

public class EftPosFactoryException extends Exception
{
	public EftPosFactoryException(String message)
	{
		super(message);
	}
}
