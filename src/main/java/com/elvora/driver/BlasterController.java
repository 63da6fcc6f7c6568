/*
 * Drives an IR blaster over a CommDriver link: it frames commands into packets, writes them and
 * waits for the reply that the driver delivers through the onData callback. Public operations such
 * as sendKey, downloadCode, readData and listUpgradeCodes build a packet with buildPacket and send
 * it through sendAndReceive or sendWithRetry. They read the status from byte 1 of the reply and
 * any payload from byte 2 on. onData stores the reply in receivedBytes and wakes the thread
 * blocked in waitForEvent, while ioLock and method synchronization keep sends from overlapping.
 * Connecting probes up to three packet headers until one is answered, and stopIrRequired tracks a
 * non-blocking IR send whose completion must be collected by stopIR before the next key.
 */
package com.elvora.driver;

import android.util.Log;

import com.elvora.filelog.FileLogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Registers itself as the listener of its CommDriver, so replies come in through onData rather
 * than as return values of the write calls.
 */
public class BlasterController implements DataListener {
	/**
	 * Bit tested in writeToBlaster's flags: when set, no wakeup byte is sent first. Of the flags
	 * passed in this class only stopIR's 20 (0x14) has it, while 0x10, 0x0B, 0x09 and 0x19 all
	 * leave it clear.
	 */
	public static final int OPT_FOUR = 4;
	/**
	 * High bit with two roles here: in a key byte or in send flags it selects a blocking repeat
	 * send, and in a reply status byte during downloadCode it marks the blaster as locked.
	 */
	public static final byte LOCKED_MASK = (byte) 0x80;
	public static final byte FLAG_KEY_PRESS = 0x10;
	public static final byte MASK_CLEAR_LOCK = (byte) 0xFE;

	public static final byte FLAG_STOP_IR = 0x20;

	protected static final byte STATUS_ACK = 0x01;
	protected static final byte STATUS_NAK = 0x02;
	protected static final byte MASK_BLASTER_VERSION = 0x0F;
	protected static final byte STATUS_BUSY = 0x03;
	protected static final byte STATUS_TIMEOUT = 0x04;
	protected static final byte STATUS_RANGE = 0x08;
	protected static final byte STATUS_CRC = 0x05;
	protected static final byte STATUS_FRAME = 0x06;
	protected static final byte STATUS_OVERFLOW = 0x09;
	protected static final byte STATUS_UNKNOWN_CMD = 0x0A;
	protected static final byte STATUS_PARAM = 0x07;

	public static final int SHORT_TIMEOUT_MS = 100;
	/**
	 * Reply wait used by readData and deleteCode, in milliseconds.
	 */
	protected static final int RESPONSE_TIMEOUT_MS = 5000;
	protected static final int SHORT_DELAY_MS = 500;
	public static final int DEFAULT_TIMEOUT_MS = 1000;
	/**
	 * Default reply wait for sendCommand, listUpgradeCodes, sendAndCheckList and repeat key sends,
	 * in milliseconds.
	 */
	public static final int LEARN_TIMEOUT_MS = 5500;
	public static final int SHORT_RETRY = 20;
	public static final int LEARN_RETRY_DELAY_MS = 50;
	/**
	 * Number of write attempts made by sendAndReceive.
	 */
	public static final int RETRY_COUNT = 2;
	protected static final int OPEN_TIMEOUT_MS = 1000;
	public static final int BLOCK_SIZE = 100;

	protected static final int MIN_PACKET_COUNT = 2;
	protected static final byte FLAG_LOCK_BIT = (byte) 0x80;
	

	private static final byte CMD_DOWNLOAD = 0x22;
    private static final byte CMD_LIST_UPGRADE = 0x11;
	protected static final int MAX_NAME_LENGTH = 3;
	/**
	 * Packet header variants: buildPacket copies the current one, headerBytes, into the first four
	 * bytes of every packet, and openAndGetName switches between them until the blaster answers.
	 */
	private static final byte[] HEADER_BASIC = {
		(byte) 0x40, (byte) 0x41, (byte) 0x42, (byte) 0x43 };
	private static final byte[] HEADER_JSPV = {
		(byte) 0x4A, (byte) 0x53, (byte) 0x50, (byte) 0x56 };
	private static final byte[] HEADER_MINI = {
		(byte) 0x4D, (byte) 0x69, (byte) 0x6E, (byte) 0x69 };


	protected static final int RETRY_LIMIT = 5;
	private static final byte CMD_PING 		= 0xC;
	private static final byte CMD_GET_LEARN_ID 	= 0xA;
	private static final byte CMD_SEND_KEY 	= 0x10;

	private static final byte CMD_READ_VERSION 	= 0x5;
	protected static final int HEADER_LENGTH = 3;

	public static final int MODE_SERIAL_ONE = 1;
	public static final int MODE_NONE = 0;
	public static final int MODE_USB = 2;
	protected static final byte STATE_IDLE = 0x01;
	protected static final byte STATE_READY = 0x02;

	protected static final byte TYPE_MODE = 0x03;
	protected static final byte FLAG_NONE = 0;

