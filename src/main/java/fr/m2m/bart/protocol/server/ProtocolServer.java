/*
 * Runs a line-based TCP command server: each text request becomes an action object, is handed to
 * the IProtocolServerEvents handler, and is answered with one text line, sometimes followed by raw
 * float samples. connect accepts one client, opens its streams and starts a reader thread
 * (ThRxRunnable). That thread reads a line, and parseRequest splits it into an action name and
 * parameters. The name is looked up in stringToActionTypeMap, parameters are parsed and turned
 * from the client's 1-based channel numbers into 0-based ones, and processCommand dispatches the
 * action and formats the reply. The volatile bStop flag is shared between that thread, connect and
 * disconnect, and ends the loop. connect must succeed before any reply is written, since it
 * creates the streams the thread uses.
 */
package fr.m2m.bart.protocol.server;

import fr.cea.impact.core.LogSettings;
import fr.m2m.bart.actions.ActionBaseChannelGet;
import fr.m2m.bart.actions.ActionBaseChannelSet;
import fr.m2m.bart.actions.ActionBaseGet;
import fr.m2m.bart.actions.ActionBaseSet;
import fr.m2m.bart.actions.ActionBaseVoid;
import fr.m2m.bart.actions.ActionDisconnect;
import fr.m2m.bart.actions.ActionGainPaReset;
import fr.m2m.bart.actions.ActionGainUtReset;
import fr.m2m.bart.actions.ActionGetAScan;
import fr.m2m.bart.actions.ActionGetAScanF;
import fr.m2m.bart.actions.ActionGetAllAScanF;
import fr.m2m.bart.actions.ActionGetAnalogicGain;
import fr.m2m.bart.actions.ActionGetCodersValues;
import fr.m2m.bart.actions.ActionGetCurrentGateAmplitude;
import fr.m2m.bart.actions.ActionGetCurrentGateTOF;
import fr.m2m.bart.actions.ActionGetDigitalizingDelay;
import fr.m2m.bart.actions.ActionGetDigitalizingLength;
import fr.m2m.bart.actions.ActionGetGainGeneral;
import fr.m2m.bart.actions.ActionGetGainPaTable;
import fr.m2m.bart.actions.ActionGetGainUtTable;
import fr.m2m.bart.actions.ActionGetMaxPeak;
import fr.m2m.bart.actions.ActionGetNumericGain;
import fr.m2m.bart.actions.ActionGetPaCalibrationStatus;
import fr.m2m.bart.actions.ActionGetPulseRepetitionFrequency;
import fr.m2m.bart.actions.ActionGetPulseWidth;
import fr.m2m.bart.actions.ActionGetReceptionChannelActive;
import fr.m2m.bart.actions.ActionGetReceptionDelay;
import fr.m2m.bart.actions.ActionGetSamplingFrequency;
import fr.m2m.bart.actions.ActionGetSystemStatus;
import fr.m2m.bart.actions.ActionGetTransmissionChannelActive;
import fr.m2m.bart.actions.ActionGetTransmissionDelay;
import fr.m2m.bart.actions.ActionGetUtCalibrationStatus;
import fr.m2m.bart.actions.ActionGetVoltage;
import fr.m2m.bart.actions.ActionSetAnalogicGain;
import fr.m2m.bart.actions.ActionSetCustomScan;
import fr.m2m.bart.actions.ActionSetDigitalizingDelay;
import fr.m2m.bart.actions.ActionSetDigitalizingLength;
import fr.m2m.bart.actions.ActionSetFIRCenterFrequency;
import fr.m2m.bart.actions.ActionSetFIREnable;
import fr.m2m.bart.actions.ActionSetGainGeneral;
import fr.m2m.bart.actions.ActionSetGainPaTable;
import fr.m2m.bart.actions.ActionSetGainUtTable;
import fr.m2m.bart.actions.ActionSetNumericGain;
import fr.m2m.bart.actions.ActionSetPulseRepetitionFrequency;
import fr.m2m.bart.actions.ActionSetPulseWidth;
import fr.m2m.bart.actions.ActionSetReceptionChannelActive;
import fr.m2m.bart.actions.ActionSetReceptionDelay;
import fr.m2m.bart.actions.ActionSetSamplingFrequency;
import fr.m2m.bart.actions.ActionSetTestMode;
import fr.m2m.bart.actions.ActionSetTransmissionChannelActive;
import fr.m2m.bart.actions.ActionSetTransmissionDelay;
import fr.m2m.bart.actions.ActionSetVoltage;
import fr.m2m.bart.actions.ActionStartTest;
import fr.m2m.bart.actions.ActionStopTest;
import fr.m2m.bart.actions.EnumActionErrCode;
import fr.m2m.bart.actions.EnumTestMode;
import fr.m2m.bart.interfaces.IAction;
import fr.m2m.bart.interfaces.IAction.EActionType;
import fr.m2m.bart.interfaces.IBartProtocolServer;
import fr.m2m.bart.interfaces.IProtocolServerEvents;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.BindException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Serves one client at a time: the socket and stream fields below belong to the current connection
 * and are replaced on each successful connect.
 */
public class ProtocolServer implements IBartProtocolServer {

	/**
	 * Created on the first connect and kept afterwards, so later connects accept on the same
	 * listening socket instead of binding again.
	 */
	private ServerSocket ss;
	/**
	 * Socket of the current client; set back to null when the connection finalizer rejects the
	 * client.
	 */
	private Socket s;

	/**
	 * Reads the client's requests as UTF-8 text, one request per line.
	 */
	private BufferedReader in;
	/**
	 * Text replies go through this writer, which wraps os; text and binary replies therefore share
	 * one stream, and each write path flushes before returning so their bytes stay in order.
	 */
	private PrintWriter out;
	private OutputStream os;

	/**
	 * Receives every parsed action through processAction and returns the code used in the reply
	 * header; reply content is built from the action after this call returns.
	 */
	private final IProtocolServerEvents pse;

	/**
	 * connect starts a new reader only when none exists or the previous one has ended, so a live
	 * reader thread is reused rather than duplicated.
	 */
	private Thread thRx;

	/**
	 * Written by connect and disconnect, read by the reader loop on every iteration; volatile so a
	 * write from another thread is seen at the loop's next check.
	 */
	private volatile boolean bStop = false;

	/**
	 * Maps wire names to action types; filled once in the constructor and only read afterwards.
	 */
	private final Map<String, EActionType> stringToActionTypeMap = new HashMap<>();
	/**
	 * Maps test-mode names, as produced by enumToString, to their constants; used to validate the
	 * SET_TEST_MODE parameter.
	 */
	private final Map<String, EnumTestMode> mapTestMode = new HashMap<>();

	private final Logger logger;
	/**
	 * Every raw request and every reply is logged at INFO level to the BART logger.
	 */
	private void log(String s) {
		this.logger.log(Level.INFO, s);
	}


	/**
	 * Both lookup maps are filled before any connection exists; initializeMapTestMode throws if
	 * EnumTestMode has a constant that enumToString does not handle.
	 */
	public ProtocolServer(IProtocolServerEvents pse) {
		this.pse = pse;
		this.initializeMapActionType();
		this.initializeMapTestMode();
		this.logger = Logger.getLogger("BART");
	}

	private void initializeMapTestMode() {
		for (EnumTestMode enumTestMode : EnumTestMode.values()) {
			this.mapTestMode.put(ProtocolServer.enumToString(enumTestMode), enumTestMode);
		}
	}

	/**
	 * A later call with the same description replaces the earlier mapping.
	 */
	private void addActionType(EActionType eActionType, String description) {
		this.stringToActionTypeMap.put(description, eActionType);
	}

