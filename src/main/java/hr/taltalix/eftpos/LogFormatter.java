package hr.taltalix.eftpos;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * One line a record: time, level and message, then the stack trace of a thrown exception.
 */
public class LogFormatter extends Formatter
{
	@Override
	public String format(LogRecord record)
	{
		String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(record.getMillis())) + " "
				+ record.getLevel() + " " + formatMessage(record) + System.lineSeparator();

		if (null != record.getThrown())
		{
			StringWriter sw = new StringWriter();
			record.getThrown().printStackTrace(new PrintWriter(sw));
			line += sw;
		}

		return line;
	}
}
