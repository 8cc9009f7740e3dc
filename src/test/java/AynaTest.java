/*
 * Runs the Ayna MIDlet headless in MicroEmulator against an UpdateServer on localhost, reached by
 * pointing the HTTP proxy settings at it. A static message listener records every address the
 * MIDlet asks the phone to open. Before each test the stored UID record is deleted and the
 * recorded addresses are cleared, so each run starts as a first start. Starting the MIDlet or
 * choosing a command notes the live threads first, then joins the new ones, so assertions run only
 * after the request and any address opening have finished.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

import com.sun.net.httpserver.HttpServer;

/**
 * Runs the MIDlet in MicroEmulator, as the host does, against the update server stand-in.
 */
public class AynaTest {

	private static final String OPEN = "MIDlet requests that the device handle the following URL: ";
	private static final String ADDRESS = "http://www.provider.example/app/search-101.jad";
	/**
	 * A synchronized list, since the listener may add to it from emulator threads while the test
	 * reads it.
	 */
	private static final List<String> opened = new Vector<String>();
	private static File home;
	private HttpServer server;

	@BeforeClass
	public static void emulator() throws Exception {
		home = Files.createTempDirectory("ayna").toFile();
		// The file-backed record stores chosen by --rms file are kept under this fresh temporary
		// home, which is where noUid deletes the UID record.
		System.setProperty("user.home", home.getPath());
		System.setProperty("java.awt.headless", "true");
		System.setProperty("http.proxyHost", "localhost");
		Message.addListener(new MessageListener() {
			public void showMessage(int level, String title, String text, Throwable throwable) {
				// The text after the prefix is the address the MIDlet asked to open.
				if (text.startsWith(OPEN)) {
					opened.add(text.substring(OPEN.length()));
				}
			}
		});
	}

	@Before
	public void noUid() {
		// Without the stored UID the next start asks the server for a new one.
		new File(home, ".microemulator/suite-null/UID.rs").delete();
		opened.clear();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private void startServer(int newest, int oldest) throws Exception {
		if (server != null) {
			server.stop(0);
		}
		// Port 0 lets the system pick a free port, which is then read back for the proxy.
		server = UpdateServer.start(0, newest, oldest);
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	/**
	 * Starts the MIDlet and waits until its request to the server has ended.
	 */
	private void startMidlet() throws Exception {
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", "Ayna"});
		joinThreadsStartedSince(before);
	}

	/**
	 * Chooses a command as the user would, and waits until the phone has been asked to open what it opens.
	 */
	private static void choose(Ayna midlet, Command command, Displayable shown) throws Exception {
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		midlet.commandAction(command, shown);
		joinThreadsStartedSince(before);
	}

	/**
	 * Waits for the threads started since, and for those they start (the phone opens an address in one).
	 */
	private static void joinThreadsStartedSince(Set<Thread> before) throws InterruptedException {
		// Each pass joins new default-named threads for up to 10 s each. Another pass follows
		// whenever one of them ended, because it may have started more: a request thread that ends
		// after starting an opener thread leads to a second pass that joins the opener, and a
		// third pass finds nothing left to join.
		for (boolean joined = true; joined;) {
			joined = false;
			for (Thread thread : Thread.getAllStackTraces().keySet()) {
				if (!before.contains(thread) && thread.getName().startsWith("Thread-")) {
					thread.join(10000);
					joined |= !thread.isAlive();
				}
			}
		}
	}

	private String firstStart() throws Exception {
		startServer(100, 100);
		startMidlet();
		new usage();
		return usage.uid;
	}

	private static Ayna running() {
		return (Ayna) MIDletBridge.getCurrentMIDlet();
	}

	/**
	 * The screen that the MIDlet shows, once the display has shown it.
	 */
	private static Displayable shown(Ayna midlet) throws InterruptedException {
		// Polls for up to 100 × 50 ms = 5 s and returns null if nothing is shown by then.
		for (int i = 0; i < 100 && Display.getDisplay(midlet).getCurrent() == null; i++) {
			Thread.sleep(50);
		}
		return Display.getDisplay(midlet).getCurrent();
	}

	private static boolean exited() {
		return !(MIDletBridge.getCurrentMIDlet() instanceof Ayna);
	}

	@Test
	public void firstStartKeepsTheUidHandedOut() throws Exception {
		startServer(100, 100);
		// The proxy port now points at a closed server, so the first start cannot reach it, and
		// the test expects the uid "ayna".
		server.stop(0);
		startMidlet();
		new usage();
		assertEquals("ayna", usage.uid);
		assertTrue(firstStart().matches("u[0-9a-f-]{36}"));
	}

	@Test
	public void expiredVersionInstallsTheNewOne() throws Exception {
		firstStart();
		// Raising the oldest served version to 101 makes the server answer in the expired form
		// "1*address*".
		startServer(101, 101);
		startMidlet();
		Ayna midlet = running();
		Displayable alert = shown(midlet);
		assertSame(midlet.get_ExpiredAlert(), alert);
		choose(midlet, midlet.get_installNewVersionCommand(), alert);
		assertEquals(Arrays.asList(ADDRESS), opened);
		assertTrue(exited());
	}

	@Test
	public void unsubscribedUserIsSentToTheProvider() throws Exception {
		firstStart();
		// The server still runs from firstStart, and that uid is not subscribed, so it answers
		// "0".
		startMidlet();
		assertEquals(Arrays.asList("http://mobile.provider.example"), opened);
		assertTrue(exited());
	}

	@Test
	public void updateIsInstalledOrCancelled() throws Exception {
		UpdateServer.subscribed.add(firstStart());
		startServer(101, 100);
		startMidlet();
		Ayna midlet = running();
		assertSame(midlet.get_UpdateAlert(), shown(midlet));
		choose(midlet, midlet.get_cancelUpdateCommand(), midlet.get_UpdateAlert());
		assertTrue(opened.isEmpty());
		assertTrue(exited());

		// The UID record survives between these two starts because noUid runs only before each
		// test.
		startMidlet();
		midlet = running();
		choose(midlet, midlet.get_installUpdateCommand(), shown(midlet));
		assertEquals(Arrays.asList(ADDRESS), opened);
		assertTrue(exited());
	}

	@Test
	public void splitKeepsTheTrimmedPiecesBeforeEachDelimiter() throws Exception {
		firstStart();
		Ayna midlet = running();
		assertArrayEquals(new String[] {"1", ADDRESS}, midlet.split("1*" + ADDRESS + "*", "*"));
		assertArrayEquals(new String[] {ADDRESS}, midlet.split(ADDRESS + "*", "*"));
		// " a " is trimmed, the empty piece between "**" is dropped, and "c" is dropped because no
		// delimiter follows it.
		assertArrayEquals(new String[] {"a", "b"}, midlet.split(" a **b*c", "*"));
	}
}
