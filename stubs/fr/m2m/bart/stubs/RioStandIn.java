/*
 * Stand-in for the RIO acquisition device and for its host program (Capture), which are not in this
 * repository: it answers the actions of the BART protocol server as a device with no probe would,
 * keeping the last value of each setting, and its main does the host's part of creating the server
 * and serving one client after another.
 */
package fr.m2m.bart.stubs;

import java.util.HashMap;
import java.util.Map;

import fr.m2m.bart.actions.ActionBaseChannelGet;
import fr.m2m.bart.actions.ActionBaseChannelSet;
import fr.m2m.bart.actions.ActionBaseGet;
import fr.m2m.bart.actions.ActionBaseSet;
import fr.m2m.bart.actions.EnumActionErrCode;
import fr.m2m.bart.interfaces.IAction;
import fr.m2m.bart.interfaces.IActionChannel;
import fr.m2m.bart.interfaces.IProtocolServerEvents;
import fr.m2m.bart.protocol.server.ProtocolServer;

public class RioStandIn implements IProtocolServerEvents {

	/**
	 * Number of samples in an A-scan.
	 */
	private static final int ASCAN_LENGTH = 16;

	/**
	 * Number of channels answered by GET_ALL_ASCAN_F.
	 */
	private static final int CHANNEL_COUNT = 4;

	/**
	 * Last value of each setting, keyed by its name without SET_/GET_, followed by its channel if it has one.
	 */
	private final Map<String, Object> settings = new HashMap<>();

	public static void main(String[] args) throws InterruptedException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 40200;
		ProtocolServer server = new ProtocolServer(new RioStandIn());
		while (server.connect(port, () -> true)) {
			while (server.isConnected()) {
				Thread.sleep(100);
			}
		}
	}

	@Override
	public EnumActionErrCode processAction(final IAction<?, ?> action) {
		String name = action.getActionType().name();
		String key = name.substring(4)
				+ (action instanceof IActionChannel ? ((IActionChannel<?, ?>) action).getChannelIndex() : "");

		switch (action.getActionType()) {
		case PA_GAIN_RESET:
			this.settings.remove("PA_GAIN_TABLE");
			break;
		case UT_GAIN_RESET:
			this.settings.keySet().removeIf(setting -> setting.startsWith("UT_GAIN_TABLE"));
			break;
		case GET_ASCAN: {
			Double[] samples = new Double[ASCAN_LENGTH];
			for (int i = 0; i < ASCAN_LENGTH; i++) {
				samples[i] = (double) i;
			}
			this.setResult(action, samples);
			break;
		}
		case GET_ASCAN_F:
			this.setResult(action, this.floatAScan());
			break;
		case GET_ALL_ASCAN_F: {
			float[][] aScans = new float[CHANNEL_COUNT][];
			for (int channel = 0; channel < CHANNEL_COUNT; channel++) {
				aScans[channel] = this.floatAScan();
			}
			this.setResult(action, aScans);
			break;
		}
		case GET_CODERS_VALUES:
			this.setResult(action, new Integer[] { 0, 0 });
			break;
		case GET_MAX_PEAK:
			this.setResult(action, new Double[] { 0d, 0d });
			break;
		case GET_SYSTEM_STATUS:
		case GET_PA_CALIBRATION_STATUS:
		case GET_UT_CALIBRATION_STATUS:
			this.setResult(action, true);
			break;
		case GET_RECEPTION_CHANNEL_ACTIVE:
		case GET_TRANSMISSION_CHANNEL_ACTIVE:
			this.setResult(action, this.settings.getOrDefault(key, 0));
			break;
		case GET_TRANSMISSION_DELAY:
		case GET_RECEPTION_DELAY:
			this.setResult(action, new Double[] { (Double) this.settings.getOrDefault(key, 0d) });
			break;
		case GET_PA_GAIN_TABLE:
		case GET_UT_GAIN_TABLE:
			this.setResult(action, this.settings.getOrDefault(key, new Float[] { 0f }));
			break;
		default:
			if (action instanceof ActionBaseSet || action instanceof ActionBaseChannelSet) {
				this.settings.put(key, action.getParameter());
			} else if (action instanceof ActionBaseGet || action instanceof ActionBaseChannelGet) {
				// the other GETs, gates among them, answer a Double
				this.setResult(action, this.settings.getOrDefault(key, 0d));
			}
			break;
		}
		return EnumActionErrCode.SUCCESS;
	}

	private float[] floatAScan() {
		float[] samples = new float[ASCAN_LENGTH];
		for (int i = 0; i < ASCAN_LENGTH; i++) {
			samples[i] = i;
		}
		return samples;
	}

	@SuppressWarnings("unchecked")
	private void setResult(final IAction<?, ?> action, final Object result) {
		if (action instanceof ActionBaseGet) {
			((ActionBaseGet<Object>) action).setResult(result);
		} else {
			((ActionBaseChannelGet<Object>) action).setResult(result);
		}
	}
}
