/*
 * Checks that DateFileHandler, given a dated pattern and a count of 2, writes the record to
 * today's file and removes older files of that pattern while keeping files of other patterns.
 */
package hr.selsano.forms.eftpos.logging;

import static org.junit.Assert.*;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.junit.Test;

public class DateFileHandlerTest
{
	@Test
	public void keepsTheNewestDays() throws Exception
	{
		File dir = new File("target/logs");
		dir.mkdirs();
		for (String day : new String[] { "2020-01-01", "2020-01-02", "2020-01-03" })
			new File(dir, "test-" + day + ".log").createNewFile();
		// This has a different prefix, so it must survive even though it is the oldest.
		new File(dir, "other-2019-01-01.log").createNewFile();

		DateFileHandler handler = new DateFileHandler(dir.getPath() + "/test-%d.log", 2);
		handler.publish(new LogRecord(Level.INFO, "zapis"));
		handler.close();

		// Today's name sorts after the 2020 files, so with a count of 2 only 2020-01-03 stays
		// beside it.
		String today = "test-" + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ".log";
		String[] names = dir.list();
		Arrays.sort(names);
		assertEquals(Arrays.asList("other-2019-01-01.log", "test-2020-01-03.log", today), Arrays.asList(names));
		assertTrue(new File(dir, today).length() > 0);
	}
}