	private EActionType getActionType(String description) {
		return this.stringToActionTypeMap.get(description);
	}

	/**
	 * Each string is the action name a client writes before the opening parenthesis; HashMap
	 * lookups make the names case-sensitive.
	 */
	private void initializeMapActionType() {
		this.addActionType(EActionType.DISCONNECT, "DISCONNECT");
		this.addActionType(EActionType.PROTOCOL, "PROTOCOL");
		this.addActionType(EActionType.SET_TEST_MODE, "SET_TEST_MODE");
		this.addActionType(EActionType.START_TEST, "START_TEST");
		this.addActionType(EActionType.STOP_TEST, "STOP_TEST");
		this.addActionType(EActionType.PA_GAIN_RESET, "PA_GAIN_RESET");
		this.addActionType(EActionType.UT_GAIN_RESET, "UT_GAIN_RESET");
		this.addActionType(EActionType.SET_VOLTAGE, "SET_VOLTAGE");
		this.addActionType(EActionType.SET_SAMPLING_FREQUENCY, "SET_SAMPLING_FREQUENCY");
		this.addActionType(EActionType.SET_PULSE_WIDTH, "SET_PULSE_WIDTH");
		this.addActionType(EActionType.SET_TRANSMISSION_DELAY, "SET_TRANSMISSION_DELAY");
		this.addActionType(EActionType.SET_RECEPTION_DELAY, "SET_RECEPTION_DELAY");
		this.addActionType(EActionType.SET_PULSE_REPETITION_FREQUENCY, "SET_PULSE_REPETITION_FREQUENCY");
		this.addActionType(EActionType.SET_DIGITALIZING_DELAY, "SET_DIGITALIZING_DELAY");
		this.addActionType(EActionType.SET_DIGITALIZING_LENGTH, "SET_DIGITALIZING_LENGTH");
		this.addActionType(EActionType.SET_GAIN_GENERAL, "SET_GAIN_GENERAL");
		this.addActionType(EActionType.SET_ANALOGIC_GAIN, "SET_ANALOGIC_GAIN");
		this.addActionType(EActionType.SET_NUMERIC_GAIN, "SET_NUMERIC_GAIN");
		this.addActionType(EActionType.SET_RECEPTION_CHANNEL_ACTIVE, "SET_RECEPTION_CHANNEL_ACTIVE");
		this.addActionType(EActionType.SET_TRANSMISSION_CHANNEL_ACTIVE, "SET_TRANSMISSION_CHANNEL_ACTIVE");
		this.addActionType(EActionType.SET_FIR_ENABLE, "SET_FIR_ENABLE");
		// The wire name here is SET_FIR_FREQUENCY, which differs from the enum constant's name, so
		// clients must send this shorter form.
		this.addActionType(EActionType.SET_FIR_CENTER_FREQUENCY, "SET_FIR_FREQUENCY");
		this.addActionType(EActionType.SET_CUSTOM_SCAN, "SET_CUSTOM_SCAN");
		this.addActionType(EActionType.SET_PA_GAIN_TABLE, "SET_PA_GAIN_TABLE");
		this.addActionType(EActionType.SET_UT_GAIN_TABLE, "SET_UT_GAIN_TABLE");
		this.addActionType(EActionType.GET_VOLTAGE, "GET_VOLTAGE");
		this.addActionType(EActionType.GET_SAMPLING_FREQUENCY, "GET_SAMPLING_FREQUENCY");
		this.addActionType(EActionType.GET_PULSE_WIDTH, "GET_PULSE_WIDTH");
		this.addActionType(EActionType.GET_TRANSMISSION_DELAY, "GET_TRANSMISSION_DELAY");
		this.addActionType(EActionType.GET_RECEPTION_DELAY, "GET_RECEPTION_DELAY");
		this.addActionType(EActionType.GET_PULSE_REPETITION_FREQUENCY, "GET_PULSE_REPETITION_FREQUENCY");
		this.addActionType(EActionType.GET_DIGITALIZING_DELAY, "GET_DIGITALIZING_DELAY");
		this.addActionType(EActionType.GET_DIGITALIZING_LENGTH, "GET_DIGITALIZING_LENGTH");
		this.addActionType(EActionType.GET_GAIN_GENERAL, "GET_GAIN_GENERAL");
		this.addActionType(EActionType.GET_ANALOGIC_GAIN, "GET_ANALOGIC_GAIN");
		this.addActionType(EActionType.GET_NUMERIC_GAIN, "GET_NUMERIC_GAIN");
		this.addActionType(EActionType.GET_RECEPTION_CHANNEL_ACTIVE, "GET_RECEPTION_CHANNEL_ACTIVE");
		this.addActionType(EActionType.GET_TRANSMISSION_CHANNEL_ACTIVE, "GET_TRANSMISSION_CHANNEL_ACTIVE");
		this.addActionType(EActionType.GET_ASCAN, "GET_ASCAN");
		this.addActionType(EActionType.GET_ASCAN_F, "GET_ASCAN_F");
		this.addActionType(EActionType.GET_ALL_ASCAN_F, "GET_ALL_ASCAN_F");
		this.addActionType(EActionType.GET_CURRENT_GATE_AMPLITUDE, "GET_CURRENT_GATE_AMPLITUDE");
		this.addActionType(EActionType.GET_CURRENT_GATE_TOF, "GET_CURRENT_GATE_TOF");
		this.addActionType(EActionType.GET_CODERS_VALUES, "GET_CODERS_VALUES");
		this.addActionType(EActionType.GET_MAX_PEAK, "GET_MAX_PEAK");
		this.addActionType(EActionType.GET_PA_GAIN_TABLE, "GET_PA_GAIN_TABLE");
		this.addActionType(EActionType.GET_UT_GAIN_TABLE, "GET_UT_GAIN_TABLE");
		this.addActionType(EActionType.GET_UT_CALIBRATION_STATUS, "GET_UT_CALIBRATION_STATUS");
		this.addActionType(EActionType.GET_PA_CALIBRATION_STATUS, "GET_PA_CALIBRATION_STATUS");
		this.addActionType(EActionType.GET_SYSTEM_STATUS, "GET_SYSTEM_STATUS");
	}

	/**
	 * Blocks in accept until a client arrives, then lets the finalizer decide whether to keep it.
	 * Returns true only when the finalizer accepts and the streams and reader thread are ready;
	 * returns false on rejection or when the port cannot be bound.
	 */
	@Override
	public boolean connect(int port, IConnectionFinalizer connectionFinalizer) {

		try {
			if (this.ss == null) {
				this.ss = new ServerSocket(port);
			}
			this.log("[INFO]: Waiting connection...");
			this.s = this.ss.accept();
			this.log("[INFO]: Client connected.");

			// Runs before any reader or writer is created, so a rejected client never reaches the
			// reader thread.
			boolean bValidConnection = connectionFinalizer.run();

			if (bValidConnection) {
				// Disables Nagle buffering so each short reply is sent at once instead of waiting
				// to be coalesced with later data.
				this.s.setTcpNoDelay(true);
				this.in = new BufferedReader(
						new InputStreamReader(this.s.getInputStream(),
								"UTF-8"));
				this.os = this.s.getOutputStream();
				this.out = new PrintWriter(this.os);

				// Clears a stop left by an earlier disconnect; this must happen before the thread
				// check so a fresh or reused loop does not exit immediately.
				this.bStop = false;
				// A still-running reader is kept; it reads the in, out and os fields afresh on
				// each iteration, so it picks up the new client's streams.
				if (this.thRx == null || this.thRx.isAlive() == false) {
					this.thRx = new Thread(new ThRxRunnable());
					this.thRx.setName("Bart protocol RX");
					this.thRx.start();
				}

				return true;
			}
			else {
				this.s = null;
				return false;
			}
		} catch (BindException e) {
			LogSettings.printLn("Fail to start Bart server: Another instance of Capture may be running! ");
			e.printStackTrace();
			return false;

		} catch (IOException e) {
			this.bStop = true;
			throw new RuntimeException(e);
		}
	}

