/*
 * Swing test client that connects to a protocol server over TCP, sends one REQ_-prefixed command
 * line at a time, and reads back one answer line per command while timing each round trip. The UI
 * buttons drive connect, disconnect, script runs and stop. A script file is played on a background
 * thread, and SLEEP and CONFIRM lines are handled locally. Each request and its answer are done
 * inside synchronized(this), so the stop and disconnect buttons cannot slip a request between a
 * script command and its answer. For GET_ASCAN_F and GET_ALL_ASCAN_F answers, a block of
 * little-endian floats follows the text line and is read right after it.
 */
package fr.m2m.bart.testclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.JOptionPane;
import javax.swing.JTextArea;

import fr.m2m.bart.protocol.server.ProtocolCommon;

public class BartClientSimulator {
	private final UiBartClientSimulator				uiBartClientSimulator;
	/**
	 * Holds the result of connect(); disconnect() returns false on success, so assigning its
	 * result clears the flag.
	 */
	private boolean									isConnected			= false;
	private Socket									socket;
	private BartBufferReader								in;
	private PrintWriter								out;
	/**
	 * Maps a command name, the text before '(', to System.nanoTime() at send time;
	 * readServerAnswer removes the entry whose name matches the answer to print the elapsed time.
	 * The script thread writes it while UI listeners clear it, hence the concurrent map.
	 */
	private final Map<String, Long>					requestRunning		= new ConcurrentHashMap<>();
	private boolean									logDisplayEnable;
	/**
	 * Cleared by the stop button on the UI thread and polled by the script thread before each
	 * script line, so it must be volatile to be seen across threads.
	 */
	private volatile boolean						runScript = true;

	public BartClientSimulator() {
		this.uiBartClientSimulator = new UiBartClientSimulator("(protocol v" + ProtocolCommon.VERSION + ")");
	}

	private UiBartClientSimulator getUi() {
		return this.uiBartClientSimulator;
	}

	public static void main(String[] args) throws IOException {
		new BartClientSimulator()
				.install();
	}

