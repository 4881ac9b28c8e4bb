/*
 * Tests CUpdateMgr.Check and UnPackFileBag against a local HttpServer that plays two parts: the
 * endpoint that answers the version query, and the place the package is downloaded from. Each test
 * starts from empty soft and log folders. It writes soft/AppConfig.txt with RestPort pointing at
 * this server, chooses the rows the server returns, and then checks the version written back to
 * the config, the files unpacked into soft, and the log.
 */
package watchdog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class CUpdateMgrTest
{
	HttpServer server;
	/**
	 * The query endpoint answers with this body. The default empty array means there is no row for
	 * the company.
	 */
	String rows = "[]";
	String postedSql;
	byte[] pack;

	@Before
	public void setUp() throws Exception
	{
		TestBox.reset();
		// Sets MainHandle and the system type the way BeginForm does in a running watchdog, so
		// Check can run without the step thread.
		CDataMgr.getInstance().MainHandle = new frmStep();
		CDataMgr.getInstance().GetSystemType();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/ApiService/Download", exchange -> {
			postedSql = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			answer(exchange, rows.getBytes(StandardCharsets.UTF_8));
		});
		pack = zip("update.txt");
		// The lambda reads the field pack at each request, so a test can replace pack after setUp.
		server.createContext("/SuperBox_1.0.0.2.zip", exchange -> answer(exchange, pack));
		server.start();
	}

	@After
	public void tearDown()
	{
		server.stop(0);
		TestBox.endProcesses();
	}

	@Test
	public void checkDownloadsNewerVersionUnpacksItAndWritesItsVersion() throws Exception
	{
		writeConfig(port(), "1.0.0.1");
		rows = row("1.0.0.2");

		assertTrue(CUpdateMgr.getInstance().Check());
		// The type in the query, 1001, is the Company value in the config that writeConfig writes.
		assertEquals("select fs_VerSion,fs_UpdateFilePath from tb_Version where fi_Type='1001'", postedSql);
		// The key is matched in lower case here, while writeConfig writes it with a capital V, so
		// this only passes if Check writes the key back itself.
		assertTrue(config().contains("version = 1.0.0.2"));
		assertTrue(new File("soft/update.txt").exists());
	}

	@Test
	public void checkKeepsVersionWhenPackageDoesNotUnpack() throws Exception
	{
		// A local zip header is 30 bytes plus the 10-byte name, so 45 bytes keeps the header and
		// only the start of the compressed data.
		pack = Arrays.copyOf(zip("update.txt"), 45); // cut in the middle of its file
		rows = row("1.0.0.2");
		// Check runs once for every SystemType value, each time from a fresh config at 1.0.0.1.
		for (CDataMgr.SystemType type : CDataMgr.SystemType.values())
		{
			writeConfig(port(), "1.0.0.1");
			CDataMgr.getInstance().ESystemType = type;
			assertTrue(CUpdateMgr.getInstance().Check());
			assertTrue(config().contains("Version = 1.0.0.1"));
		}
		assertTrue(TestBox.log().contains("解压失败!"));
	}

	@Test
	public void checkSkipsVersionThatIsNotNewer() throws Exception
	{
		writeConfig(port(), "1.0.0.2");
		rows = row("1.0.0.2");

		assertTrue(CUpdateMgr.getInstance().Check());
		assertTrue(TestBox.log().contains("跳过远程升级"));
		// No package file in soft shows that nothing was downloaded.
		assertFalse(new File("soft/SuperBox_1.0.0.2.zip").exists());

		// each part compares as a number
		writeConfig(port(), "1.1.0.0");
		rows = row("1.0.10.0");
		assertTrue(CUpdateMgr.getInstance().Check());
		assertFalse(new File("soft/SuperBox_1.0.0.2.zip").exists());
	}

	@Test
	public void checkFailsWithoutSettingsOrWithRestPortThatIsNoNumber() throws Exception
	{
		// After reset there is no soft/AppConfig.txt, so Check returns false.
		assertFalse(CUpdateMgr.getInstance().Check());
		assertTrue(TestBox.log().contains("配置文件不存在"));

		// The Object parameter of config lets a RestPort that is not a number be written.
		FileUtils.writeStringToFile(new File("soft/AppConfig.txt"), config("abc", "1.0.0.1"), "UTF-8");
		assertFalse(CUpdateMgr.getInstance().Check());
		assertTrue(TestBox.log().contains("配置文件加载出错2"));
	}

	@Test
	public void checkGoesOnWithoutRowOrServer() throws Exception
	{
		writeConfig(port(), "1.0.0.1");
		// The default rows are an empty array. Check logs that no row was found and still returns
		// true.
		assertTrue(CUpdateMgr.getInstance().Check());
		assertTrue(TestBox.log().contains("查无该公司编号"));

		// The port is kept before the server stops, so the config points at a port where nothing
		// listens. GetDataTable then returns null, and Check logs the same line it logs for an
		// empty array.
		int closedPort = port();
		server.stop(0);
		TestBox.reset(); // a new log, for the second case's line
		writeConfig(closedPort, "1.0.0.1");
		assertTrue(CUpdateMgr.getInstance().Check());
		assertTrue(TestBox.log().contains("查无该公司编号"));
	}

	@Test
	public void checkLogsVersionWithoutDots() throws Exception
	{
		writeConfig(port(), "1.0.0.1");
		// A version with no dots is logged, and the config keeps its old version.
		rows = row("1002");

		assertTrue(CUpdateMgr.getInstance().Check());
		assertTrue(TestBox.log().contains("版本号命名错误"));
		assertTrue(config().contains("Version = 1.0.0.1"));
	}

	@Test
	public void windowsUnpacksPackageIntoSoft() throws Exception
	{
		// The zip holds a folder entry, a file inside that folder, and a file at the top level.
		FileUtils.writeByteArrayToFile(new File("soft/pack.zip"), zip("data/", "data/a.txt", "b.txt"));
		CDataMgr.getInstance().ESystemType = CDataMgr.SystemType.WINDOW;
		// Setting fileName directly lets UnPackFileBag unpack soft/pack.zip without going through
		// Check.
		CUpdateMgr.getInstance().fileName = "pack.zip";

		CUpdateMgr.getInstance().UnPackFileBag();
		assertEquals("data/a.txt", FileUtils.readFileToString(new File("soft/data/a.txt"), "UTF-8"));
		assertEquals("b.txt", FileUtils.readFileToString(new File("soft/b.txt"), "UTF-8"));

		// An entry named ../outside.txt would land one level above soft, in the working folder.
		// The assertion requires UnPackFileBag not to write it there.
		FileUtils.writeByteArrayToFile(new File("soft/pack.zip"), zip("../outside.txt"));
		// Deleting first means a file left from an earlier run cannot make the assertion fail.
		new File("outside.txt").delete();
		CUpdateMgr.getInstance().UnPackFileBag();
		assertFalse(new File("outside.txt").exists());
	}

	int port()
	{
		return server.getAddress().getPort();
	}

	// the server's row for the company: its version and this server's package
	String row(String version)
	{
		return "[{\"fs_VerSion\":\"" + version + "\",\"fs_UpdateFilePath\":\"http://127.0.0.1:" + port() + "/SuperBox_1.0.0.2.zip\"}]";
	}

	static String config(Object port, String version)
	{
		return "[SystemParam]\nServerIp = 127.0.0.1\nRestPort = " + port + "\nVersion = " + version
				+ "\n[Deviceparam]\nDeviceID = 0001\nCompany = 1001\n";
	}

	static void writeConfig(int port, String version) throws IOException
	{
		FileUtils.writeStringToFile(new File("soft/AppConfig.txt"), config(port, version), "UTF-8");
	}

	static String config() throws IOException
	{
		return FileUtils.readFileToString(new File("soft/AppConfig.txt"), "UTF-8");
	}

	// a zip whose files hold their own names; names that end in / are folders
	static byte[] zip(String... names) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes))
		{
			for (String name : names)
			{
				zip.putNextEntry(new ZipEntry(name));
				if (!name.endsWith("/")) zip.write(name.getBytes(StandardCharsets.UTF_8));
			}
		}
		return bytes.toByteArray();
	}

	static void answer(HttpExchange exchange, byte[] body) throws IOException
	{
		// For HttpServer a length of 0 means a chunked reply. Every body sent here has at least
		// two bytes, so the fixed length is the true size.
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(body);
		}
	}
}
