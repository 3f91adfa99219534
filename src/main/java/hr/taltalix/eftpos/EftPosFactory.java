package hr.taltalix.eftpos;

import hr.taltalix.eftpos.comm.EftPosComm;
import hr.taltalix.eftpos.providers.EftPosPbz;

public class EftPosFactory
{
	/**
	 * Gives the terminal driver of the given name, case-insensitively, talking over comm.
	 */
	public EftPos createEftPos(String name, EftPosComm comm) throws EftPosFactoryException
	{
		if ("PBZ".equalsIgnoreCase(name))
			return new EftPosPbz(comm);

		throw new EftPosFactoryException("Nepoznati EftPos: " + name);
	}
}
