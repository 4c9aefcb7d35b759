/*
 * Tests the BART protocol server end to end: each test talks to it over a real loopback socket,
 * one CRLF-ended request line at a time, and checks both the answer line and the actions that
 * reach a RecordingRio. The RecordingRio fills each GET with the value a test put in its results
 * map and answers every action with its current code. Channel numbers on the wire are 1-based
 * while the actions carry 0-based indexes. Frequencies travel in one unit and reach the RIO
 * divided by 1000. Float A-scans follow their answer line as raw little-endian bytes.
 */
package fr.m2m.bart.protocol.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import fr.m2m.bart.actions.EnumActionErrCode;
import fr.m2m.bart.actions.EnumTestMode;
import fr.m2m.bart.interfaces.IAction;
import fr.m2m.bart.interfaces.IAction.EActionType;
import fr.m2m.bart.interfaces.IActionChannel;

public class ProtocolServerTest {

	/**
	 * JUnit builds a new instance for each test, so every test gets a fresh RIO, server and action
	 * queue.
	 */
	private final RecordingRio rio = new RecordingRio();
	private final ProtocolServer server = new ProtocolServer(this.rio);
	private int port;
	private Socket socket;
	private DataInputStream in;
	private OutputStream out;

	@Before
	public void connect() throws Exception {
		// The port is found free first, and the server starts accepting on it in the background
		// before the client connects.
		this.port = RecordingRio.freePort();
		this.connectClient(RecordingRio.accept(this.server, this.port, () -> true));
	}

	@After
	public void close() throws IOException {
		this.socket.close();
	}

	private void connectClient(final FutureTask<Boolean> connection) throws Exception {
		this.socket = RecordingRio.connect(this.port);
		// A read timeout of 5 seconds makes a missing answer fail the test instead of hanging it.
		this.socket.setSoTimeout(5000);
		// The value is what the server's connect returned, which is true here because the
		// finalizer accepts.
		assertTrue(connection.get(5, TimeUnit.SECONDS));
		this.in = new DataInputStream(this.socket.getInputStream());
		this.out = this.socket.getOutputStream();
	}

	/** Sends a request line and reads the answer line, without its line end. */
	private String send(final String request) throws IOException {
		this.out.write((request + "\r\n").getBytes("UTF-8"));
		StringBuilder line = new StringBuilder();
		// Reads byte by byte up to the LF, so any binary data that follows the line stays in the
		// stream; a byte is cast straight to a char, which only holds for ASCII answers.
		for (int c = this.in.read(); c != '\n'; c = this.in.read()) {
			assertTrue("connection closed", c != -1);
			line.append((char) c);
		}
		return line.toString().replace("\r", "");
	}

	/**
	 * Reads count × 4 bytes, so 3 floats take 12 bytes, and decodes them little-endian into
	 * floats.
	 */
	private float[] readFloats(final int count) throws IOException {
		byte[] bytes = new byte[count * 4];
		this.in.readFully(bytes);
		float[] values = new float[count];
		ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer().get(values);
		return values;
	}

	/**
	 * Actions queue in the order they reached the RIO, so calls must follow the order of the
	 * requests. Actions a test never takes stay queued and count against a later isEmpty check.
	 */
	private IAction<?, ?> next(final EActionType type) throws InterruptedException {
		IAction<?, ?> action = this.rio.next();
		assertEquals(type, action.getActionType());
		return action;
	}

	/**
	 * Only valid for channel actions; any other action fails the cast.
	 */
	private int channel(final IAction<?, ?> action) {
		return ((IActionChannel<?, ?>) action).getChannelIndex();
	}

	@Test
	public void protocolAnswersTheVersion() throws IOException {
		assertEquals("ANS_PROTOCOL[OK] : 0.7", this.send("REQ_PROTOCOL()"));
	}