	/**
	 * Reports only the negation of the stop flag without probing the socket, so it is true from
	 * construction until disconnect or a failed connect sets the flag.
	 */
	@Override
	public boolean isConnected() {
		return !this.bStop;
	}

	/**
	 * Returns exactly the constant's name for every listed mode; the default branch throws, so a
	 * new EnumTestMode constant needs a case here or the constructor fails while filling
	 * mapTestMode.
	 */
	private static String enumToString(EnumTestMode enumTestMode) {
		switch (enumTestMode) {
		case CONV_TX_ALL_RX_ALL:
			return "CONV_TX_ALL_RX_ALL";
		case NO_DISPLAY_CONV_TX_ALL_RX_ALL:
			return "NO_DISPLAY_CONV_TX_ALL_RX_ALL";
		case CONV_TX_ALL_RX_NO:
			return "CONV_TX_ALL_RX_NO";
		case NO_DISPLAY_CONV_TX_ALL_RX_NO:
			return "NO_DISPLAY_CONV_TX_ALL_RX_NO";
		case CONV_TX_NO_RX_ALL:
			return "CONV_TX_NO_RX_ALL";
		case NO_DISPLAY_CONV_TX_NO_RX_ALL:
			return "NO_DISPLAY_CONV_TX_NO_RX_ALL";
		case PA_TX_1_CH_RX_1_CH:
			return "PA_TX_1_CH_RX_1_CH";
		case NO_DISPLAY_PA_TX_1_CH_RX_1_CH:
			return "NO_DISPLAY_PA_TX_1_CH_RX_1_CH";
		case PA_TX_1_CH_RX_NO:
			return "PA_TX_1_CH_RX_NO";
		case NO_DISPLAY_PA_TX_1_CH_RX_NO:
			return "NO_DISPLAY_PA_TX_1_CH_RX_NO";
		case PA_TX_ALL_RX_NO:
			return "PA_TX_ALL_RX_NO";
		case NO_DISPLAY_PA_TX_ALL_RX_NO:
			return "NO_DISPLAY_PA_TX_ALL_RX_NO";
		case PA_TX_ALL_RX_SCAN_ELTS:
			return "PA_TX_ALL_RX_SCAN_ELTS";
		case NO_DISPLAY_PA_TX_ALL_RX_SCAN_ELTS:
			return "NO_DISPLAY_PA_TX_ALL_RX_SCAN_ELTS";
		case PA_TX_NO_RX_1_CH:
			return "PA_TX_NO_RX_1_CH";
		case NO_DISPLAY_PA_TX_NO_RX_1_CH:
			return "NO_DISPLAY_PA_TX_NO_RX_1_CH";
		case PA_TX_NO_RX_ALL:
			return "PA_TX_NO_RX_ALL";
		case NO_DISPLAY_PA_TX_NO_RX_ALL:
			return "NO_DISPLAY_PA_TX_NO_RX_ALL";
		case PA_TX_NO_RX_SCAN_ELTS:
			return "PA_TX_NO_RX_SCAN_ELTS";
		case NO_DISPLAY_PA_TX_NO_RX_SCAN_ELTS:
			return "NO_DISPLAY_PA_TX_NO_RX_SCAN_ELTS";
		case PA_TX_SCAN_ELTS_RX_NO:
			return "PA_TX_SCAN_ELTS_RX_NO";
		case NO_DISPLAY_PA_TX_SCAN_ELTS_RX_NO:
			return "NO_DISPLAY_PA_TX_SCAN_ELTS_RX_NO";
		case PA_TX_SCAN_ELTS_RX_SCAN_ELTS:
			return "PA_TX_SCAN_ELTS_RX_SCAN_ELTS";
		case NO_DISPLAY_PA_TX_SCAN_ELTS_RX_SCAN_ELTS:
			return "NO_DISPLAY_PA_TX_SCAN_ELTS_RX_SCAN_ELTS";
		default:
			throw new RuntimeException();
		}
	}

	/**
	 * Handles one request per iteration: read a line, build the reply in answer, then send it as
	 * text only, or as a text line followed by raw bytes when bOutputBinary is set.
	 */
	public class ThRxRunnable implements Runnable {