	protected static final int SEGMENT_LENGTH = 2;
	protected static final byte MASK_ALL = (byte) 0xFF;
	/**
	 * Used both as the number of failed sends that triggers resetBlaster and as the stop-IR
	 * attempt count on serial links.
	 */
	protected static final int MAX_SEND_ATTEMPTS = 3;
	protected static final int BUFFER_SIZE = 1024;
	protected static final int PAGE_COUNT = 2;
	protected static final int LONG_TIMEOUT_MS = 30000;
	protected static final int HEADER_SIZE = 2;
	private static final byte CMD_WRITE_LOCK = 0x6;

	private static final byte CMD_READ_CODE = 0x3;
	private static final byte CMD_GET_NAME	 = 0xB;
	public static final String DEFAULT_RESPONSE_CODE = "R0000";
	public static final int WAIT_MS = 150;
	public static final int LOCK_FLAG_MASK = 0x83;
	public static final int DELAY_MS = 100;
	private static final byte CMD_CLEAR_CODES = 0x9;
	public final static byte TIMEOUT_FACTOR = 1;
	public static final int MAX_RETRIES = 3;
	/**
	 * One-byte buffer written as the wakeup before commands and as the whole stop-IR packet; it is
	 * static and public, so every instance shares it.
	 */
	public static byte[] tempBuffer = {0};
	protected static final int STOP_IR_DELAY_MS = 70;
	private static final byte CMD_READ_LEGACY = 0x4;
	private static final int DEFAULT_STOP_COUNT = 20;
	private static final byte CMD_LIST_LEARNED = 2;
	public static final int SEND_TIMEOUT_MS = 200;
	private static final byte CMD_SEND_IR = 1;
	
	/**
	 * Set after a non-blocking key send so the blaster's completion reply is collected before the
	 * next key; cleared by stopIR, by sendWakeup and by any data read in readBlasterResponse.
	 */
	protected boolean stopIrRequired = false;
	protected String deviceName = "";
	protected byte sequenceNumber = 0;
	protected boolean learningActive = false;
	protected byte lastResultCode = 0;
	/**
	 * Status of the last reply parsed in sendWithRetry, reset to UNKOWN_ERROR at the start of each
	 * send.
	 */
	protected ErrorCode lastStatus = ErrorCode.SUCCEEDED;
	protected BlasterType blasterModel = BlasterType.QSMiniBlaster;
	protected int stopIrRetries = MAX_SEND_ATTEMPTS;
	protected boolean serialMode = true;
	protected LockState lockStatus = LockState.Invalid;
	protected boolean downloadMode = false;
	/**
	 * Latest reply stored by onData; sendWithRetry clears it before each send and again after
	 * taking a reply from waitForResponse.
	 */
	protected Byte[] receivedBytes = null;
	/**
	 * Starts with the mini header; setConnection switches serial links to the basic header, and
	 * openAndGetName may replace it again.
	 */
	protected byte[] headerBytes = HEADER_MINI;
	protected CommDriver connection;
	protected FileLogger logger = null;
	public byte[] initPacket;
	/**
	 * Counts failed sends across calls; reaching MAX_SEND_ATTEMPTS makes resetBlaster reopen the
	 * link and zero it, while a successful send leaves it unchanged.
	 */
	protected int resetCounter = 0;
	
	/**
	 * setConnection runs last because it immediately sends a name request, and that path already
	 * logs through logger.
	 */
	public BlasterController(CommDriver commDriver) {
		initPacket = new byte[2];
		initPacket[0] = 0x03;
		initPacket[1] = 0x64;
		
		logger = FileLogger.getInstance();
		setConnection(commDriver);
	}
	
	/**
	 * Reply timeout that stopIR passes to sendWithRetry, in milliseconds.
	 */
	public int getSendDelay() {
		return 500;
	}
	

	/**
	 * Returns 0 when equal, 1 when first is larger or either array is null, and 2 when second is
	 * larger. A longer array counts as larger before any byte is read, and bytes compare signed,
	 * so {0x7F} against {(byte)0x80} gives 1 because 0x80 is -128.
	 */
	protected int compareBytes(byte[] first, byte[] second) {
		 int nReturn = 0;
		 
		 if((first == null) || (second == null)){
			 nReturn = 1;
		 }else if(first.length > second.length){
			 nReturn = 1;
		 } else if(first.length < second.length){
			 nReturn = 2;
		 } else{
			 for (int i = 0; i < first.length; i++) {
				if (first[i] > second[i])
					return 1;
				else if (first[i] < second[i])
					return 2;
			 }
		 }
		 return nReturn;
	 }
	 
	 /**
	  * Return the blaster type
	  * @return
	  */
	 public BlasterType getBlasterModel() {
		 return blasterModel;
	 }
	 
	 public CommDriver getConnection() {
		 return connection;
	 }
	 
	 public LockState getLockStatus() {
		 return lockStatus;
	 }
	 
	 public ErrorCode getStatus() {
		 return lastStatus;
	 }