	@Test
	public void testControl() throws Exception {
		assertEquals("ANS_SET_TEST_MODE[OK] : CONV_TX_ALL_RX_ALL", this.send("REQ_SET_TEST_MODE(CONV_TX_ALL_RX_ALL)"));
		assertEquals(EnumTestMode.CONV_TX_ALL_RX_ALL, this.next(EActionType.SET_TEST_MODE).getParameter());
		assertEquals("ANS_SET_TEST_MODE[KO -4 Wrong data type or format] : FAST", this.send("REQ_SET_TEST_MODE(FAST)"));
		assertEquals("ANS_START_TEST[OK]", this.send("REQ_START_TEST()"));
		this.next(EActionType.START_TEST);
		assertEquals("ANS_STOP_TEST[OK]", this.send("REQ_STOP_TEST()"));
		this.next(EActionType.STOP_TEST);
	}

	@Test
	public void gainResetsReachTheRioEachWithItsType() throws Exception {
		assertEquals("ANS_PA_GAIN_RESET[OK]", this.send("REQ_PA_GAIN_RESET()"));
		this.next(EActionType.PA_GAIN_RESET);
		assertEquals("ANS_UT_GAIN_RESET[OK]", this.send("REQ_UT_GAIN_RESET()"));
		this.next(EActionType.UT_GAIN_RESET);
	}

	@Test
	public void settings() throws Exception {
		assertEquals("ANS_SET_VOLTAGE[OK] : 80.000", this.send("REQ_SET_VOLTAGE(80)"));
		assertEquals(80d, this.next(EActionType.SET_VOLTAGE).getParameter());
		// Doubles are answered with three decimals, so 12.5 is sent back as 12.500.
		this.rio.results.put(EActionType.GET_VOLTAGE, 12.5);
		assertEquals("ANS_GET_VOLTAGE[OK] : 12.500", this.send("REQ_GET_VOLTAGE()"));
		this.next(EActionType.GET_VOLTAGE);

		assertEquals("ANS_SET_PULSE_REPETITION_FREQUENCY[OK] : 2500.000", this.send("REQ_SET_PULSE_REPETITION_FREQUENCY(2500)"));
		// 2500 on the wire reaches the RIO as 2.5, and a stored 3 is answered as 3000.000.
		assertEquals(2.5, (Double) this.next(EActionType.SET_PULSE_REPETITION_FREQUENCY).getParameter(), 1e-9);
		this.rio.results.put(EActionType.GET_PULSE_REPETITION_FREQUENCY, 3d);
		assertEquals("ANS_GET_PULSE_REPETITION_FREQUENCY[OK] : 3000.000", this.send("REQ_GET_PULSE_REPETITION_FREQUENCY()"));

		assertEquals("ANS_SET_FIR_ENABLE[OK] : yes", this.send("REQ_SET_FIR_ENABLE(yes)"));
		// The pulse-frequency and FIR actions were never taken, so the queue is cleared to show
		// that the rejected "maybe" adds nothing.
		this.rio.actions.clear();
		assertEquals("ANS_SET_FIR_ENABLE[KO -4 Wrong data type or format] : maybe", this.send("REQ_SET_FIR_ENABLE(maybe)"));
		assertTrue(this.rio.actions.isEmpty());

		// The code applies to every later answer: OUT_OF_RANGE gives -7 and still echoes the
		// parameter.
		this.rio.code = EnumActionErrCode.OUT_OF_RANGE;
		assertEquals("ANS_SET_VOLTAGE[KO -7 Parameter value out of range] : 900.000", this.send("REQ_SET_VOLTAGE(900)"));
		// With no stored result and a FAILED code, the GET answer carries no value part.
		this.rio.results.remove(EActionType.GET_VOLTAGE);
		this.rio.code = EnumActionErrCode.FAILED;
		assertEquals("ANS_GET_VOLTAGE[KO -1 Action failed]", this.send("REQ_GET_VOLTAGE()"));
	}