		@Override
		public void run() {

			// Set by a DISCONNECT request so its reply is written first and the streams are closed
			// only afterwards.
			boolean disconnectAfter = false;

			while (!ProtocolServer.this.bStop) {
				String txtAnswer;
				String action;
				StringBuilder answer;
				List<String> requestItems;
				ByteBuffer bRawAnswer;
				// Reset on every request, so only a GET_ASCAN_F or GET_ALL_ASCAN_F request that
				// was processed switches the reply to binary mode.
				boolean bOutputBinary = false;

				String request = "";
				try {
					txtAnswer = "";

					request = ProtocolServer.this.in.readLine();
					// readLine returns null at end of stream, meaning the client closed its side;
					// the handler is told through a disconnect action before the streams close,
					// and the continue ends the loop because disconnect has set bStop.
					if (request == null) {
						ProtocolServer.this.log("Tcp socket has been closed by client.");
						ProtocolServer.this.processCommand(new ActionDisconnect());
						ProtocolServer.this.disconnect();
						continue;
					}
					ProtocolServer.this.log(request);
					requestItems = ProtocolServer.this.parseRequest(request);
				} catch (SocketException e) {
					ProtocolServer.this.log("Tcp socket has been closed by client.");
					ProtocolServer.this.processCommand(new ActionDisconnect());
					ProtocolServer.this.disconnect();
					continue;
				}
				catch(IOException e) {
					throw new RuntimeException(e);
				}

				bRawAnswer = null;

				answer = new StringBuilder();

				// parseRequest returns null when the prefix or opening parenthesis is missing; the
				// reply then echoes the raw request after a BAD_REQUEST header.
				if (requestItems == null) {
					answer.append(
							String.format("REQ_???%s : %s",
								ProtocolServer.this.buildMessageHeader(EnumActionErrCode.BAD_REQUEST), request));

				} else {
					// The action name is echoed first, so every parsed reply starts with the name
					// the client sent, followed by the header and any content.
					action = requestItems.get(0);
					answer.append(action);

					EActionType actionType = ProtocolServer.this.getActionType(action);

					// An unknown name gets an UNSUPPORTED header and no content.
					if (actionType == null) {
						answer.append(ProtocolServer.this.buildMessageHeader(EnumActionErrCode.UNSUPPORTED));

					} else {
						// The label lets SET_CUSTOM_SCAN leave the whole switch from inside its
						// loop, so one malformed pair aborts the request before any action is
						// sent.
						actionSwitch: switch(actionType) {

							case DISCONNECT: {
								answer.append(ProtocolServer.this.processCommand(new ActionDisconnect()));
								disconnectAfter = true;
								break;
							}

							case PROTOCOL: {
								// Answered locally without reaching the event handler; the content
								// is the protocol version constant.
								answer.append(
										String.format("%s : %s",
												ProtocolServer.this.buildMessageHeader(EnumActionErrCode.SUCCESS),
												ProtocolCommon.VERSION));
								break;
							}

							case SET_TEST_MODE: {
								// A missing parameter becomes an empty string, which is not a key
								// in mapTestMode and so yields BAD_DATA_FORMAT.
								String sParam = ProtocolServer.this.getRequestItem(requestItems, 1);
								EnumTestMode enumTestMode = ProtocolServer.this.mapTestMode.get(sParam);
								if (enumTestMode == null) {
									answer.append(String.format(
											"%s : %s",
											ProtocolServer.this.buildMessageHeader(EnumActionErrCode.BAD_DATA_FORMAT),
											sParam));
								} else {
									answer.append(ProtocolServer.this.processCommand(new ActionSetTestMode(enumTestMode)));
								}
								break;
							}

							case START_TEST: {
								answer.append(ProtocolServer.this.processCommand(new ActionStartTest()));
								break;
							}

							case STOP_TEST: {
								answer.append(ProtocolServer.this.processCommand(new ActionStopTest()));
								break;
							}

							case PA_GAIN_RESET: {
								answer.append(ProtocolServer.this.processCommand(new ActionGainPaReset()));
								break;
							}

							case UT_GAIN_RESET: {
								answer.append(ProtocolServer.this.processCommand(new ActionGainUtReset()));
								break;
							}

							case SET_VOLTAGE: {
								String sParam = ProtocolServer.this.getRequestItem(requestItems, 1);
								try {
									// Any text Double.parseDouble rejects, including the empty
									// string of a missing parameter, is echoed back with
									// BAD_DATA_FORMAT and no action is sent.
									answer.append(ProtocolServer.this.processCommand(new ActionSetVoltage(Double.parseDouble(sParam))));
								} catch (NumberFormatException e) {
									answer.append(String.format("%s : %s", ProtocolServer.this.buildMessageHeader(EnumActionErrCode.BAD_DATA_FORMAT), sParam));
								}
								break;
							}

							case SET_SAMPLING_FREQUENCY: {
								String sParam = ProtocolServer.this.getRequestItem(requestItems, 1);
								try {
									answer.append(ProtocolServer.this.processCommand(new ActionSetSamplingFrequency(Double.parseDouble(sParam))));
								} catch (NumberFormatException e) {
									answer.append(String.format("%s : %s", ProtocolServer.this.buildMessageHeader(EnumActionErrCode.BAD_DATA_FORMAT), sParam));
								}
								break;
							}

							case SET_PULSE_WIDTH: {
								String sParam = ProtocolServer.this.getRequestItem(requestItems, 1);
								try {
									answer.append(ProtocolServer.this.processCommand(new ActionSetPulseWidth(Double.parseDouble(sParam))));
								} catch (NumberFormatException e) {
									answer.append(String.format("%s : %s", ProtocolServer.this.buildMessageHeader(EnumActionErrCode.BAD_DATA_FORMAT), sParam));
								}
								break;
							}

							case SET_TRANSMISSION_DELAY: {
								String sParam1 = ProtocolServer.this.getRequestItem(requestItems, 1);
								String sParam2 = ProtocolServer.this.getRequestItem(requestItems, 2);
								try {
									// Client channel numbers are 1-based and are made 0-based,
									// except -1, which passes through unchanged: 3 becomes 2 and
									// -1 stays -1. buildMessageContent reverses this in the reply.
									int iChannelIndex = Integer.parseInt(sParam1);
									if (iChannelIndex != -1) {
										iChannelIndex --;
									}
									// The delay is parsed after the channel, so a bad value in
									// either parameter aborts the request and both parameters are
									// echoed.
									answer.append(ProtocolServer.this.processCommand(new ActionSetTransmissionDelay(
											iChannelIndex,
											Double.parseDouble(sParam2))));
								} catch (NumberFormatException e) {
									answer.append(String.format(
											"%s : %s %s",
											ProtocolServer.this.buildMessageHeader(EnumActionErrCode.BAD_DATA_FORMAT),
											sParam1,
											sParam2));
								}
								break;
							}

							case SET_RECEPTION_DELAY: {
								String sParam1 = ProtocolServer.this.getRequestItem(requestItems, 1);
								String sParam2 = ProtocolServer.this.getRequestItem(requestItems, 2);
								try {
									// Same channel rule as SET_TRANSMISSION_DELAY: -1 is kept and
									// every other value is decremented.
									int iChannelIndex = Integer.parseInt(sParam1);
									if (iChannelIndex != -1) {
										iChannelIndex --;
									}
									answer.append(ProtocolServer.this.processCommand(new ActionSetReceptionDelay(
											iChannelIndex,
											Double.parseDouble(sParam2))));
								} catch (NumberFormatException e) {
									answer.append(String.format(
											"%s : %s %s",
											ProtocolServer.this.buildMessageHeader(EnumActionErrCode.BAD_DATA_FORMAT),
											sParam1,
											sParam2));
								}
								break;
							}

							case SET_PULSE_REPETITION_FREQUENCY: {
								String sParam = ProtocolServer.this.getRequestItem(requestItems, 1);
								try {
									// The client value is scaled by 0.001 before it reaches the
									// action, and replies multiply by 1000 again: 2000 is stored
									// as 2.0 and echoed as 2000.000.
									double dParam = (Double.parseDouble(sParam) * 0.001d);
									answer.append(ProtocolServer.this.processCommand(new ActionSetPulseRepetitionFrequency(dParam)));
								} catch (NumberFormatException e) {
									answer.append(String.format(
											"%s : %s",
											ProtocolServer.this.buildMessageHeader(EnumActionErrCode.BAD_DATA_FORMAT),
											sParam));
								}
								break;
							}

							case SET_DIGITALIZING_DELAY: {
								String sParam = ProtocolServer.this.getRequestItem(requestItems, 1);
								try {
									answer.append(ProtocolServer.this.processCommand(new ActionSetDigitalizingDelay(Double.parseDouble(sParam))));
								} catch (NumberFormatException e) {
									answer.append(String.format("%s : %s", ProtocolServer.this.buildMessageHeader(EnumActionErrCode.BAD_DATA_FORMAT), sParam));
								}
								break;
							}

							case SET_DIGITALIZING_LENGTH: {
								String sParam = ProtocolServer.this.getRequestItem(requestItems, 1);
								try {
									answer.append(ProtocolServer.this.processCommand(new ActionSetDigitalizingLength(Double.parseDouble(sParam))));
								} catch (NumberFormatException e) {
									answer.append(String.format("%s : %s", ProtocolServer.this.buildMessageHeader(EnumActionErrCode.BAD_DATA_FORMAT), sParam));
								}
								break;
							}

							case SET_GAIN_GENERAL: {
								String sParam = ProtocolServer.this.getRequestItem(requestItems, 1);
								try {
									answer.append(ProtocolServer.this.processCommand(new ActionSetGainGeneral(Double.parseDouble(sParam))));
								} catch (NumberFormatException e) {
									answer.append(String.format("%s : %s", ProtocolServer.this.buildMessageHeader(EnumActionErrCode.BAD_DATA_FORMAT), sParam));
								}
								break;
							}

							case SET_ANALOGIC_GAIN: {
								String sParam = ProtocolServer.this.getRequestItem(requestItems, 1);
								try {
									answer.append(ProtocolServer.this.processCommand(new ActionSetAnalogicGain(Double.parseDouble(sParam))));
								} catch (NumberFormatException e) {
									answer.append(String.format("%s : %s", ProtocolServer.this.buildMessageHeader(EnumActionErrCode.BAD_DATA_FORMAT), sParam));
								}
								break;
							}

							case SET_NUMERIC_GAIN: {
								String sParam = ProtocolServer.this.getRequestItem(requestItems, 1);
								try {
									answer.append(ProtocolServer.this.processCommand(new ActionSetNumericGain(Double.parseDouble(sParam))));
								} catch (NumberFormatException e) {
									answer.append(String.format("%s : %s", ProtocolServer.this.buildMessageHeader(EnumActionErrCode.BAD_DATA_FORMAT), sParam));
								}
								break;
							}

							case SET_RECEPTION_CHANNEL_ACTIVE: {
								String sParam = ProtocolServer.this.getRequestItem(requestItems, 1);
								try {
									int iChannelIndex = Integer.parseInt(sParam);
									// Every value is decremented here with no -1 exception, so 1
									// selects channel 0 and -1 becomes -2.
									iChannelIndex --;
									answer.append(ProtocolServer.this.processCommand(new ActionSetReceptionChannelActive(iChannelIndex)));
								} catch (NumberFormatException e) {
									answer.append(String.format(
											"%s : %s",
											ProtocolServer.this.buildMessageHeader(EnumActionErrCode.BAD_DATA_FORMAT),
											sParam));
								}
								break;
							}

							case SET_TRANSMISSION_CHANNEL_ACTIVE: {
								String sParam = ProtocolServer.this.getRequestItem(requestItems, 1);
								try {
									int iChannelIndex = Integer.parseInt(sParam);
									iChannelIndex --;
									answer.append(ProtocolServer.this.processCommand(new ActionSetTransmissionChannelActive(iChannelIndex)));
								} catch (NumberFormatException e) {
									answer.append(String.format(
											"%s : %s",
											ProtocolServer.this.buildMessageHeader(EnumActionErrCode.BAD_DATA_FORMAT),
											sParam));
								}
								break;
							}

							case SET_FIR_ENABLE: {
								String sParam = ProtocolServer.this.getRequestItem(requestItems, 1);

								// Only yes or no, in any letter case, are accepted; anything else,
								// including a missing parameter, is echoed back with
								// BAD_DATA_FORMAT.
								if (sParam.equalsIgnoreCase("yes") || sParam.equalsIgnoreCase("no")) {
									boolean bFirEnable = sParam.equalsIgnoreCase("yes");
									answer.append(ProtocolServer.this.processCommand(new ActionSetFIREnable(bFirEnable)));
								} else {
									answer.append(String.format(
											"%s : %s",
											ProtocolServer.this.buildMessageHeader(EnumActionErrCode.BAD_DATA_FORMAT),
											sParam));
								}
								break;
							}

							case SET_FIR_CENTER_FREQUENCY: {
								String sParam = ProtocolServer.this.getRequestItem(requestItems, 1);
								try {
									answer.append(ProtocolServer.this.processCommand(new ActionSetFIRCenterFrequency(Double.parseDouble(sParam))));
								} catch (NumberFormatException e) {
									answer.append(String.format("%s : %s", ProtocolServer.this.buildMessageHeader(EnumActionErrCode.BAD_DATA_FORMAT), sParam));
								}
								break;
							}

							case SET_CUSTOM_SCAN: {
								// Works on a copy without the action name; each remaining item
								// describes one transmit/receive pair.
								List<String> itemsToProcess = new ArrayList<>(requestItems);
								itemsToProcess.remove(0);
								if (itemsToProcess.isEmpty()) {
									answer.append(String.format(
											"%s : %s",
											ProtocolServer.this.buildMessageHeader(EnumActionErrCode.BAD_DATA_FORMAT),
											"channel index list is empty"));
									break;
								}
								// One entry per pair, each a two-element list holding the transmit
								// set and then the receive set.
								List<List<Set<Integer>>> txRxChannels = new ArrayList<>();
								for (String txRxDescription: itemsToProcess) {
									List<Set<Integer>> txRxCouple = new ArrayList<>();
									// Splitting on braces and dropping empty pieces turns
									// '{1,2}{3}' into ['1,2', '3'], giving transmit {0,1} and
									// receive {2}; a single group such as '{4}' uses the same set
									// {3} for both.
									List<String> txRxStrings = ProtocolServer.this.removeEmpty(txRxDescription.split("[\\{\\}]"));

									Set<Integer> txChannels;
									Set<Integer> rxChannels;

									try {
										if (txRxStrings.size() == 2) {
											 txChannels = ProtocolServer.this.string1IndexedToInteger0Indexed(ProtocolServer.this.removeEmpty(txRxStrings.get(0).split(",")));
											 rxChannels = ProtocolServer.this.string1IndexedToInteger0Indexed(ProtocolServer.this.removeEmpty(txRxStrings.get(1).split(",")));
										 }
										 else if (txRxStrings.size() == 1) {
											 txChannels = ProtocolServer.this.string1IndexedToInteger0Indexed(ProtocolServer.this.removeEmpty(txRxStrings.get(0).split(",")));
											 rxChannels = txChannels;
										 }
										 else {
											 answer.append(String.format(
													 "%s : %s",
													 ProtocolServer.this.buildMessageHeader(EnumActionErrCode.BAD_REQUEST),
													 "Bad description of T/R channel"));
											 break actionSwitch;
										 }
									} catch (NumberFormatException e) {
										answer.append(String.format(
												"%s : %s",
												ProtocolServer.this.buildMessageHeader(EnumActionErrCode.BAD_DATA_FORMAT),
												txRxDescription));
										break actionSwitch;
									}

									txRxCouple.add(txChannels);
									txRxCouple.add(rxChannels);

									txRxChannels.add(txRxCouple);
								}
								// Reached only when every item parsed; the list keeps the pairs in
								// the order the client sent them.
								answer.append(ProtocolServer.this.processCommand(new ActionSetCustomScan(txRxChannels)));
								break;
							}

							case SET_PA_GAIN_TABLE: {
								List<String> itemsToProcess = new ArrayList<>(requestItems);
								// Every parameter after the name becomes one table entry:
								// SET_PA_GAIN_TABLE(1.5;2) gives [1.5, 2.0]. With no parameters
								// the array is empty and is still sent.
								Float[] params = new Float[itemsToProcess.size() - 1];
								try {
									for (int iIndex = 1 ; iIndex < itemsToProcess.size() ; iIndex ++) {
										params[iIndex - 1] = Float.valueOf(itemsToProcess.get(iIndex));
									}
									answer.append(ProtocolServer.this.processCommand(new ActionSetGainPaTable(params)));
								} catch (NumberFormatException e) {
									answer.append(String.format(
											"%s : %s",
											ProtocolServer.this.buildMessageHeader(EnumActionErrCode.BAD_DATA_FORMAT),
											String.join(" ", itemsToProcess.subList(1, itemsToProcess.size()))));
								}
								break;
							}

							case SET_UT_GAIN_TABLE: {
								List<String> itemsToProcess = new ArrayList<>(requestItems);
								try {
									// The captor index is parsed before the array is sized, so a
									// request without parameters fails with BAD_DATA_FORMAT; the
									// items from the third on form the table.
									int iCaptorIndex = Integer.parseInt(ProtocolServer.this.getRequestItem(itemsToProcess, 1)) - 1;
									Float[] params = new Float[itemsToProcess.size() - 2];
									for (int iIndex = 2 ; iIndex < itemsToProcess.size() ; iIndex ++) {
										params[iIndex - 2] = Float.valueOf(itemsToProcess.get(iIndex));
									}
									answer.append(ProtocolServer.this.processCommand(new ActionSetGainUtTable(iCaptorIndex, params)));
								} catch (NumberFormatException e) {
									answer.append(String.format(
											"%s : %s",
											ProtocolServer.this.buildMessageHeader(EnumActionErrCode.BAD_DATA_FORMAT),
											String.join(" ", itemsToProcess.subList(1, itemsToProcess.size()))));
								}
								break;
							}

							case GET_VOLTAGE: {
								answer.append(ProtocolServer.this.processCommand(new ActionGetVoltage()));
								break;
							}

							case GET_SAMPLING_FREQUENCY: {
								answer.append(ProtocolServer.this.processCommand(new ActionGetSamplingFrequency()));
								break;
							}

							case GET_PULSE_WIDTH: {
								answer.append(ProtocolServer.this.processCommand(new ActionGetPulseWidth()));
								break;
							}

							case GET_TRANSMISSION_DELAY: {
								String sParam = ProtocolServer.this.getRequestItem(requestItems, 1);
								try {
									int iChannelIndex = Integer.parseInt(sParam);
									// Same channel rule as the set-delay requests: -1 is kept, any
									// other value is decremented.
									if (iChannelIndex != -1) {
										iChannelIndex --;
									}
									answer.append(ProtocolServer.this.processCommand(new ActionGetTransmissionDelay(iChannelIndex)));
								} catch (NumberFormatException e) {
									answer.append(String.format(
											"%s : %s",
											ProtocolServer.this.buildMessageHeader(EnumActionErrCode.BAD_DATA_FORMAT),
											sParam));
								}

								break;
							}

							case GET_RECEPTION_DELAY: {
								String sParam = ProtocolServer.this.getRequestItem(requestItems, 1);
								try {
									int iChannelIndex = Integer.parseInt(sParam);
									if (iChannelIndex != -1) {
										iChannelIndex --;
									}
									answer.append(ProtocolServer.this.processCommand(new ActionGetReceptionDelay(iChannelIndex)));
								} catch (NumberFormatException e) {
									answer.append(String.format(
											"%s : %s",
											ProtocolServer.this.buildMessageHeader(EnumActionErrCode.BAD_DATA_FORMAT),
											sParam));
								}

								break;
							}

							case GET_PULSE_REPETITION_FREQUENCY: {
								answer.append(ProtocolServer.this.processCommand(new ActionGetPulseRepetitionFrequency()));
								break;
							}

							case GET_DIGITALIZING_DELAY: {
								answer.append(ProtocolServer.this.processCommand(new ActionGetDigitalizingDelay()));
								break;
							}

							case GET_DIGITALIZING_LENGTH: {
								answer.append(ProtocolServer.this.processCommand(new ActionGetDigitalizingLength()));
								break;
							}

							case GET_GAIN_GENERAL: {
								answer.append(ProtocolServer.this.processCommand(new ActionGetGainGeneral()));
								break;
							}

							case GET_ANALOGIC_GAIN: {
								answer.append(ProtocolServer.this.processCommand(new ActionGetAnalogicGain()));
								break;
							}

							case GET_NUMERIC_GAIN: {
								answer.append(ProtocolServer.this.processCommand(new ActionGetNumericGain()));
								break;
							}

							case GET_RECEPTION_CHANNEL_ACTIVE: {
								answer.append(ProtocolServer.this.processCommand(new ActionGetReceptionChannelActive()));
								break;
							}

							case GET_TRANSMISSION_CHANNEL_ACTIVE: {
								answer.append(ProtocolServer.this.processCommand(new ActionGetTransmissionChannelActive()));
								break;
							}

							case GET_ASCAN: {
								String sParam = ProtocolServer.this.getRequestItem(requestItems, 1);
								try {
									// Decremented unconditionally, as for the channel-active
									// requests.
									int iChannelIndex = Integer.parseInt(sParam);
									iChannelIndex --;
									answer.append(ProtocolServer.this.processCommand(new ActionGetAScan(iChannelIndex)));
								} catch (NumberFormatException e) {
									answer.append(String.format(
											"%s : %s",
											ProtocolServer.this.buildMessageHeader(EnumActionErrCode.BAD_DATA_FORMAT),
											sParam));
								}
								break;
							}

							case GET_ASCAN_F: {
								String sParam = ProtocolServer.this.getRequestItem(requestItems, 1);

								try {
									int iChannelIndex = Integer.parseInt(sParam);
									iChannelIndex--;
									// The text line and the raw samples come from the same action
									// object: the line is captured in txtAnswer after processing,
									// then the samples are packed into bytes. On a bad index
									// bOutputBinary stays false and a plain text reply is sent.
									ActionGetAScanF actionGetAScanF = new ActionGetAScanF(iChannelIndex);
									answer.append(ProtocolServer.this.processCommand(actionGetAScanF));
									txtAnswer = answer.toString();
									bRawAnswer = ProtocolServer.this.getRawResult(actionGetAScanF);
									bOutputBinary = true;
								} catch (NumberFormatException e) {
									answer.append(String.format(
											"%s : %s",
											ProtocolServer.this.buildMessageHeader(EnumActionErrCode.BAD_DATA_FORMAT),
											sParam));
								}

								break;
							}

							case GET_ALL_ASCAN_F: {
								// Always answered in binary mode; with no result, getRawResult
								// returns null and only the text line is written.
								ActionGetAllAScanF actionGetAllAScanF = new ActionGetAllAScanF();
								answer.append(ProtocolServer.this.processCommand(actionGetAllAScanF));
								txtAnswer = answer.toString();
								bRawAnswer = ProtocolServer.this.getRawResult(actionGetAllAScanF);
								bOutputBinary = true;
								break;
							}

							case GET_CURRENT_GATE_AMPLITUDE: {
								String sParam = ProtocolServer.this.getRequestItem(requestItems, 1);
								try {
									int iChannelIndex = Integer.parseInt(sParam);
									iChannelIndex --;
									answer.append(ProtocolServer.this.processCommand(new ActionGetCurrentGateAmplitude(iChannelIndex)));
								} catch (NumberFormatException e) {
									answer.append(String.format(
											"%s : %s",
											ProtocolServer.this.buildMessageHeader(EnumActionErrCode.BAD_DATA_FORMAT),
											sParam));
								}
								break;
							}

							case GET_CURRENT_GATE_TOF: {
								String sParam = ProtocolServer.this.getRequestItem(requestItems, 1);
								try {
									int iChannelIndex = Integer.parseInt(sParam);
									iChannelIndex --;
									answer.append(ProtocolServer.this.processCommand(new ActionGetCurrentGateTOF(iChannelIndex)));
								} catch (NumberFormatException e) {
									answer.append(String.format(
											"%s : %s",
											ProtocolServer.this.buildMessageHeader(EnumActionErrCode.BAD_DATA_FORMAT),
											sParam));
								}
								break;
							}

							case GET_CODERS_VALUES: {
								answer.append(ProtocolServer.this.processCommand(new ActionGetCodersValues()));
								break;
							}

							case GET_MAX_PEAK: {
								String sParam = ProtocolServer.this.getRequestItem(requestItems, 1);
								try {
									int iChannelIndex = Integer.parseInt(sParam);
									iChannelIndex --;
									answer.append(ProtocolServer.this.processCommand(new ActionGetMaxPeak(iChannelIndex)));
								} catch (NumberFormatException e) {
									answer.append(String.format(
											"%s : %s",
											ProtocolServer.this.buildMessageHeader(EnumActionErrCode.BAD_DATA_FORMAT),
											sParam));
								}
								break;
							}

							case GET_SYSTEM_STATUS: {
								answer.append(ProtocolServer.this.processCommand(new ActionGetSystemStatus()));
								break;
							}

							case GET_PA_CALIBRATION_STATUS: {
								answer.append(ProtocolServer.this.processCommand(new ActionGetPaCalibrationStatus()));
								break;
							}

							case GET_UT_CALIBRATION_STATUS: {
								try {
									// Captor indices are 1-based on the wire; on a parse failure
									// the raw parameter is fetched again to be echoed.
									int iCaptorIndex = Integer.parseInt(ProtocolServer.this.getRequestItem(requestItems, 1)) - 1;
									answer.append(ProtocolServer.this.processCommand(new ActionGetUtCalibrationStatus(iCaptorIndex)));
								} catch (NumberFormatException e) {
									answer.append(String.format(
											"%s : %s",
											ProtocolServer.this.buildMessageHeader(EnumActionErrCode.BAD_DATA_FORMAT),
											ProtocolServer.this.getRequestItem(requestItems, 1)));
								}
								break;
							}

							case GET_PA_GAIN_TABLE: {
								answer.append(ProtocolServer.this.processCommand(new ActionGetGainPaTable()));
								break;
							}

							case GET_UT_GAIN_TABLE: {
								try {
									int iCaptorIndex = Integer.parseInt(ProtocolServer.this.getRequestItem(requestItems, 1)) - 1;
									answer.append(ProtocolServer.this.processCommand(new ActionGetGainUtTable(iCaptorIndex)));
								} catch (NumberFormatException e) {
									answer.append(String.format(
											"%s : %s",
											ProtocolServer.this.buildMessageHeader(EnumActionErrCode.BAD_DATA_FORMAT),
											ProtocolServer.this.getRequestItem(requestItems, 1)));
								}

								break;
							}

							// Reached only for a type that is in stringToActionTypeMap but has no
							// case above.
							default: {
								answer.append(ProtocolServer.this.buildMessageHeader(EnumActionErrCode.UNSUPPORTED));
								break;
							}
						}
					}
				}

				// Binary replies send the captured text line, terminated by formatAnswerString's
				// CRLF, before the raw bytes, so the client can read one line and then the
				// announced number of samples.
				if (bOutputBinary) {
					ProtocolServer.this.writeAnswer(ProtocolServer.this.formatAnswerString(txtAnswer), bRawAnswer);

				} else {
					ProtocolServer.this.writeAnswer(ProtocolServer.this.formatAnswerString(answer.toString()));
				}

				// Runs after the reply is written, so the client receives the DISCONNECT
				// acknowledgement before the streams close.
				if (disconnectAfter) {
						ProtocolServer.this.disconnect();
				}
			}
		}

	}