	 /**
	  * Only the low nibble selects the error, so 0x85 maps to OUT_OF_MEMORY just as 0x05 does, and
	  * nibbles 0x0B to 0x0F stay UNKOWN_ERROR. The high bits matter only while downloadMode is
	  * set, when bit 7 becomes the lock state.
	  */
	 protected ErrorCode toStatus(byte nStatus) {
		 ErrorCode status = ErrorCode.UNKOWN_ERROR;
		 
		switch (nStatus & 0xF) {
			case 0x01:
				status = ErrorCode.INVALID_DEVICE_CODE;
				break;
			case 0x03:
				status = ErrorCode.INVALID_KEY_CODE;
				break;
			case 0x07:
				status = ErrorCode.INVALID_DATA_PACKET_FORMAT;
				break;
			case 0x08:
				status = ErrorCode.DOWNLOAD_CODE_ALREADY_EXIST;
				break;
			case 0x00:
				status = ErrorCode.SUCCEEDED;
				break;
			case 0x02:
				status = ErrorCode.INVALID_DEVICE_TYPE;
				break;
			case 0x04:
				status = ErrorCode.BAD_FDRA;
				break;
			case 0x06:
				status = ErrorCode.LEARNING_ERROR_TIMEOUT;
				break;
			case 0x05:
				status = ErrorCode.OUT_OF_MEMORY;
				break;
			case 0x09:
				status = ErrorCode.LOW_VOLTAGE;
				break;
			case 0x0A:
				status = ErrorCode.INVALID_LEARNCODEID;
				break;
		}
		
		// A reply is often parsed more than once (in sendWithRetry, then in extractPayload or a
		// status check), so a failing status can be logged several times; the lock update gives
		// the same result each time.
		if (status != ErrorCode.SUCCEEDED) {
			logger.error(" Blaster return status: " + nStatus);
		}
		
		if (downloadMode) {
			updateLockStatus(nStatus);
		}
		
		return status;
	}
	
	/**
	 * Reads the status at index 1 of a boxed reply; a list shorter than two entries gives
	 * UNKOWN_ERROR without touching the lock state.
	 */
	public ErrorCode parseStatusFromList(List list) {
		ErrorCode status = ErrorCode.UNKOWN_ERROR;
		
		if (list != null && list.size() >= 2) {
			status = toStatus((Byte) list.get(1));
		}
		
		return status;
	}
	
	/**
	 * Same as parseStatusFromList for a plain array; stopIR's {STATUS_ACK, 0x00} parses as
	 * SUCCEEDED because index 1 is 0.
	 */
	public ErrorCode parseStatusFromBytes(byte[] bytes) {
		ErrorCode status = ErrorCode.UNKOWN_ERROR;
		
		if (bytes != null && bytes.length >= 2) {
			status = toStatus(bytes[1]);
		}
		
		return status;
	}
	
	public String getDeviceName() {
		return deviceName;
	}
	
