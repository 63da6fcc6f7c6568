/*
 * Maps each command to a one-byte wire code. fromValue scans the constants in declaration order
 * and returns Invalid when no code matches.
 */
package com.elvora.blaster;

public enum CommandId {
	AppControl(0x00), Config(0x01), NVM(0x02), State(0x03), Reset(0x04), GetAll(
			0x05), VersionInfo(0x10), NameResponse(0x20), HardwareInfo(0x21), Error(
			0x3F), AppBase(0x40), AppData(0x41), Invalid(-1);

	private byte value;

	private CommandId(int value) {
		// The int is narrowed to a byte, so Invalid(-1) is stored as 0xFF.
		this.value = (byte) value;
	}

	public final byte getValue() {
		return value;
	}

	public static CommandId fromValue(byte v) {
		for (CommandId t : CommandId.values()) {
			if (v == t.getValue()) {
				return t;
			}
		}
		return CommandId.Invalid;
	}
}