	/**
	 * Sends the action to the handler, then builds the header from the returned code and the
	 * content from the action's own state after processing. The explicit casts pick the specific
	 * buildMessageContent overloads; with the static type IAction the call would resolve to the
	 * generic one.
	 */
	private String processCommand(IAction<?, ?> action) {

		EnumActionErrCode result = this.pse.processAction(action);
		String strResult = "";

		if (action instanceof ActionGetAScanF) {
			strResult = this.buildMessageContent((ActionGetAScanF)action);
		} else if (action instanceof ActionGetAllAScanF) {
			strResult = this.buildMessageContent((ActionGetAllAScanF)action);
		} else if (action instanceof ActionSetCustomScan) {
			// A custom scan reply carries only the header.
			strResult = "";
		} else {
			strResult = this.buildMessageContent(action);
		}

		return String.format(
				"%s%s",
				this.buildMessageHeader(result),
				strResult);
	}

	/**
	 * Success gives '[OK]'; any other code gives '[KO <code> <description>]' from the enum's own
	 * values.
	 */
	private String buildMessageHeader(EnumActionErrCode enumActionErrCode) {
		return enumActionErrCode == EnumActionErrCode.SUCCESS
				? "[OK]"
				: String.format(
						"[KO %d %s]",
						enumActionErrCode.getErrCode(),
						enumActionErrCode.getDescription());
	}

