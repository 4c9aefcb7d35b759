/*
 * Drives the client simulator's Swing window against a ProtocolServer or a bare ServerSocket.
 * runScript starts the program through main, picks out its visible window, types the port,
 * connects, selects a tree row and presses Run. The first test holds the A-scan answer in the RIO
 * with a semaphore so that Stop is pressed mid-script. It then checks the console transcript, the
 * order of actions and the disconnect. The second test closes the server side early and checks
 * that the window recovers.
 */
package fr.m2m.bart.testclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.FutureTask;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

import fr.m2m.bart.actions.EnumActionErrCode;
import fr.m2m.bart.interfaces.IAction;
import fr.m2m.bart.interfaces.IAction.EActionType;
import fr.m2m.bart.protocol.server.ProtocolServer;
import fr.m2m.bart.protocol.server.RecordingRio;

public class BartClientSimulatorTest {

	private UiBartClientSimulator ui;

	@After
	public void close() {
		if (this.ui != null) {
			this.ui.dispose();
		}
	}

	/**
	 * Depth-first search of the nested containers that returns the first JTree found, or null if
	 * there is none.
	 */
	private static JTree findTree(final Container container) {
		for (Component component : container.getComponents()) {
			JTree tree = component instanceof JTree ? (JTree) component
					: component instanceof Container ? findTree((Container) component) : null;
			if (tree != null) {
				return tree;
			}
		}
		return null;
	}

	private void click(final AbstractButton button) throws Exception {
		// Clicks on the event thread and waits until the button's listeners have returned.
		SwingUtilities.invokeAndWait(button::doClick);
	}

	private void waitForConsole(final String text) throws InterruptedException {
		// Polls for about 5 seconds (500 × 10 ms); the failure message is the whole console text.
		for (int i = 0; i < 500 && !this.ui.getJtaConsole().getText().contains(text); i++) {
			Thread.sleep(10);
		}
		assertTrue(this.ui.getJtaConsole().getText(), this.ui.getJtaConsole().getText().contains(text));
	}

	/** Opens the simulator's window, connects it to the port and runs its script. */
	private void runScript(final int port) throws Exception {
		BartClientSimulator.main(new String[0]);
		// main does not return its window, so the visible simulator frame is taken; windows from
		// earlier tests are disposed and no longer visible.
		for (Frame frame : Frame.getFrames()) {
			if (frame instanceof UiBartClientSimulator && frame.isVisible()) {
				this.ui = (UiBartClientSimulator) frame;
			}
		}
		this.ui.getTfTCPport().setText(Integer.toString(port));
		this.click(this.ui.getJbConnect());
		this.waitForConsole("Connected");
		// Selects the second visible row of the file tree before Run is pressed.
		SwingUtilities.invokeAndWait(() -> findTree(this.ui.getFtTestFile()).setSelectionRow(1));
		this.click(this.ui.getJbRunTest());
	}

	@Test
	public void runsAScriptThroughTheWindow() throws Exception {
		Semaphore aScanAnswer = new Semaphore(0);
		// Holds back the GET_ASCAN_F answer until the semaphore is released, so the script stays
		// waiting for that answer.
		RecordingRio rio = new RecordingRio() {
			@Override
			public EnumActionErrCode processAction(final IAction<?, ?> action) {
				if (action.getActionType() == EActionType.GET_ASCAN_F) {
					aScanAnswer.acquireUninterruptibly();
				}
				return super.processAction(action);
			}
		};
		rio.results.put(EActionType.GET_ASCAN_F, new float[] { 0.5f, 1f, 2f });
		ProtocolServer server = new ProtocolServer(rio);
		int port = RecordingRio.freePort();
		// a first client, refused by the finalizer, leaves the server listening for the window's
		FutureTask<Boolean> refused = RecordingRio.accept(server, port, () -> false);
		// The connection is closed at once, so the refusing finalizer is the only thing it
		// reaches.
		RecordingRio.connect(port).close();
		assertFalse(refused.get(5, TimeUnit.SECONDS));
		// The second accept, with a finalizer that accepts, serves the window.
		FutureTask<Boolean> accepted = RecordingRio.accept(server, port, () -> true);

		this.runScript(port);
		assertTrue(accepted.get(5, TimeUnit.SECONDS));

		// Stop, pressed while the script awaits the A-scan, sends its request once that answer is read
		this.waitForConsole("< REQ_GET_ASCAN_F(1)");
		// invokeLater lets the test thread go on and release the A-scan answer, whatever the
		// click's listener does.
		SwingUtilities.invokeLater(this.ui.getJbStopAcquisition()::doClick);
		// Gives the click time to be handled while the answer is still held back.
		Thread.sleep(200);
		aScanAnswer.release();
		this.waitForConsole("> ANS_STOP_TEST[OK]");
		String console = this.ui.getJtaConsole().getText();
		// The samples 0.5, 1 and 2 come before the STOP request, so Stop waited for the A-scan
		// data to be read.
		assertTrue(console, console.contains("> 0.5 1 2 \n< REQ_STOP_TEST()\n> ANS_STOP_TEST[OK]\n"));
		assertTrue(console, console.contains("\n% Settings\n< REQ_SET_VOLTAGE(80)\n> ANS_SET_VOLTAGE[OK] : 80.000\n"));
		assertTrue(console, console.contains("SLEEP(10)\n\n% A-scan\n< REQ_GET_ASCAN_F(1)\n> ANS_GET_ASCAN_F[OK] : 1 3\n"));
		assertFalse(console, console.contains("a voltage, a pause"));
		// The RIO got exactly these three actions, in this order, before the disconnect.
		assertEquals(EActionType.SET_VOLTAGE, rio.next().getActionType());
		assertEquals(EActionType.GET_ASCAN_F, rio.next().getActionType());
		assertEquals(EActionType.STOP_TEST, rio.next().getActionType());

		this.click(this.ui.getJbDisconnect());
		assertEquals(EActionType.DISCONNECT, rio.next().getActionType());
		// Polls for about 5 seconds until the server notices the disconnect.
		for (int i = 0; i < 500 && server.isConnected(); i++) {
			Thread.sleep(10);
		}
		assertFalse(server.isConnected());
		assertTrue(this.ui.getJbConnect().isEnabled());

		this.click(this.ui.getJbClearConsole());
		assertEquals("", this.ui.getJtaConsole().getText());
	}

	@Test
	public void aServerThatClosesEndsTheScriptAndDisconnects() throws Exception {
		// Port 0 on loopback gives a free port, with a backlog of 1.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			this.runScript(server.getLocalPort());
			try (Socket client = server.accept()) {
				// Reads at least one byte of the first request, then closes the client socket on
				// leaving the try, so the script loses its server.
				assertTrue(client.getInputStream().read() != -1);
			}
			// the input error dialogs are closed as a user would
			for (int i = 0; i < 500 && !this.ui.getJbConnect().isEnabled(); i++) {
				for (Window window : Window.getWindows()) {
					if (window instanceof JDialog && window.isVisible()) {
						SwingUtilities.invokeAndWait(window::dispose);
					}
				}
				Thread.sleep(10);
			}
			assertTrue(this.ui.getJbConnect().isEnabled());
			this.waitForConsole("IO Error");
		}
	}
}
