/*
 * Routes log records into one file per calendar day of the record's own timestamp, appending to
 * the file whose name is pattern with "%d" replaced by yyyy-MM-dd. publish switches the output
 * stream whenever a record's day differs from the day last opened, then prunes older files of the
 * same name shape so at most logsToKeep remain. Each record is flushed right after it is written.
 */
package hr.selsano.forms.eftpos.logging;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.logging.ErrorManager;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.StreamHandler;
import java.util.regex.Pattern;

/**
 * Writes each day's records to pattern with "%d" replaced by that day (yyyy-MM-dd), and keeps at
 * most logsToKeep such files, deleting the oldest.
 */
public class DateFileHandler extends StreamHandler
{
	private String	pattern;
	private int		logsToKeep;
	private String	day	= null;

	public DateFileHandler(String pattern, int logsToKeep)
	{
		this.pattern = pattern;
		this.logsToKeep = logsToKeep;
		setLevel(Level.ALL);
	}

	@Override
	public synchronized void publish(LogRecord record)
	{
		String recordDay = new SimpleDateFormat("yyyy-MM-dd").format(new Date(record.getMillis()));
		if (!recordDay.equals(day))
		{
			try
			{
				setOutputStream(new FileOutputStream(pattern.replace("%d", recordDay), true));
				// day changes only after the open succeeds, so after a failed open the record is
				// dropped and the next record tries again.
				day = recordDay;
			}
			catch (IOException e)
			{
				reportError(null, e, ErrorManager.OPEN_FAILURE);
				return;
			}
			deleteOldLogs();
		}

		super.publish(record);
		flush();
	}

	private void deleteOldLogs()
	{
		// Made absolute so getParentFile gives a directory even when pattern is a bare file name.
		File file = new File(pattern).getAbsoluteFile();
		String[] parts = file.getName().split("%d", -1);
		// Only the file name is split on "%d", so "%d" must appear exactly once and inside the
		// file name for parts[1] to exist.
		String regex = Pattern.quote(parts[0]) + "\\d{4}-\\d{2}-\\d{2}" + Pattern.quote(parts[1]);
		File[] logs = file.getParentFile().listFiles((dir, name) -> name.matches(regex));
		// The yyyy-MM-dd part makes lexical order chronological, so the first logs.length -
		// logsToKeep entries are the oldest: with 5 files and logsToKeep 3, the first 2 are
		// deleted.
		Arrays.sort(logs);
		for (int i = 0; i < logs.length - logsToKeep; i++)
			logs[i].delete();
	}
}