	/**
	 * List All the Upgrade Code Download to Blaster
	 * @return
	 */
	public List listUpgradeCodes() {
		// Expects a payload of one count byte followed by that many big-endian 16-bit codes, so
		// {2, 0x01, 0x23, 0x0A, 0xBC} yields 0x0123 and 0x0ABC. A count that is zero, negative as
		// a signed byte or at odds with the payload length leaves the result empty.
		List codes =  new ArrayList();
		byte[] data = buildPacket(CMD_LIST_UPGRADE, new ArrayList());
		
		ArrayList payload = new ArrayList();
		if (sendAndReceive(data, LEARN_TIMEOUT_MS, payload)) {
			List extracted = null;
			try {
				extracted = new ArrayList();
				if (extractPayload(payload, extracted)) {
					if (extracted != null && extracted.size() > 0) {
						byte codeCount = (Byte) extracted.get(0);
						if (codeCount > 0 && (extracted.size() - 1) == codeCount * 2) {
							codes = new ArrayList(codeCount);
							for (int i = 1; i < extracted.size(); i += 2) {
								int code = ((((Byte) extracted.get(i)) & 0xFF) << 8) 
										| (((Byte) extracted.get(i + 1)) & 0xFF);
								codes.add((short) code);
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				logger.error(e.toString());
			}
		} else {
			logger.info("ListAllUpgradeCodes failed... ");
		}
		
		return codes;
	}


	
	/**
	 * Sends the header as the only argument; the returned list holds the reply bytes after the
	 * status, or stays empty when the send or the status fails.
	 */
	public List getLearnedCodes(byte[] header) {
		ArrayList codes =  new ArrayList();
		sendCommand(CMD_LIST_LEARNED, header, codes);
		return codes;
	}
	
	/**
	 * Returns the two payload bytes as a big-endian short, so {0x12, 0x34} gives 0x1234. Any other
	 * payload length or a failed send gives 0, which a caller cannot tell apart from a real id of
	 * 0.
	 */
	public short readLearnCodeId(byte pageId) {
		short id = 0;
		List all = new ArrayList();
		if (sendCommand(CMD_GET_LEARN_ID, new byte[] { pageId }, all)
				&& all.size() > 0 && all.size() == 2) {
			id = (short) ((((Byte) all.get(0)) & 0xFF) << 8
					| (((Byte) all.get(1)) & 0xFF));
		}
		
		return id;
	}
	
	/**
	 * Same two-byte big-endian decoding as readLearnCodeId, for a CMD_READ_CODE reply; 0 on
	 * failure.
	 */
	public short readDataValue(byte[] code) {
		short value = 0;
		List all = new ArrayList();
		if (sendCommand(CMD_READ_CODE, code, all)
				&& all.size() > 0 && all.size() == 2) {
			value = (short) ((((Byte) all.get(0)) & 0xFF) << 8
					| (((Byte) all.get(1)) & 0xFF));
		}
		
		return value;
	}


	/**
	 * Marks the driver as closing before closePort and then drops the reference, so calls that
	 * need connection require a new setConnection afterwards.
	 */
	public void close() {
		setConnectionEnabled(true);
		if (connection != null) {
			connection.closePort();
			connection = null;
		}
		Log.d("UEI.SmartControl", "Blaster closed");
	}


	/**
	 * Check Lock status
	 * @param status
	 */
	protected void updateLockStatus(byte status) {
		// Bit 7 set means Locked and anything else means Normal, so 0x80 gives Locked and 0x7F
		// gives Normal.
		if ((status & LOCKED_MASK) == LOCKED_MASK) {
			lockStatus = LockState.Locked;
		} else {
			lockStatus = LockState.Normal;
		}

		logger.developer("Blaster lock status: " + ((status & 0xF0) >> 4));
		logger.developer("Blaster lock status: " + lockStatus);
	}

	/**
	 * Waits on the Condition object's own monitor rather than through await, which matches the
	 * synchronized notifyAll in onData. It returns on notification, timeout or spurious wakeup
	 * alike and only logs when the full timeout elapsed; a notification sent before the wait
	 * begins is lost.
	 */
	protected void waitForEvent(int timeout) {
		synchronized (responseCondition) {
			try {
				long start = System.currentTimeMillis();
				responseCondition.wait(timeout);
				long time = System.currentTimeMillis() - start;
				if (time >= timeout) {
					logger.error("WaitForEvent: " + timeout + " - " + time);
				}
			} catch (Exception e) {
				logger.error(e.toString());
			}
		}
	}
	/**
	 * Guards the write and wait step of sendWithRetry; responseCondition is only used as a plain
	 * monitor shared by onData and waitForEvent.
	 */
	final Lock ioLock = new ReentrantLock();
	final Condition responseCondition = ioLock.newCondition();


	/**
	 * Does nothing when the same driver is passed again. The listener is attached before
	 * openAndGetName so the probe replies reach onData. lockStatus becomes Normal even when no
	 * probe is answered, and exceptions are logged rather than thrown.
	 */
	public void setConnection(CommDriver com) {
		try {
			if (com != connection) {
				if (connection != null) {
					connection.removeListener(this);
					connection.disconnect();
					connection = null;
				}
				
				connection = com;
				if (connection != null) {
					connection.setListener(this);
					// Serial links start probing with the basic header; other links keep the
					// current headerBytes, which is the mini header initially.
					serialMode = com.getType() == ConnectionType.Serial;
					if (serialMode) {
						headerBytes = HEADER_BASIC;
					} 
					logger.info("IR Blaster version: " + openAndGetName());
					lockStatus = LockState.Normal;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			logger.logException(ex);
		}
	}

	protected void setStatus(ErrorCode status) {
		lastStatus = status;
	}

	@Override
	public void onData(Object data) {
		try {
			receivedBytes = readBlasterResponse();
			synchronized (responseCondition) {
				responseCondition.notifyAll();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			logger.logException(ex);
		}
	}
	
	protected void setStopIrRequired(boolean required) {
		stopIrRequired = required;
	}
	
	/**
	 * Writes the shared one-byte buffer, clears stopIrRequired and pauses getWaitTimeout() (20 ms)
	 * before the command that follows in writeToBlaster.
	 */
	public boolean sendWakeup() {
		boolean wakeUp = connection.write(tempBuffer);
		setStopIrRequired(false);
		try {
			Thread.sleep(getWaitTimeout());
		} catch (InterruptedException e) {
			e.printStackTrace();
			logger.logException(e);
		}
		return wakeUp;
	}
	
	/**
	 * Wraps the optional argument as the single packet item and sends it with two attempts and a
	 * 5500 ms wait. The reply bytes after the status are copied into all, and the result is false
	 * on a failed send or a non-success status.
	 */
	protected boolean sendCommand(byte cmd, byte[] data, List all) {
		boolean success = false;
		
		List each = new ArrayList();
		if (data != null) {
			each.add(data);
		}
		
		byte[] packet = buildPacket(cmd, each);
		ArrayList payload = new ArrayList();
		if (sendAndReceive(packet, LEARN_TIMEOUT_MS, payload)) {
			success = extractPayload(payload, all);
		}
		
		return success;
	}

	/**
	 * The chosen mode is sent as the single argument byte of CMD_CLEAR_CODES; the result is true
	 * only for a SUCCEEDED status, and the method pauses 10 ms before returning either way.
	 */
	public boolean clearCodes(ClearMode mode) {
		byte[] data = null;
		switch (mode) {
			case ClearLearnedCodes:
				data = new byte[] {2};
				break;
			case ClearUpgradeAndLeanredCodes:
				data = new byte[] {3};
				break;
			case ClearAll:
				data = new byte[] {1};
				break;
		}
		
		List each = new ArrayList();
		if (data != null) {
			each.add(data);
		}
		boolean nRet = sendAndCheckStatus(buildPacket(CMD_CLEAR_CODES, each));
		try {
			Thread.sleep(10);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return nRet;
	}
	
	protected boolean isSucceeded(List list) {		
		return list != null && list.size() >= 2 && parseStatusFromList(list) == ErrorCode.SUCCEEDED;
	}
	
	/**
	 * Succeeds when the reply's status at index 1 parses to SUCCEEDED. The bytes from index 2
	 * replace the contents of payload only when such bytes exist, so a bare two-byte reply leaves
	 * payload as the caller passed it.
	 */
	protected boolean extractPayload(List all, List payload) {
		boolean success = false;
		if (all != null && all.size() >= 2 && parseStatusFromList(all) == ErrorCode.SUCCEEDED) {
			success = true;
			if (all.size() > 2) {
				payload.clear();
				payload.addAll(all.subList(2, all.size()));
			}
		}
		
		return success;
	}
	
	protected boolean sendAndCheckStatus(byte[] data) {
		List none = new ArrayList();
		return sendAndCheckList(data, none);
	}
	
	/**
	 * Sends the wakeup first unless flags has the OPT_FOUR bit. Any write that does not succeed,
	 * including one with null or empty data, disconnects the driver in the finally block.
	 */
	protected boolean writeToBlaster(byte[] data, byte flags) {
		boolean success = false;
		try {
			if (connection != null && data != null && data.length > 0) {
				if ((flags & OPT_FOUR) == 0) {
					sendWakeup();
				}

				success = connection.write(data);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			logger.logException(ex);
		} finally {
			if (!success) {
				logger.info("failed to write data to blaster...");
				connection.disconnect();
			}
		}
		
		return success;
	}
	
	/**
	 * While an earlier non-blocking send still awaits completion, this call only runs stopIR and
	 * returns false without sending the key. Otherwise the packet is head, then device and key,
	 * then sequence. A key with bit 7 set is sent once and waits 5500 ms for a SUCCEEDED status.
	 * Any other key is sent once without waiting; then stopIrRequired is set and the connection
	 * resumed, so the completion reply can arrive through onData.
	 */
	public boolean sendKey(byte[] head, byte device, byte key, byte[] sequence) {
		logger.developer("Blaster.sendKey...");
		boolean success = false;
		List all = new ArrayList();
		byte[] packet = null;
		byte[] deviceKey = new byte[] {device, key};
		
		if (isStopIrRequired()) {
			logger.info("Blaster SendKey needs stop IR...!");
			stopIR();
		} else {
			all.add(head);
			all.add(deviceKey);
			all.add(sequence);
			packet = buildPacket(CMD_SEND_IR, all);
			
			boolean repeat = (key & LOCKED_MASK) == LOCKED_MASK;
			byte waitCommand = CMD_GET_NAME;
			int waitType = 1;
			if (!repeat) {
				waitCommand = (byte) 0x09;
			}
			
			ArrayList payload = new ArrayList();
			this.setStopIrRequired(false);
			
			if (repeat) {
				success = sendWithRetry(packet, waitCommand, waitType, true, LEARN_TIMEOUT_MS, payload); 
				if (success) {
					success = parseStatusFromList(payload) == ErrorCode.SUCCEEDED;
				}
			} else {
				success = sendWithRetry(packet, waitCommand, waitType, false, 0, payload);
				if (success) {
					this.setStopIrRequired(true);
					connection.resume();
				}
			}
		}
		
		return success;
	}
	
	/**
	 * Central send path: flag goes to writeToBlaster, maxAttempt bounds the loop, and a timeout of
	 * 0 means success as soon as the write succeeds. block decides whether the driver's closing
	 * state is updated after a success. Reply bytes are appended to each and their status stored
	 * with setStatus, and the method is synchronized, so two callers on one instance never
	 * interleave.
	 */
	protected synchronized boolean sendWithRetry(byte[] data, byte flag, int maxAttempt, boolean block,
			int timeout, List each) {
		boolean success = false;
		lastStatus = ErrorCode.UNKOWN_ERROR;
		if (data != null && data.length > 0) {
			int retryCount = 0;
			receivedBytes = null;
			boolean stopRequired = isStopIrRequired();

			connection.resume();
			
			// receivedBytes was cleared just above, so this branch runs only if onData stored a
			// reply after resume(). With a stop-IR pending, that reply is taken as the completion
			// of the earlier send and returned without writing anything.
			if (stopRequired && receivedBytes != null) {
				logger.debug("Blaster completed IR and return status...");
				each.addAll(Arrays.asList(receivedBytes));
				setStatus(parseStatusFromList(each));
				retryCount = maxAttempt;
				success = true;
				receivedBytes = null;
			} else {
				// Otherwise the result of connection.read() is discarded, and any data it returns
				// clears stopIrRequired.
				readBlasterResponse();
			}
			
			try {
				while (retryCount < maxAttempt) {
					// If ioLock is held elsewhere, the attempt is counted without writing or
					// sleeping.
					if (ioLock.tryLock()) {
						boolean written = false;
						try {
							written = writeToBlaster(data, flag);
							
							if (!written) {
								// A failed write waits 50 ms before the next attempt.
								Thread.sleep(LEARN_RETRY_DELAY_MS);
								success = false;
							} else if (timeout > 0) {
								Byte[] array = waitForResponse(timeout);
								
								if (array != null) {
									each.addAll(Arrays.asList(array));
									setStatus(parseStatusFromList(each));
								}
								receivedBytes = null;
								// Any reply counts as success whatever its status; callers that
								// need SUCCEEDED check it afterwards.
								success = array != null;
							} else {
								success = true;
							}
							
							if (success) {
								try {
									Thread.sleep(50);
								} catch (Exception ex) {
									ex.printStackTrace();
									logger.logException(ex);
								}
								break;
							}
						} catch (Exception ex) {
							success = written;
							ex.printStackTrace();
							logger.logException(ex);
						} finally {
							ioLock.unlock();
						}
					}
		
					retryCount++;
				}

				// After a failure the driver is marked closing and after a blocking success it is
				// marked not closing; a non-blocking success, such as sendKey without bit 7,
				// leaves the state as it was.
				connection.pause();
				if (block || !success) {
					setConnectionEnabled(!success);
				}
				
				if (!success) {
					// Failures are counted across calls, and the third one since the last reset
					// reopens the link.
					resetCounter++;
					if (resetCounter >= MAX_SEND_ATTEMPTS) {
						resetBlaster();
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				logger.logException(ex);
			}
		}
		
		return success;
	}
	
	/**
	 * codeId must be exactly two bytes; the packet is codeId, then flags, then sequence. Bit 7 of
	 * flags selects a blocking send that waits 5500 ms, and without it no reply is awaited and
	 * stopIrRequired is set after a successful write. The return value is true only when payload
	 * holds a SUCCEEDED status.
	 */
	public boolean sendLearnedKey(byte[] codeId, byte flags, byte[] sequence) {
		boolean success = false;
		if (codeId != null && codeId.length == 2) {
			byte[] option = new byte[] { flags };
			List all = new ArrayList();
			all.add(codeId);
			all.add(option);
			all.add(sequence);
			byte[] packet = buildPacket(CMD_SEND_KEY, all);
			
			boolean repeat = (flags & LOCKED_MASK) == LOCKED_MASK;
			int timeout = 0;
			byte waitCommand = (byte) 0x19;
			
			if (repeat) {
				waitCommand = CMD_GET_NAME;
				timeout = LEARN_TIMEOUT_MS;
			}
			
			try {
				ArrayList payload = new ArrayList();
				boolean sent = sendWithRetry(packet, waitCommand, 1, repeat, timeout, payload);
				success = sent && isSucceeded(payload);
				setStopIrRequired(sent && !repeat);
			} catch (Exception ex) {
				ex.printStackTrace();
				logger.logException(ex);
			}
		}
		
		return success;
	}
	
	/**
	 * Two attempts, with a wakeup before each write because 0x10 lacks the OPT_FOUR bit, and a
	 * closing-state update after success as for any blocking send.
	 */
	public boolean sendAndReceive(byte[] data, int timeout, List each) {
		return sendWithRetry(data, CMD_SEND_KEY, RETRY_COUNT, true, timeout, each);
	}
	
	/**
	 * True only when a reply was received and its status byte is SUCCEEDED.
	 */
	protected boolean sendAndCheckList(byte[] data, List each) {
		boolean bRet = sendAndReceive(data, LEARN_TIMEOUT_MS, each)
				&& parseStatusFromList(each) == ErrorCode.SUCCEEDED;
		
		return bRet;
	}
	
	/**
	 * Download Code to Blaster
	 * @param name
	 * @param data
	 * @return
	 */
	public boolean downloadCode(byte[] name, byte[] data) {
		boolean success = false;
		if (name != null  && data != null) {
			List all = new ArrayList();
			all.add(name);
			all.add(data);
			byte[] packet = buildPacket(CMD_DOWNLOAD, all);
			
			// downloadMode is on only while this packet is sent, so toStatus updates lockStatus
			// from bit 7 of this reply alone. It is cleared even when the send throws, and the
			// method then pauses 10 ms.
			downloadMode = true;
			try {
				success = sendAndCheckStatus(packet);
			} catch (Exception ex) {
				ex.printStackTrace();
				logger.logException(ex);
			}
			downloadMode = false;
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		return success;
	}

	/**
	 * When a completion is pending, sends the one-byte buffer without a wakeup (20 has the
	 * OPT_FOUR bit), with three attempts and a 500 ms wait, and returns the reply bytes, or null
	 * if that fails. With nothing pending it returns {STATUS_ACK, 0x00}. The flag is cleared on
	 * every path.
	 */
	public byte[] stopIR() {
		logger.developer("Blaster.stopIR...");
		byte[] data = null;
		try {
			if (isStopIrRequired()) {
				int count = stopIrRetries;
				if (serialMode) {
					count = MAX_SEND_ATTEMPTS;
				}
				ArrayList all = new ArrayList();
				if (sendWithRetry(tempBuffer, (byte) 20, count, true, getSendDelay(), all)) {
					data = toByteArray(all);
					Thread.sleep(STOP_IR_DELAY_MS);
				}
			} else {
				data = new byte[] { STATUS_ACK, 0x00 };
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			logger.logException(ex);
		}
		logger.developer("Blaster.stopIR: clear require StopIR flag");

		setStopIrRequired(false);

		return data;
	}
	private static final byte CMD_GET_DATA = 0x12;

	/**
	 * Layout: four header bytes, a big-endian length counting the command byte and all items, the
	 * command, then the items in list order. A name request with no items is seven bytes: the
	 * header, then 0x00, 0x01, 0x0B. A total past the short range makes the array too small or
	 * negative, and the exception that follows gives null.
	 */
	protected byte[] buildPacket(byte cmd, List all) {
		byte[] packet = null;
		short size = 0;
		
		for (int i = 0; i < all.size(); i++) {
			size += ((byte[])all.get(i)).length;
		}
		
		try {
			size++; // +1 for command
			// 4 header bytes and 2 length bytes precede the command
			packet = new byte[size + 6];
			if (fillHeader(packet)) {
				packet[4] = (byte)((size >> 8) & 0xFF);
				packet[5] = (byte)(size & 0xFF);
				packet[6] = cmd;
				
				int offset = 7;
				for (int i = 0; i < all.size(); i++) {
					byte[] item = (byte[])all.get(i);
					System.arraycopy(item, 0, packet, offset, item.length);
					offset += item.length;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			logger.logException(ex);
			packet = null;
		}
		
		return packet;
	}

	/**
	 * Unboxes each element in order; a null list gives null and an empty list an empty array.
	 */
	protected byte[] toByteArray(List all) {
		byte[] result = null;
		
		if (all != null) {
			result = new byte[all.size()];
			for (int i = 0; i < all.size(); i++) {
				result[i] = (Byte) all.get(i);
			}
		}
		
		return result;
	}

	/**
	 * codeId must be two bytes. Returns the reply bytes after the status, an empty array for a
	 * successful reply with no payload, and null for a wrong id length, a failed send or a
	 * non-success status.
	 */
	public byte[] readData(byte[] codeId) {
		byte[] payload = null;
		
		if (codeId != null && codeId.length == 2) {
			List all = new ArrayList();
			all.add(codeId);
			byte[] data = buildPacket(CMD_GET_DATA, all);
			ArrayList result = new ArrayList();
			if (sendAndReceive(data, RESPONSE_TIMEOUT_MS, result)) {
				ArrayList extracted = new ArrayList();
				if (extractPayload(result, extracted)) {
					payload = toByteArray(extracted);
				}
			}
		}
		
		return payload;
	}

	/**
	 * Boxes the bytes from connection.read(), or returns null when there are none; any data clears
	 * stopIrRequired.
	 */
	protected Byte[] readBlasterResponse() {
		Byte[] data = null;
		byte[] array = connection.read();
		
		if (array != null) {
			data = new Byte[array.length];
			for (int i = 0; i < array.length; i++) {
				data[i] = array[i];
			}
			
			if (isStopIrRequired()) {
				setStopIrRequired(false);
			}
		}
		return data;
	}

	/**
	 * On serial links a reply already stored by onData is returned without waiting, which covers
	 * one that arrived before the wait began. Otherwise it waits up to timeout and returns
	 * receivedBytes, which may still be null.
	 */
	public Byte[] waitForResponse(int timeout) {
		Byte[] data = null;

		if (serialMode && receivedBytes != null && receivedBytes.length > 0) {
			data = receivedBytes;
		} else {
			waitForEvent(timeout);
			data = receivedBytes;
		}

		return data;
	}

	public int getWaitTimeout() {
		return 20;
	}

	/**
	 * Sends a name request with the current header, then with the basic header, then with
	 * HEADER_JSPV, and stops at the first SUCCEEDED reply, recording the matching BlasterType.
	 * Each probe has two attempts of 1000 ms. headerBytes keeps the last header tried, so later
	 * packets use the one that answered. Returns null and leaves deviceName unchanged when no
	 * probe succeeds.
	 */
	public String openAndGetName() {
        ArrayList all = new ArrayList();
        byte[] packet = buildPacket(CMD_GET_NAME, all);
        
        boolean success = false;
        List payload = new ArrayList();
        if (sendAndReceive(packet, OPEN_TIMEOUT_MS, payload)) {
            success = parseStatusFromList(payload) == ErrorCode.SUCCEEDED;
            if (success) {
            	 blasterModel = BlasterType.QSIROEMBlaster;
            }
        }

        if (!success) {
        	logger.debug("Open connection to QS IR OEM Blaster...");
        	headerBytes = HEADER_BASIC;
            packet = buildPacket(CMD_GET_NAME, all);
            payload.clear();
            
            if (sendAndReceive(packet, OPEN_TIMEOUT_MS, payload)) {
                success = parseStatusFromList(payload) == ErrorCode.SUCCEEDED;
                if (success) {
                   	 blasterModel = BlasterType.QSMiniBlaster;
                }
            }
        }
        
        if (!success) {
        	logger.debug("Open connection to QS IR Blaster...");
        	headerBytes = HEADER_JSPV;
            packet = buildPacket(CMD_GET_NAME, all);
            payload.clear();
           
        	if (sendAndReceive(packet, OPEN_TIMEOUT_MS, payload)) {
        		success = parseStatusFromList(payload) == ErrorCode.SUCCEEDED;
        		if (success) {
                	 blasterModel = BlasterType.QSIRBlaster;
                }
            }
        }

        String name = null;
        
        if (success) {
            try {
                // Drops the two leading reply bytes, whose second is the status, so only the name
                // bytes are decoded as UTF-8.
                if (payload.size() > MIN_PACKET_COUNT) {
                	payload.remove(0);
                	payload.remove(0);
                }

                byte[] nameBytes = toByteArray(payload);
                name = new String(nameBytes, "UTF8");

                deviceName = name;
            } catch (Exception ex) {
            	ex.printStackTrace();
            	logger.logException(ex);
            	deviceName = "";
            }
        }

        return name;
	}
	
	/**
	 * The Second byte of payload is rescode return status
	 * @param codeId
	 * @return
	 */
	public short readCode(byte[] codeId) {
		short code = 0;
		List all = new ArrayList();
		if (sendCommand(CMD_READ_LEGACY, codeId, all)
				&& all.size() > 0 && all.size() == 2) {
			code = (short) ((((Byte) all.get(0)) & 0xFF) << 8
					| (((Byte) all.get(1)) & 0xFF));
		}
	    return code;
	}
	
	/**
	 * Zeroes resetCounter before reopening, so the count restarts even if the reopen fails;
	 * SecurityException and IOException are only logged.
	 */
	public void resetBlaster() {
		logger.error("Resetting IR Blaster...");
		if (connection != null) {
			resetCounter = 0;
			try {
				connection.reopen();
			} catch (SecurityException e) {
				e.printStackTrace();
				logger.error("RresetDataComm" + e.getMessage());
			} catch (IOException e) {
				e.printStackTrace();
				logger.error("RresetDataComm" + e.getMessage());
			}
		}
	}

	/**
	 * The argument goes straight to setClosing, so true marks the driver as closing, as close()
	 * and failed sends do.
	 */
	public void setConnectionEnabled(boolean shutdown) {
		if (connection != null) {
			connection.setClosing(shutdown);
		}
	}


	public boolean isSerialMode() {
		return serialMode;
	}


	/**
	 * codeId must be two bytes; it is sent as the single argument of command CMD_READ_VERSION
	 * (0x5), and the result is true only for a SUCCEEDED status, with any payload discarded.
	 */
	public boolean deleteCode(byte[] codeId) {
		boolean success = false;
		if (codeId != null && codeId.length == 2) {
			List all = new ArrayList();
			all.add(codeId);
			byte[] data = buildPacket(CMD_READ_VERSION, all);
			ArrayList payload = new ArrayList();
			if (sendAndReceive(data, RESPONSE_TIMEOUT_MS, payload)) {
				List extracted = new ArrayList();
				success = extractPayload(payload, extracted);	
			}
		}
		return success;
	}


	protected byte[] getTempBuffer() {
		return tempBuffer;
	}


	public void disconnect() {
		logger.debug("---- Blaster.disconnect...");
		if (connection != null) {
			connection.disconnect();
		}
	}


	public boolean isStopIrRequired() {
		return stopIrRequired;
	}


	/**
	 * Accepts exactly two bytes, sent with CMD_WRITE_LOCK; true only when the reply status is
	 * SUCCEEDED.
	 */
	public boolean writeLockCode(byte[] data) {
		boolean success = false;
		if (data != null && data.length == 2) {
			List all = new ArrayList();
			all.add(data);

			success = sendAndCheckStatus(buildPacket(CMD_WRITE_LOCK, all));
		}
		
		return success;
	}

	/**
	 * Sends key as the argument of CMD_PING and pauses 10 ms before returning the result of
	 * sendCommand.
	 */
	public boolean sendPing(byte[] key) {
		List each = new ArrayList();
		
		boolean nRet = sendCommand(CMD_PING, key, each);
		
		try {
			Thread.sleep(10);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return nRet;
	}

	/**
	 * Copies the whole current header to the start of the packet; false only if the copy throws,
	 * as it does for a packet shorter than the header.
	 */
	protected boolean fillHeader(byte[] packet) {
		boolean bRet = true;
		try {
			System.arraycopy(headerBytes, 0, packet, 0, headerBytes.length);
		} catch (Exception e) {
			e.printStackTrace();
			logger.logException(e);
			bRet = false;
		}
		return bRet;
	}


}