	@Test
	public void channelSettings() throws Exception {
		// Channel 3 reaches the RIO as index 2, while -1 below passes through unchanged.
		assertEquals("ANS_SET_TRANSMISSION_DELAY[OK] : 3 2.500", this.send("REQ_SET_TRANSMISSION_DELAY(3;2.5)"));
		assertEquals(2, this.channel(this.next(EActionType.SET_TRANSMISSION_DELAY)));
		assertEquals("ANS_SET_TRANSMISSION_DELAY[OK] : -1 2.500", this.send("REQ_SET_TRANSMISSION_DELAY(-1;2.5)"));
		assertEquals(-1, this.channel(this.next(EActionType.SET_TRANSMISSION_DELAY)));

		assertEquals("ANS_SET_RECEPTION_CHANNEL_ACTIVE[OK] : 3", this.send("REQ_SET_RECEPTION_CHANNEL_ACTIVE(3)"));
		// The channel sent as 3 is stored as 2, and a result of 2 is answered as 3.
		assertEquals(2, this.next(EActionType.SET_RECEPTION_CHANNEL_ACTIVE).getParameter());
		this.rio.results.put(EActionType.GET_RECEPTION_CHANNEL_ACTIVE, 2);
		assertEquals("ANS_GET_RECEPTION_CHANNEL_ACTIVE[OK] : 3", this.send("REQ_GET_RECEPTION_CHANNEL_ACTIVE()"));
	}

	@Test
	public void customScan() throws Exception {
		// Each braced group is one transmission set and the part after ";" gives reception; the
		// single reception set {4} becomes index 3 for both transmission sets.
		assertEquals("ANS_SET_CUSTOM_SCAN[OK]", this.send("REQ_SET_CUSTOM_SCAN({1,2}{3};{4})"));
		assertEquals(Arrays.asList(
				Arrays.asList(new HashSet<>(Arrays.asList(0, 1)), Collections.singleton(2)),
				Arrays.asList(Collections.singleton(3), Collections.singleton(3))),
				this.next(EActionType.SET_CUSTOM_SCAN).getParameter());

		// Three groups with no ";" to split transmission from reception are a bad request (-3),
		// not a format error.
		assertEquals("ANS_SET_CUSTOM_SCAN[KO -3 Bad request] : Bad description of T/R channel", this.send("REQ_SET_CUSTOM_SCAN({1}{2}{3})"));
		assertEquals("ANS_SET_CUSTOM_SCAN[KO -4 Wrong data type or format] : channel index list is empty", this.send("REQ_SET_CUSTOM_SCAN()"));
		assertEquals("ANS_SET_CUSTOM_SCAN[KO -4 Wrong data type or format] : {1,a}", this.send("REQ_SET_CUSTOM_SCAN({1,a})"));
		// The accepted scan was taken above, so an empty queue shows that none of the three
		// rejected requests reached the RIO.
		assertTrue(this.rio.actions.isEmpty());
	}

	@Test
	public void gainTables() throws Exception {
		// PA gain tables are answered as a count followed by the values in braces.
		assertEquals("ANS_SET_PA_GAIN_TABLE[OK] : 2 {1.0;2.5}", this.send("REQ_SET_PA_GAIN_TABLE(1;2.5)"));
		assertArrayEquals(new Float[] { 1f, 2.5f }, (Float[]) this.next(EActionType.SET_PA_GAIN_TABLE).getParameter());
		this.rio.results.put(EActionType.GET_PA_GAIN_TABLE, new Float[] { 3f });
		assertEquals("ANS_GET_PA_GAIN_TABLE[OK] : 1 {3.0}", this.send("REQ_GET_PA_GAIN_TABLE()"));
		this.next(EActionType.GET_PA_GAIN_TABLE);

		// The first UT value is the 1-based channel, so 2 reaches the RIO as index 1, and the rest
		// form the table.
		assertEquals("ANS_SET_UT_GAIN_TABLE[OK] : 2 2 {4.0;5.0}", this.send("REQ_SET_UT_GAIN_TABLE(2;4;5)"));
		assertEquals(1, this.channel(this.next(EActionType.SET_UT_GAIN_TABLE)));
		this.rio.results.put(EActionType.GET_UT_GAIN_TABLE, new Float[] { 6f });
		assertEquals("ANS_GET_UT_GAIN_TABLE[OK] : 2 1 {6.0}", this.send("REQ_GET_UT_GAIN_TABLE(2)"));
		assertEquals(1, this.channel(this.next(EActionType.GET_UT_GAIN_TABLE)));

		// Every accepted action above was taken, so the empty check below covers only these two
		// rejected tables.
		assertEquals("ANS_SET_PA_GAIN_TABLE[KO -4 Wrong data type or format] : 1 x", this.send("REQ_SET_PA_GAIN_TABLE(1;x)"));
		assertEquals("ANS_SET_UT_GAIN_TABLE[KO -4 Wrong data type or format] : 2 4 x", this.send("REQ_SET_UT_GAIN_TABLE(2;4;x)"));
		assertTrue(this.rio.actions.isEmpty());
	}