	/**
	 * Formats the reply content, starting with ' : ' when there is any, by the action's base class
	 * and the runtime class of its parameter or result. Unsupported bases or types throw
	 * UnsupportedOperationException, which propagates out of the reader loop.
	 */
	private String buildMessageContent(IAction<?,?> action) {

		// Action Void :

		if (action instanceof ActionBaseVoid) {
			ActionBaseVoid actionVoid = (ActionBaseVoid) action;
			return actionVoid.getParameter() == null
					? ""
					: String.format(" : %s", actionVoid.getParameter());
		}

		// Action Set :

		else if (action instanceof ActionBaseSet) {

			ActionBaseSet<?> actionSet = (ActionBaseSet<?>) action;

			// Integer parameters are held 0-based and shown 1-based: a stored 2 is echoed as 3.
			if (actionSet.getParameter().getClass() == Integer.class) {
				return String.format(" : %d", (Integer)actionSet.getParameter() + 1);

			} else if (actionSet.getParameter().getClass() == Double.class) {
				// The repetition frequency is shown in client units, multiplied by 1000 with three
				// decimals; other Doubles are shown as stored. The decimal separator follows the
				// JVM's default locale.
				if (actionSet instanceof ActionSetPulseRepetitionFrequency)
					return String.format(" : %.3f", ((Double)actionSet.getParameter()) * 1000d);
				else
					return String.format(" : %.3f", actionSet.getParameter());

			} else if (actionSet.getParameter().getClass() == Float[].class) {
				if (actionSet.getParameter().getClass().isArray()) {
					// Shown as the element count followed by the values in braces, as built by
					// resultArrayToString.
					Number[] values = (Number[]) actionSet.getParameter();
					return String.format(" : %s", this.resultArrayToString(values));

				} else {
					return this.resultArrayToString((Float[]) actionSet.getParameter());
				}
			} else if (actionSet.getParameter().getClass() == EnumTestMode.class) {
				return " : " + enumToString(((ActionSetTestMode)action).getParameter());

			} else if (actionSet.getParameter().getClass() == Boolean.class) {
				boolean b = (Boolean)actionSet.getParameter();
				return String.format(" : %s", b?"yes":"no");

			} else if (actionSet.getParameter().getClass() == ArrayList.class) {
				// Only the number of entries is echoed, e.g. ' : 2' for two transmit/receive
				// pairs.
				ArrayList<?> p = (ArrayList<?>) actionSet.getParameter();
				return String.format(" : %s", p.size());

			} else {
				throw new UnsupportedOperationException();
			}
		}

		// Action Get :

		else if (action instanceof ActionBaseGet) {

			ActionBaseGet<?> actionGet = (ActionBaseGet<?>) action;

			// A get whose result is still null produces no content, leaving just the header.
			if (actionGet.getResult() == null) {
				return "";

			} else if (actionGet.getResult().getClass().isArray()) {
				Number[] values = (Number[])actionGet.getResult();
				return String.format(" : %s", this.resultArrayToString(values));

			} else if (actionGet.getResult().getClass() == Integer.class) {
				int iValue = (Integer)actionGet.getResult();
				// Same 1-based conversion as for set parameters, except -1 is echoed unchanged.
				return String.format(" : %d", iValue != -1 ? iValue + 1 : iValue);

			} else if (actionGet.getResult().getClass() == Double.class) {
				double dValue = (Double)actionGet.getResult();

				if (actionGet instanceof ActionGetPulseRepetitionFrequency)
					return String.format(" : %.3f", dValue * 1000d);
				else
					return String.format(" : %.3f", dValue);

			} else if (actionGet.getResult().getClass() == Boolean.class) {
				boolean result = (Boolean)actionGet.getResult();

				// Boolean results are reported as OK or KO, whereas boolean set parameters use yes
				// or no.
				return String.format(" : %s", result == true ? "OK" : "KO");

			} else {
				throw new UnsupportedOperationException();
			}
		}

		// Action Channel Set :

		else if (action instanceof ActionBaseChannelSet) {

			ActionBaseChannelSet<?> actionChannelSet = (ActionBaseChannelSet<?>) action;
			int iChannelIndex = actionChannelSet.getChannelIndex();
			// Channel -1 is echoed as -1; any other stored index is shown 1-based.
			iChannelIndex = iChannelIndex == -1 ? -1 : iChannelIndex + 1;

			// Without a parameter only the channel is echoed, e.g. ' : 3'.
			if (actionChannelSet.getParameter() == null) {
				return String.format(" : %d", iChannelIndex);

			} else if (actionChannelSet.getParameter().getClass().isArray()) {
				Number[] values = (Number[]) actionChannelSet.getParameter();
				return String.format(" : %d %s", iChannelIndex, this.resultArrayToString(values));

			} else {
				// Any other parameter goes through %.3f, so it must be a floating-point value:
				// channel 3 with 1.5 gives ' : 3 1.500'.
				return String.format(" : %d %.3f", iChannelIndex, actionChannelSet.getParameter());
			}
		}

		// Action Channel Get :

		else if (action instanceof ActionBaseChannelGet) {

			ActionBaseChannelGet<?> actionChannelGet = (ActionBaseChannelGet<?>) action;
			int iChannelIndex = actionChannelGet.getChannelIndex();
			iChannelIndex = iChannelIndex == -1 ? -1 : iChannelIndex + 1;

			if (actionChannelGet.getResult() == null) {
				return String.format(" : %d", iChannelIndex);

			} else if (actionChannelGet.getResult().getClass().isArray()) {
				Number[] values = (Number[]) actionChannelGet.getResult();
				return String.format(" : %d %s", iChannelIndex, this.resultArrayToString(values));

			} else if (actionChannelGet.getResult().getClass() == Boolean.class) {
				boolean value = (Boolean)actionChannelGet.getResult();
				return String.format(" : %d %s", iChannelIndex, value == true ? "OK" : "KO");

			} else {
				return String.format(" : %d %.3f", iChannelIndex, actionChannelGet.getResult());
			}
		}

		else {
			throw new UnsupportedOperationException();
		}

	}

