package fr.m2m.bart.protocol.server;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import fr.m2m.bart.actions.ActionBaseChannelGet;
import fr.m2m.bart.actions.ActionBaseGet;
import fr.m2m.bart.actions.EnumActionErrCode;
import fr.m2m.bart.interfaces.IAction;
import fr.m2m.bart.interfaces.IAction.EActionType;
import fr.m2m.bart.interfaces.IBartProtocolServer.IConnectionFinalizer;
import fr.m2m.bart.interfaces.IProtocolServerEvents;

/**
 * The tests' RIO: records the actions it receives, answers them with {@link #code} and fills each GET
 * with the result that the test put in {@link #results} for its type.
 */
public class RecordingRio implements IProtocolServerEvents {

	/**
	 * Actions arrive on the server's thread and are taken on the test thread.
	 */
	public final BlockingQueue<IAction<?, ?>> actions = new LinkedBlockingQueue<>();
	/**
	 * A type with no entry gets null as its result.
	 */
	public final Map<EActionType, Object> results = new EnumMap<>(EActionType.class);
	/**
	 * Returned for every action, GETs included.
	 */
	public EnumActionErrCode code = EnumActionErrCode.SUCCESS;

	@Override
	@SuppressWarnings("unchecked")
	public EnumActionErrCode processAction(final IAction<?, ?> action) {
		// The GET is filled before it is recorded, so a test that takes it sees its result.
		Object result = this.results.get(action.getActionType());
		if (action instanceof ActionBaseGet) {
			((ActionBaseGet<Object>) action).setResult(result);
		} else if (action instanceof ActionBaseChannelGet) {
			((ActionBaseChannelGet<Object>) action).setResult(result);
		}
		this.actions.add(action);
		return this.code;
	}

	/** The next action received, waiting for it a few seconds. */
	public IAction<?, ?> next() throws InterruptedException {
		IAction<?, ?> action = this.actions.poll(5, TimeUnit.SECONDS);
		assertNotNull("no action reached the RIO", action);
		return action;
	}

	public static int freePort() throws IOException {
		// Port 0 lets the system pick a free port, which is read after the probe is closed.
		try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return probe.getLocalPort();
		}
	}

	/** Has the server accept one client on the port, in the background as its host does. */
	public static FutureTask<Boolean> accept(final ProtocolServer server, final int port, final IConnectionFinalizer finalizer) {
		// connect blocks until a client comes, so it runs on its own thread. The task gives back
		// its boolean.
		FutureTask<Boolean> connection = new FutureTask<>(() -> server.connect(port, finalizer));
		new Thread(connection).start();
		return connection;
	}

	/** Connects to the port once the server listens on it. */
	public static Socket connect(final int port) throws InterruptedException, IOException {
		// Retries every 20 ms. TIMEOUT is added to System.nanoTime, so it is read as nanoseconds.
		for (long end = System.nanoTime() + ProtocolCommon.TIMEOUT; ; Thread.sleep(20)) {
			try {
				return new Socket(InetAddress.getLoopbackAddress(), port);
			} catch (ConnectException e) {
				// Only a refused connection is retried; other IO errors fail at once.
				assertTrue("server not listening", System.nanoTime() < end);
			}
		}
	}
}
