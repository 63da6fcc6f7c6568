/*
 * Byte codes for packet flags, with no reverse lookup. FragmentStart's 0x30 equals Fragmented's
 * 0x20 OR FragmentEnd's 0x10.
 */
package com.elvora.blaster;

public enum PacketFlag {
	None(0x00), AckRequest(0x80), AckResponse(0x40), FragmentStart(0x30), Fragmented(
			0x20), FragmentEnd(0x10), Immediate(0x04), MoreData(0x08);

	private byte value;

	private PacketFlag(int value) {
		this.value = (byte) value;
	}

	public byte getValue() {
		return value;
	}
}