	@Test
	public void aScans() throws Exception {
		this.rio.results.put(EActionType.GET_ASCAN, new Double[] { 0d, 1.5 });
		// The answer is the echoed channel, the sample count, and then the values in braces.
		assertEquals("ANS_GET_ASCAN[OK] : 1 2 {0.0;1.5}", this.send("REQ_GET_ASCAN(1)"));
		assertEquals(0, this.channel(this.next(EActionType.GET_ASCAN)));

		this.rio.results.put(EActionType.GET_ASCAN_F, new float[] { 0f, 1f, 2.5f });
		// The line gives the channel and sample count; the three floats follow as binary data, not
		// as text.
		assertEquals("ANS_GET_ASCAN_F[OK] : 2 3", this.send("REQ_GET_ASCAN_F(2)"));
		assertArrayEquals(new float[] { 0f, 1f, 2.5f }, this.readFloats(3), 0f);

		this.rio.results.put(EActionType.GET_ALL_ASCAN_F, new float[][] { { 1f, 2f, 3f }, { 4f, 5f, 6f } });
		// For all channels the line gives the channel count and samples per channel, 2 and 3, and
		// the 2 × 3 floats follow channel after channel.
		assertEquals("ANS_GET_ALL_ASCAN_F[OK] : 2 3", this.send("REQ_GET_ALL_ASCAN_F()"));
		assertArrayEquals(new float[] { 1f, 2f, 3f, 4f, 5f, 6f }, this.readFloats(6), 0f);
		this.rio.results.remove(EActionType.GET_ALL_ASCAN_F);
		this.rio.code = EnumActionErrCode.FAILED;
		// A failed bulk read still answers "0 0". The PROTOCOL request after it shows that no
		// float bytes followed, because stray bytes would be read as part of that answer line.
		assertEquals("ANS_GET_ALL_ASCAN_F[KO -1 Action failed] : 0 0", this.send("REQ_GET_ALL_ASCAN_F()"));
		assertEquals("ANS_PROTOCOL[OK] : 0.7", this.send("REQ_PROTOCOL()"));
	}

	@Test
	public void gatesMaxPeakAndCoders() throws IOException {
		this.rio.results.put(EActionType.GET_CURRENT_GATE_AMPLITUDE, 0.5);
		// Gate values echo the channel as it was sent, with no shift to 0-based.
		assertEquals("ANS_GET_CURRENT_GATE_AMPLITUDE[OK] : 1 0.500", this.send("REQ_GET_CURRENT_GATE_AMPLITUDE(1)"));
		this.rio.results.put(EActionType.GET_CURRENT_GATE_TOF, 7.25);
		assertEquals("ANS_GET_CURRENT_GATE_TOF[OK] : 2 7.250", this.send("REQ_GET_CURRENT_GATE_TOF(2)"));
		this.rio.results.put(EActionType.GET_MAX_PEAK, new Double[] { 9d, 4d });
		// Max peak is answered as the channel, the count and the values; coder values are answered
		// as the count and the values.
		assertEquals("ANS_GET_MAX_PEAK[OK] : 1 2 {9.0;4.0}", this.send("REQ_GET_MAX_PEAK(1)"));
		this.rio.results.put(EActionType.GET_CODERS_VALUES, new Integer[] { 3, -4 });
		assertEquals("ANS_GET_CODERS_VALUES[OK] : 2 {3;-4}", this.send("REQ_GET_CODERS_VALUES()"));
	}