	/**
	 * Packs the samples as 4-byte little-endian floats, so n samples take 4n bytes; returns null
	 * when there is no result so that only the text line is written.
	 */
	private ByteBuffer getRawResult(ActionGetAScanF action) {
		float[] result = action.getResult();
		if (result == null) {
			return null;
		}

		ByteBuffer buffer = ByteBuffer.allocate(result.length * 4);
		buffer.order(ByteOrder.LITTLE_ENDIAN);

		for (float val : result) {
			buffer.putFloat(val);
		}

		return buffer;
	}

	private ByteBuffer getRawResult(ActionGetAllAScanF action) {
		float[][] result = action.getResult();
		if (result == null) {
			return null;
		}
		// Sized from the first row, so every row must be as long as the first; rows are written
		// one after another, and 2 rows of 100 samples give 800 bytes.
		ByteBuffer buffer = ByteBuffer.allocate(result.length * result[0].length * 4);
		buffer.order(ByteOrder.LITTLE_ENDIAN);

		for (float[] channelResult : result) {
			for (float val : channelResult) {
				buffer.putFloat(val);
			}
		}

		return buffer;
	}

	private String buildMessageContent(ActionGetAScanF action) {
		// Content is the 1-based channel and the number of samples that follow in binary, or 0
		// when there is no result.
		return String.format(" : %d %d", action.getChannelIndex() + 1, action.getResult() == null ? 0 : action.getResult().length);
	}