	public void install() {
		// connect operation
		this.getUi()
				.getJbConnect()
				.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(final ActionEvent e) {
						if (BartClientSimulator.this.isConnected == false) {
							BartClientSimulator.this.isConnected = BartClientSimulator.this.connect(BartClientSimulator.this.getUi()
									.getTfIPadress()
									.getText(), BartClientSimulator.this.getUi()
									.getTfTCPport()
									.getText());
							if (BartClientSimulator.this.isConnected) {
								BartClientSimulator.this.writeOnConsole("Connected");
								BartClientSimulator.this.getUi()
										.getJbConnect()
										.setEnabled(false);
								BartClientSimulator.this.getUi()
										.getJbDisconnect()
										.setEnabled(true);
								BartClientSimulator.this.getUi()
										.getJbRunTest()
										.setEnabled(true);
								BartClientSimulator.this.getUi()
										.getJbStopAcquisition()
										.setEnabled(true);
							} else {
								BartClientSimulator.this.writeOnConsole("Not Connected");
							}
						}
					}
				});

		// disconnect operation
		this.getUi()
				.getJbDisconnect()
				.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(final ActionEvent e) {
						if (BartClientSimulator.this.isConnected) {
							// The lock keeps DISCONNECT and the reading of its answer from
							// interleaving with a script command that is still waiting for its
							// answer.
							synchronized (BartClientSimulator.this) {
								BartClientSimulator.this.out.write("DISCONNECT()");
								try {
									BartClientSimulator.this.readServerAnswer();
								} catch (IOException error) {
									JOptionPane.showMessageDialog(null, "Connection error : " + error);
								}
							}
							// If closing fails, disconnect() returns true, so the connected flag
							// stays set; the buttons are switched anyway.
							BartClientSimulator.this.isConnected = BartClientSimulator.this.disconnect();
							BartClientSimulator.this.getUi()
									.getJbConnect()
									.setEnabled(true);
							BartClientSimulator.this.getUi()
									.getJbDisconnect()
									.setEnabled(false);
							BartClientSimulator.this.getUi()
									.getJbRunTest()
									.setEnabled(false);
							BartClientSimulator.this.getUi()
									.getJbStopAcquisition()
									.setEnabled(false);
						}
					}
				});

		// refresh fileTree
		this.getUi()
				.getJbRefresh()
				.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(final ActionEvent e) {
						BartClientSimulator.this.getUi()
								.getFtTestFile()
								.refresh();
						BartClientSimulator.this.getUi()
								.getFtTestFile()
								.repaint();
						BartClientSimulator.this.getUi()
								.getFtTestFile()
								.revalidate();
					}
				});

		// run test
		this.getUi()
				.getJbRunTest()
				.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(final ActionEvent e) {
						if (BartClientSimulator.this.getUi()
								.getFtTestFile()
								.getSelectedFile() == null) {
							JOptionPane.showMessageDialog(null, "Please select a file.");
						} else {
							// Drops timings left from an earlier run so that an old entry cannot
							// be matched by a new answer.
							BartClientSimulator.this.requestRunning.clear();
							new Thread(new Runnable() {
								@Override
								public void run() {
									// Reset inside the new thread before the run starts, undoing
									// any earlier stop.
									BartClientSimulator.this.runScript = true;
									BartClientSimulator.this.runCommandFile(BartClientSimulator.this.getUi()
											.getFtTestFile()
											.getSelectedFile());
								}
							}).start();
						}
					}
				});

		this.getUi()
				.getJbStopAcquisition()
				.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(final ActionEvent e) {
						// The flag is set first so the script thread stops at its next line;
						// STOP_TEST then waits on the lock until any in-flight command has had its
						// answer read.
						BartClientSimulator.this.runScript = false;
						synchronized (BartClientSimulator.this) {
							BartClientSimulator.this.out.write("STOP_TEST()");
							try {
								BartClientSimulator.this.readServerAnswer();
							} catch (IOException error) {
								BartClientSimulator.this.writeOnConsole("IO Error");
								// Reuses the disconnect button's handler for teardown after a
								// broken connection.
								BartClientSimulator.this.getUi()
										.getJbDisconnect()
										.doClick();
							}
						}
					}
				});

		this.getUi()
				.getJbClearConsole()
				.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(final ActionEvent e) {
						BartClientSimulator.this.getUi()
								.getJtaConsole()
								.setText(null);
						BartClientSimulator.this.requestRunning.clear();
					}
				});

		// Copies the checkbox's initial state, because the listener below only fires on later
		// changes.
		this.logDisplayEnable = this.getUi()
				.getJcbDisplayLog()
				.isSelected();
		this.getUi()
				.getJcbDisplayLog()
				.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(final ActionEvent e) {
						BartClientSimulator.this.logDisplayEnable = BartClientSimulator.this.getUi()
								.getJcbDisplayLog()
								.isSelected();
					}
				});

	}

	/**
	 * <b>Summary</b><br>
	 * Lecteur de caractères.
	 *
	 */
	private static class BartBufferReader extends InputStream{

		/**
		 * Reads are passed straight to the socket stream with no buffering, so readLine consumes
		 * only up to the line terminator and any binary payload after a header line stays in the
		 * stream for read(byte[], int, int).
		 */
		private final InputStream inputStream;

		public BartBufferReader(final InputStream inputStream) {
			super();
			this.inputStream = inputStream;
		}

		@Override
		public int read() throws IOException {
			return this.inputStream.read();
		}
		
		@Override
		public int read(final byte []data) throws IOException {
			return this.inputStream.read(data);
		}
		
		@Override
		public int read(final byte []data, final int off, final int len) throws IOException {
			return this.inputStream.read(data, off, len);
		}

		/**
		 * Read a line ended by \r\n or \n and return it without the line terminator.
		 * 
		 * @throws IOException
		 *           the connection is broken or \r is not followed by \n
		 */
		public String readLine()
				throws IOException {
			final StringBuilder buffer = new StringBuilder();
			while (true) {
				final int readChar = this.read();
				if (readChar == -1) {
					throw new IOException("Connection closed");
				}
				if (readChar == '\r') {
					// A '\r' must be followed by '\n'; any other byte makes the line invalid and
					// throws.
					if (this.read() != '\n') {
						throw new IOException();
					}
					return buffer.toString();
				}
				if (readChar == '\n') {
					return buffer.toString();
				}
				// Each byte becomes one char, so only single-byte characters come through as sent.
				buffer.append((char) readChar);
			}
		}
	}
	

	/*---------------------------------------------------
						CONNECTION/DISCONNECTION
	----------------------------------------------------*/

	private boolean connect(final String ip, final String port) {
		try {
			this.socket = new Socket(ip, Integer.parseInt(port));
			// Disables Nagle's algorithm so short request lines are sent at once rather than
			// delayed for coalescing.
			this.socket.setTcpNoDelay(true);
			// Subclass that logs every received line when logging is on, and closes the stream
			// before rethrowing any read error.
			this.in = new BartBufferReader(this.socket.getInputStream()) {
				@Override
				public String readLine()
						throws IOException {
					try {
						final String s = super.readLine();
						if (BartClientSimulator.this.logDisplayEnable) {
							writeInput(s);
						}
						return s;
					} catch (IOException e) {
						close();
						throw e;
					}
				}
			};
			// Every write(String) becomes exactly one flushed request line: for example
			// write("STOP_TEST()") sends "REQ_STOP_TEST()\r\n" and logs it.
			this.out = new PrintWriter(this.socket.getOutputStream()) {
				@Override
				public void write(final String s) { // add REQ_ to commands
					final String commandToSend = ProtocolCommon.REQUEST_PREFIX + s;
					writeOutput(commandToSend);
					super.write(commandToSend + "\r\n");
					this.flush();
				}
			};
		} catch (NumberFormatException | IOException error) {
			JOptionPane.showMessageDialog(null, "Connection error : " + error);
			return false;
		}
		return true;
	}

	private boolean disconnect() {
		try {
			this.socket.close();
			this.out.close();
			this.in.close();
			return false;
		} catch (IOException error) {
			JOptionPane.showMessageDialog(null, "Disconnection error : " + error);
			return true;
		}
	}

	/*---------------------------------------------------
						READ/WRITE OPERATIONS
	----------------------------------------------------*/
	private void runCommandFile(final File testFile) {
		final String[] commandFileLines = this.readCommandFile(testFile);
		if ((commandFileLines != null) && (commandFileLines.length > 0)) {
			for (final String currentCommand : commandFileLines) {
				if(!this.runScript) return;
				final String command = currentCommand.trim();
				// Lines starting with '#' are skipped as comments; lines starting with '%' are
				// only echoed to the console, after a blank line.
				if ((command.length() > 0) && (command.charAt(0) != '#') && (command.charAt(0) != '%')) {
					if (command.startsWith("SLEEP")) {
						// Splitting on parentheses turns "SLEEP(500)" into ["SLEEP", "500"], so
						// the thread sleeps 500 ms.
						final int sleepDelay = Integer.parseInt(command.split("[()]")[1]);
						try {
							this.writeOnConsole(command);
							Thread.sleep(sleepDelay);
						} catch (InterruptedException error) {
							// no action
						}
					} else if (command.startsWith("CONFIRM")) {
						this.writeOnConsole(command);
						JOptionPane.showMessageDialog(null, "Please confirm to proceed.");
					} else {
						// The timing key is the text before the first '(': "SET_VOLTAGE(12.5)" is
						// stored as "SET_VOLTAGE".
						this.requestRunning.put(command.substring(0, command.indexOf("(")), System.nanoTime());
						// The lock is held from sending the command until its answer is read, so
						// the pair stays atomic with respect to the stop and disconnect handlers.
						synchronized (this) {
							this.out.write(command);
							try {
								this.readServerAnswer();
							} catch (IOException error) {
								this.writeOnConsole("IO Error");
								this.getUi()
										.getJbDisconnect()
										.doClick();
								return;
							}
						}
					}
				} else if ((command.length() > 0) && (command.charAt(0) == '%')) {
					this.writeOnConsole("\n" + command);
				}
			}
		}
	}

	private String[] readCommandFile(final File testFile) {
		BufferedReader in = null;
		final StringBuilder test = new StringBuilder();
		try {
			in = new BufferedReader(new FileReader(testFile));
			// Blank lines are dropped here; the kept lines are rejoined with the system separator
			// and split again on it below.
			for (String read = in.readLine(); read != null; read = in.readLine()) {
				if (read.trim().length() > 0) {
					test.append(read);
					test.append(System.lineSeparator());
				}
			}
			in.close();
		} catch (IOException e) {
			return null;
		}
		final String testStr = test.toString();
		return testStr.split(System.lineSeparator());
	}

	private void readServerAnswer()
			throws IOException {
		String line = null;
		try {
			line = this.in.readLine();
		} catch (IOException error) {
			JOptionPane.showMessageDialog(null, "Input error : " + error);
			throw error;
		}
		// "ANS_GET_ALL_ASCAN_F" does not start with "ANS_GET_ASCAN_F", so the two binary branches
		// never overlap. The last space-separated token is the point count; for example a count of
		// 1024 gives a 4096-byte buffer.
		if ((line != null) && line.startsWith(ProtocolCommon.ANSWER_PREFIX + "GET_ASCAN_F")) {
			final String[] tokens = line.split(" ");
			final byte[] array = new byte[floatArraySize(Integer.parseInt(tokens[tokens.length - 1]))];

			final ByteBuffer byteBuffer = ByteBuffer.wrap(array);
			byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

			int readBytes = 1;
			int currentIndex = 0;
			while ((readBytes) > 0) {
				// Each call asks only for the bytes still missing; once the array is full the
				// requested length is 0, read returns 0, and the loop ends.
				readBytes = this.in.read(array, currentIndex, array.length - currentIndex);
				currentIndex += readBytes;
			}
			// substring(4, ...) skips the four characters of "ANS_" and stops at '[', so
			// "ANS_GET_VOLTAGE[...]" yields "GET_VOLTAGE", the same key stored when the request
			// was sent.
			final Long timing = this.requestRunning.remove(line.substring(4, line.indexOf("[")));
			if (timing != null) {
				this.writeOnConsole("Answer time : " + (System.nanoTime() - timing) / 1e6 + " ms");
			}
			if (this.logDisplayEnable) {
				// Pattern "0.# " gives at most one decimal digit followed by a space, and the US
				// symbols force '.' as the separator: 3.14f prints as "3.1 ".
				final DecimalFormat df = new DecimalFormat("0.# ");
				df.setDecimalFormatSymbols(new DecimalFormatSymbols(Locale.US));
				final FloatBuffer buffer = byteBuffer.asFloatBuffer();
				final StringBuilder builder = new StringBuilder();
				buffer.rewind();
				while (buffer.hasRemaining()) {
					builder.append(df.format(buffer.get()));
				}
				this.writeInput(builder);
			}
		} else if ((line != null) && line.startsWith(ProtocolCommon.ANSWER_PREFIX + "GET_ALL_ASCAN_F")) {
			final String[] tokens = line.split(" ");
			// The second-to-last token is the point count and the last is the scan count; for
			// example 512 and 8 give 4 * 512 * 8 = 16384 bytes.
			final int pointCount = Integer.parseInt(tokens[tokens.length - 2]);
			final int scanCount = Integer.parseInt(tokens[tokens.length - 1]);
			final byte[] array = new byte[floatArraySize(pointCount, scanCount)];

			final ByteBuffer byteBuffer = ByteBuffer.wrap(array);
			byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

			int readBytes = 1;
			int currentIndex = 0;
			while ((readBytes) > 0) {
				readBytes = this.in.read(array, currentIndex, array.length - currentIndex);
				currentIndex += readBytes;
			}
			final Long timing = this.requestRunning.remove(line.substring(4, line.indexOf("[")));
			if (timing != null) {
				this.writeOnConsole("Answer time : " + (System.nanoTime() - timing) / 1e6 + " ms");
			}
			if (this.logDisplayEnable) {
				final DecimalFormat df = new DecimalFormat("0.# ");
				df.setDecimalFormatSymbols(new DecimalFormatSymbols(Locale.US));
				final FloatBuffer buffer = byteBuffer.asFloatBuffer();
				final StringBuilder builder = new StringBuilder();
				buffer.rewind();
				if (buffer.hasRemaining()) {
					// Prints one text line per point, each holding scanCount values, taking floats
					// in the order they were received.
					for (int lineIndex = 0; lineIndex < pointCount; lineIndex++) {
						for (int columnIndex = 0; columnIndex < scanCount; columnIndex++) {
							builder.append(df.format(buffer.get()));
						}
						builder.append("\n");
					}
				}
				this.writeInput(builder);
			}
		} else {
			// Plain answers carry no payload, so only the round-trip time is reported.
			final Long timing = this.requestRunning.remove(line.substring(4, line.indexOf("[")));
			if (timing != null) {
				this.writeOnConsole("Answer time : " + (System.nanoTime() - timing) / 1e6 + " ms");
			}
		}
	}

	/**
	 * Returns Float.BYTES times every count, for example (100, 3) gives 1200. A negative count or
	 * an int overflow is reported as IOException, so callers handle it like a connection error. A
	 * zero count gives an empty buffer.
	 */
	private static int floatArraySize(final int... counts)
			throws IOException {
		try {
			int size = Float.BYTES;
			for (final int count : counts) {
				if (count < 0) {
					throw new IOException("Invalid count : " + count);
				}
				size = Math.multiplyExact(size, count);
			}
			return size;
		} catch (ArithmeticException error) {
			throw new IOException("Invalid count", error);
		}
	}

	/*---------------------------------------------------
						CONSOLE OPERATIONS
	----------------------------------------------------*/

	private void writeInput(final StringBuilder message) {
		this.writeInput(message.toString());
	}

	private void writeInput(final String message) {
		this.writeOnConsole("> " + message);
	}

	private void writeOutput(final String message) {
		this.writeOnConsole("< " + message);
	}

	/**
	 * Called from both the UI thread and the script thread. If appending runs out of memory, the
	 * console is cleared and the message is appended again.
	 */
	private void writeOnConsole(final String whatToWrite) {
		final JTextArea output = this.getUi()
				.getJtaConsole();
		final StringBuilder builder = new StringBuilder(whatToWrite).append("\n");
		try {
			output.append(builder.toString());
		} catch (OutOfMemoryError oome) {
			output.setText(null);
			output.append(builder.toString());
		}
	}
}