	@Test
	public void statuses() throws Exception {
		this.rio.results.put(EActionType.GET_SYSTEM_STATUS, true);
		// Boolean results are answered as OK for true and KO for false.
		assertEquals("ANS_GET_SYSTEM_STATUS[OK] : OK", this.send("REQ_GET_SYSTEM_STATUS()"));
		this.rio.results.put(EActionType.GET_PA_CALIBRATION_STATUS, false);
		assertEquals("ANS_GET_PA_CALIBRATION_STATUS[OK] : KO", this.send("REQ_GET_PA_CALIBRATION_STATUS()"));
		this.rio.results.put(EActionType.GET_UT_CALIBRATION_STATUS, true);
		assertEquals("ANS_GET_UT_CALIBRATION_STATUS[OK] : 2 OK", this.send("REQ_GET_UT_CALIBRATION_STATUS(2)"));
		assertEquals("ANS_GET_UT_CALIBRATION_STATUS[KO -4 Wrong data type or format] : a", this.send("REQ_GET_UT_CALIBRATION_STATUS(a)"));
	}

	@Test
	public void badRequests() throws IOException {
		// A line that does not start with REQ_ gets the name ANS_REQ_??? and echoes the raw line.
		assertEquals("ANS_REQ_???[KO -3 Bad request] : HELLO()", this.send("HELLO()"));
		// A well-formed request for an unknown action is answered -2 (not supported).
		assertEquals("ANS_SET_SPEED[KO -2 Action not supported]", this.send("REQ_SET_SPEED(3)"));
		assertEquals("ANS_SET_VOLTAGE[KO -4 Wrong data type or format] : high", this.send("REQ_SET_VOLTAGE(high)"));
		assertEquals("ANS_SET_VOLTAGE[KO -4 Wrong data type or format] : ", this.send("REQ_SET_VOLTAGE()"));
		// With the value missing, the echo is the channel followed by an empty value.
		assertEquals("ANS_SET_TRANSMISSION_DELAY[KO -4 Wrong data type or format] : 3 ", this.send("REQ_SET_TRANSMISSION_DELAY(3)"));
		assertTrue(this.rio.actions.isEmpty());
	}

	@Test
	public void disconnectAnswersThenClosesAndTheNextClientIsServed() throws Exception {
		assertEquals("ANS_DISCONNECT[OK]", this.send("REQ_DISCONNECT()"));
		// -1 shows the server closed the socket after sending its answer.
		assertEquals(-1, this.in.read());
		this.next(EActionType.DISCONNECT);
		// After the DISCONNECT the server reports that it is no longer connected.
		assertFalse(this.server.isConnected());

		// connectClient replaces the socket field, and @After closes only the newest socket, so
		// the old one is closed here.
		this.socket.close();
		this.connectClient(RecordingRio.accept(this.server, this.port, () -> true));
		assertEquals("ANS_PROTOCOL[OK] : 0.7", this.send("REQ_PROTOCOL()"));
	}

	@Test
	public void clientThatDropsReachesTheRioAsDisconnect() throws Exception {
		// Dropping the connection without any request must reach the RIO as a DISCONNECT action.
		this.socket.close();
		this.next(EActionType.DISCONNECT);
	}

	@Test
	public void refusingFinalizerFailsTheConnection() throws Exception {
		this.socket.close();
		this.next(EActionType.DISCONNECT);
		// A finalizer that returns false makes connect return false after a client has connected.
		FutureTask<Boolean> refused = RecordingRio.accept(this.server, this.port, () -> false);
		try (Socket client = RecordingRio.connect(this.port)) {
			assertFalse(refused.get(5, TimeUnit.SECONDS));
		}
	}
}
