/*
 * Calls named remote services through a transport connection or, in test mode, answers them from
 * per-service text files. A map of ServiceInfo descriptions must be set with info before config or
 * connect, because config walks it to read each service's test flag. connect loads the
 * configuration, then opens an Application unless test mode is on. service then either routes to
 * serviceTest or builds and caches a Service from its ServiceInfo, feeds the inputs, executes, and
 * collects outputs and result rows. Both paths use one values array indexed by data item: input
 * items are read from it and output items are overwritten.
 */
package com.draleza.service;

import com.draleza.cfa.transport.Application;
import com.draleza.cfa.transport.Service;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class TCAServices {

	/**
	 * Host that config uses when no host property is set; connect treats it as a request for test
	 * mode and opens no connection.
	 */
	public final static String TESTHOST = "$$TEST";

	/**
	 * Destination of log messages; nothing is printed while log is false.
	 */
	public PrintWriter wr = new PrintWriter(System.out, true);
	public boolean log = true;

	public final Properties properties = new Properties();

	protected String configFile = "tcaservices.conf";

	protected Application app = null;
	/**
	 * Initialised Service objects keyed by service name, filled by getService and emptied by
	 * disconnect.
	 */
	protected Map services = new Hashtable();
	protected Map infoMap = null;

	protected boolean connected = false;
	protected boolean testmode = false;

	protected String host = "";
	protected int port = 0;

	public void config(String configFile) throws IOException
	{
		this.configFile = configFile;
		config();
	}

	public void config() throws IOException
	{
		FileInputStream f = new FileInputStream(configFile);
		try { properties.load(f); }
		finally { f.close(); }

		// A missing host falls back to TESTHOST, so connect() then runs in test mode. A missing
		// port gives 0, and a non-numeric port throws NumberFormatException.
		host = properties.getProperty("host", TESTHOST);
		port = Integer.parseInt(properties.getProperty("port", "0"));
		setTestmode(properties.getProperty("testmode", "false").equals("true"));

		// Needs infoMap from info; if none has been set, this throws NullPointerException.
		setTestmodes();
	}

	public void info(Map infoMap)
	{
		this.infoMap = infoMap;
	}

	public void setTestmodes()
	{
		Iterator it = infoMap.values().iterator();
		ServiceInfo info;
		while (it.hasNext())
		{
			info = (ServiceInfo)it.next();
			// A property such as test.orders=true puts only that service in test mode; any other
			// value, or none, clears it.
			String key = "test." + info.name;
			boolean b = properties.getProperty(key, "false").equals("true");
			setTestmode(info.name, b);
		}
	}

	public void setTestmode(boolean testmode)
	{
		this.testmode = testmode;
	}

	public boolean isTestmode()
	{
		return testmode;
	}

	public void setTestmode(String serviceName, boolean testmode)
	{
		ServiceInfo info = getInfo(serviceName);
		info.testmode = testmode;
	}

	public boolean isTestmode(String serviceName)
	{
		ServiceInfo info = getInfo(serviceName);
		return info.testmode;
	}

	public void setTestDirectory(String dir)
	{
		properties.setProperty("testdir", dir);
	}

	public String getTestDirectory()
	{
		return properties.getProperty("testdir", "");
	}

	public void connect() throws Exception
	{
		// Rejected before config, which would overwrite the live connection's host, port and modes.
		if (isConnected()) throw new RuntimeException("Already connected");
		config();

		connect(host, port);
	}

	public void connect(String host, int port) throws Exception
	{
		// A second connect is rejected; disconnect must run first.
		if (isConnected()) throw new RuntimeException("Already connected");

		if (host.equals(TESTHOST))
		{
			testmode = true;
		}

		// In test mode no Application is created and app stays null, so only the test path of
		// service can run.
		if (!testmode)
		{
			Application a = new Application();

			// app is assigned only after a.connect returns, so a failed connect leaves app, host,
			// port and connected unchanged.
			a.connect(host, port);
			app = a;
		}

		this.host = host;
		this.port = port;

		connected = true;
	}

	public boolean isConnected()
	{
		return connected;
	}

	public void disconnect()
	{
		// Errors from the transport's disconnect are swallowed so the local state is reset either
		// way.
		connected = false;
		testmode = false;
		try
		{
			if (app != null) app.disconnect();
		}
		catch (Exception e) {}

		app = null;
		host = "";
		port = 0;
		// Cached Services were created by the old Application, so they are dropped and rebuilt
		// after the next connect.
		services.clear();
	}

	public String getHost()
	{
		return host;
	}

	public int getPort()
	{
		return port;
	}

	public Map getInfo()
	{
		return infoMap;
	}

	public ServiceInfo getInfo(String name)
	{
		return (ServiceInfo)infoMap.get(name);
	}

	public String[] getNames()
	{
		// Names come back sorted; keys b and a give {a, b}.
		List l = new ArrayList(getInfo().keySet());
		Collections.sort(l);
		String[] s = new String[l.size()];
		l.toArray(s);
		return s;
	}

	private Service getService(ServiceInfo info)
	{
		Service service = (Service)services.get(info.name);

		if (service != null) return service;

		service = app.newService();

		try
		{
			service.init(info.name, info.nin, info.nout, info.results.size());
		}
		catch (Exception e)
		{
			abort("Init: " + e.toString());
		}

		// Slots are numbered separately per direction: j counts input slots and k output slots,
		// and an item marked both in and out takes one of each. For items a(in), b(in,out),
		// c(out), the inputs are a=0, b=1 and the outputs are b=0, c=1.
		for (int i = 0, j = 0, k = 0; i < info.data.size(); i++)
		{
			ServiceInfo.Item item = info.getData(i);

			if (item.in)
			{
				service.initInParameter(j++, item.name, item.type(), item.len, item.dec);
			}

			if (item.out)
			{
				service.initOutParameter(k++, item.name, item.type(), item.len, item.dec);
			}
		}

		for (int i = 0; i < info.results.size(); i++)
		{
			ServiceInfo.Item item = info.getResult(i);

			service.initResultParameter(i, item.name, item.type(), item.len, item.dec);
		}

		services.put(info.name, service);

		return service;
	}

	public String[][] service(String name, String[] values)
	{
		// abort throws, so nothing below runs when not connected.
		if (!isConnected()) abort("not connected!");

		ServiceInfo info = getInfo(name);

		// Either the global or the per-service test flag routes the call to the test files.
		if (testmode || info.testmode) return serviceTest(name, values);

		Service service = getService(info);

		// i is the input slot and j the data item; the inner loop skips non-input items, so values
		// is indexed by data item, not by slot.
		for (int i = 0, j = 0; i < info.nin; j++, i++)
		{
			while (!info.getData(j).in) j++;

			service.setInputStr(i, values[j]);
		}

		try
		{
			service.execute();
		}
		catch (Exception e)
		{
			abort("Execute: " + e.toString());
		}

		// Outputs are written back into the caller's values array at the position of each output
		// item.
		for (int i = 0, j = 0; i < info.nout; j++, i++)
		{
			while (!info.getData(j).out) j++;

			values[j] = service.getOutputStr(i);
		}

		int nres = info.results.size();

		// Without result columns the call returns null rather than an empty array.
		if (nres == 0) return null;

		List result = new ArrayList();

		// Rows are fetched until fetch returns false; each row gets one string per result column.
		while (true)
		{
			try
			{
				if (!service.fetch()) break;
			}
			catch (Exception e)
			{
				abort("Fetch: " + e.toString());
				break;
			}

			String[] member = new String[nres];

			for (int i = 0; i < nres; i++)
			{
				member[i] = service.getResultStr(i);
			}

			result.add(member);
		}

		String[][] res = new String[result.size()][];
		result.toArray(res);
		return res;
	}

	public String[][] serviceTest(String name, String[] values)
	{
		ServiceInfo info = getInfo(name);

		String[][] res = null;
		List result = new ArrayList();

		// The whole file is searched for an exact input match first; only if none is found is it
		// read again for an @default entry.
		if (!serviceTest(info, values, result, false))
		{
			if (!serviceTest(info, values, result, true))
			{
				throw new RuntimeException("No matching test data");
			}
		}

		if (info.results.size() > 0)
		{
			res = new String[result.size()][];
			result.toArray(res);
		}

		return res;
	}

	public boolean serviceTest(ServiceInfo info, String[] values, List result, boolean dflt)
	{
		String testdir = getTestDirectory();

		// An empty test directory leaves the path relative to the working directory.
		if ((testdir.length() > 0) && !testdir.endsWith(File.separator))
		{
			testdir += File.separator;
		}

		String filename = testdir + info.name + "_test.txt";

		BufferedReader in = null;

		boolean match = false;

		try
		{
			in = new BufferedReader(new FileReader(filename));

			String delim = "|";

			String line;

			while (true)
			{
				line = nextLine(in);
				if (line == null) break;
				// A @delimeter line changes the field separator for all later lines. substring(11)
				// drops the ten-character keyword and one following character, so "@delimeter ;"
				// selects ";".
				if (line.startsWith("@delimeter"))
				{
					delim = line.substring(11).trim();
				}
				else if (dflt && line.startsWith("@default")
				         ||
				         !dflt && matchInput(line, info, values, delim))
				{
					// In the default pass only an @default line matches; in the exact pass only an
					// i: line whose inputs fit values.
					match = true;
					break;
				}
			}

			// The matched line must be followed by one o: line and, for services with result
			// columns, by the +: lines after it.
			if (match)
			{
				readData(in, info, values, delim);
				if (info.results.size() > 0)
				{
					readResults(in, info, result, delim);
				}
			}

		}
		catch (Exception e)
		{
			// Any failure, including a missing file or a badly formed entry, is logged and
			// rethrown as a RuntimeException.
			abort("Test data: " + e.toString());
		}
		finally
		{
			try
			{
				if (in != null) in.close();
			}
			catch (IOException e) {}
		}

		return match;
	}

	private void readData(BufferedReader in ,ServiceInfo info,
	                      String[] values, String delim)
	throws IOException
	{
		String line = nextLine(in);

		if ((line == null) || !line.startsWith("o:"))
			throw new RuntimeException("Invalid test data format");

		String[] out = parseData(line.substring(2), delim);

		// Fields of the o: line go in order to the output items. For items a(in), b(out), c(out),
		// the line o:x|y sets values[1]=x and values[2]=y. Too few fields leave the remaining
		// outputs unchanged, and extra fields are ignored.
		for (int i = 0, j = 0; i < values.length; i++)
		{
			if (info.getData(i).out)
			{
				if (j >= out.length)
				{
					log("Test data: too few outputs on line " + line);
					return;
				}

				values[i] = out[j++];
			}
		}
	}

	private void readResults(BufferedReader in, ServiceInfo info,
	                         List result, String delim)
	throws IOException
	{
		int nres = info.results.size();

		while (true)
		{
			String line = nextLine(in);

			// The first line that is not a +: row ends the result list and is consumed.
			if ((line == null) || !line.startsWith("+:")) break;

			String[] res = new String[nres];

			String[] values = parseData(line.substring(2), delim);

			for (int i = 0, j = 0; i < res.length; i++)
			{
				// A short row leaves its trailing columns null; extra fields are ignored.
				if (j >= values.length)
				{
					log("Test data: too few results on line " + line);
					break;
				}

				res[i] = values[j++];
			}

			result.add(res);
		}
	}

	private boolean matchInput(String line, ServiceInfo info,
                               String[] values, String delim)
	{
		if (!line.startsWith("i:")) return false;

		String[] in = parseData(line.substring(2), delim);

		// Each input item is compared with the next field in order, and * matches any value. With
		// items a(in), b(out), c(in) and values {1, x, 3}, the line i:1|* matches and i:1|4 does
		// not.
		for (int i = 0, j = 0; i < values.length; i++)
		{
			if (info.getData(i).in)
			{
				if (j >= in.length)
				{
					log("Test data: too few inputs on line " + line);
					return false;
				}

				String p = in[j++];

				if (!p.equals("*") && !p.equals(values[i])) return false;
			}
		}

		return true;
	}

	private String[] parseData(String line, String delim)
	{
		List l = new ArrayList();

		// The delimiter is found as literal text, and i then steps past all of it. a||b gives {a,
		// empty, b}; a trailing delimiter adds no empty field, and an empty line gives no fields.
		for (int i = 0; i < line.length(); i++)
		{
			int j = line.indexOf(delim, i);
			if (j < 0) j = line.length();
			l.add(line.substring(i, j));

			i = j + Math.max(0, delim.length() - 1);
		}

		String[] s = new String[l.size()];
		l.toArray(s);
		return s;
	}

	private String nextLine(BufferedReader in) throws IOException
	{
		String line;

		// skip empty, indented and comment lines
		while (true)
		{
			// Returns null at end of file.
			line = in.readLine();
			if ((line != null) && ((line.length() == 0)
			||  line.startsWith(" ") || line.startsWith("#")))
				continue;

			break;
		}

		return line;
	}

	//  log
	protected void log(String msg)
	{
		if (log) wr.println(msg);
	}

	//  abort
	protected void abort(Exception e)
	{
		abort(e.toString());
	}

	protected void abort(String msg)
	{
		log(msg);
		// abort never returns; callers' code after it does not run.
		throw new RuntimeException(msg);
	}
}