	private String buildMessageContent(ActionGetAllAScanF action) {
		float[][] result = action.getResult();
		// Content is the row count and then the first row's length; ' : 0 0' when there is no
		// result.
		return result == null ? " : 0 0" : String.format(" : %d %d", result.length, result[0].length);
	}

	/**
	 * Renders the count followed by the values in braces: Integer[]{3,7} gives '2 {3;7}'. Float
	 * and Double values use one decimal. For an empty array no brace is opened, giving '0}'. Other
	 * Number array types throw.
	 */
	private String resultArrayToString(Number[] result) {
		StringBuilder strResult = new StringBuilder(String.format("%d", result.length));

		String strFloatFormat;
		if (result instanceof Integer[]) {
			strFloatFormat = "%d";
		} else if (result instanceof Double[] || result instanceof Float[]) {
			strFloatFormat = "%.1f";
		} else {
			throw new UnsupportedOperationException();
		}

		String strSep = " {";
		for (Number fRes : result) {
			strResult.append(strSep).append(String.format(strFloatFormat, fRes));
			strSep = ";";
		}
		strResult.append("}");

		return strResult.toString();
	}

	/**
	 * Returns null unless the line starts with REQUEST_PREFIX and contains '('. The text after the
	 * prefix is split on '(', ')' and ';', so 'NAME(3;1.5)' gives [NAME, 3, 1.5]; String.split
	 * drops trailing empty pieces, and the prefix is applied as a regular expression.
	 */
	private List<String> parseRequest(String strRequest) {
		if (strRequest == null || !strRequest.startsWith(ProtocolCommon.REQUEST_PREFIX) || strRequest.indexOf("(", 0) == -1)
			return null;
		String reIdentifier = String.format("(%s){1}", ProtocolCommon.REQUEST_PREFIX);
		String reParsing = "[();]";
		return new ArrayList<>(Arrays.asList(strRequest.split(reIdentifier)[1].split(reParsing)));
	}

	private String getRequestItem(List<String> requestItems, int index) {
		// A missing parameter becomes an empty string, which the callers' parsers reject as bad
		// data.
		return index < requestItems.size() ? requestItems.get(index) : "";
	}

	/**
	 * Every reply gets ANSWER_PREFIX in front and CRLF at the end.
	 */
	private String formatAnswerString(String strAnswer) {
		return String.format("%s%s\r\n", ProtocolCommon.ANSWER_PREFIX, strAnswer);
	}

	/**
	 * Text-only replies go through the PrintWriter and are flushed at once, so each reply leaves
	 * before the next request is read.
	 */
	private void writeAnswer(String strAnswer) {
		this.out.write(strAnswer);
		this.out.flush();
		this.log(strAnswer);
	}

	private void writeAnswer(String strAnswer, ByteBuffer bAnswer) {
		try {
			// Text and samples go straight to the raw stream; array() returns the whole backing
			// array, so all 4n bytes are written regardless of the buffer position left by the
			// puts.
			this.os.write(strAnswer.getBytes());
			if (bAnswer != null) {
				this.os.write(bAnswer.array());
			}
			this.os.flush();
			this.log(strAnswer);
		}
		catch (SocketException e) {
			this.log("Tcp socket has been closed by client.");
			this.processCommand(new ActionDisconnect());
			this.disconnect();
		}
		catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void disconnect() {
		try {
			this.bStop = true;
			this.out.close();
			this.in.close();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Drops the empty pieces left by split, such as the leading empty string that '{1,2}' yields
	 * when split on braces.
	 */
	private List<String> removeEmpty(String[] strings) {
		List<String> result = new ArrayList<>();

		for (String str : strings) {
			if (!str.isEmpty() && str != null) {
				result.add(str);
			}
		}

		return result;
	}

	/**
	 * Converts 1-based channel strings to 0-based integers; the set merges duplicates, so '1,1,2'
	 * gives {0,1}, and any non-numeric entry throws NumberFormatException for the caller to
	 * report.
	 */
	private Set<Integer> string1IndexedToInteger0Indexed(List<String> channelStrings) {
		Set<Integer> result = new HashSet<>();
		for (String strChannel: channelStrings) {
			result.add(Integer.valueOf(strChannel) - 1);
		}

		return result;
	}
}
