/*
 * Sends SQL text as the UTF-8 body of an HTTP POST and parses the reply body as a JSON array.
 */
package rest;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import net.sf.json.JSONArray;

import org.apache.commons.io.IOUtils;

import txt.CTxtHelp;

public class CRestHelper
{
	// posts the SQL to the update server and returns its rows; null when there is no answer of rows
	public static JSONArray GetDataTable(String url, String sql)
	{
		try
		{
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
			// The body has to be written and its stream closed before getInputStream is called to
			// read the reply.
			try (OutputStream out = conn.getOutputStream())
			{
				out.write(sql.getBytes(StandardCharsets.UTF_8));
			}
			// A refused connection, an HTTP error status or a body that json-lib cannot read as an
			// array all end in the catch, so callers see them only as null.
			try (InputStream in = conn.getInputStream())
			{
				return JSONArray.fromObject(IOUtils.toString(in, StandardCharsets.UTF_8));
			}
		}
		catch (Exception ex)
		{
			CTxtHelp.AppendLog("[Error] [CRestHelper]<GetDataTable>:" + ex.getMessage());
			return null;
		}
	}
}
