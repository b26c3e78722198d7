/*
 * Parses and builds frames of one layout: header bytes 0 to 2, a little-endian 32-bit address in
 * bytes 3 to 6, a data length in byte 7, data from byte 8, and a final checksum byte written by
 * toBytes. parse fills address, length and data from a received frame, and toBytes packs those
 * fields back into the inherited frame field.
 */
package com.tordefen.obdlibrary.command;

import com.tordefen.obdlibrary.ObdException;

public class ResponseFrame extends BaseCommand {
	
	protected int address;
	protected int length;
	protected byte[] data;
	
	public ResponseFrame() {
		super();
	}
	
	public ResponseFrame(int address, int length, byte[] data) {
		this.address = address;
		this.length = length;
		this.data = data;
	}
	
	@Override
	protected void parse(byte[] frame) throws ObdException {
		
		super.parse(frame);
		
		if (frame.length < 8) {
			address = 0;
			length = 0;
			data = new byte[0];
			return;
		}
		
		address = (frame[3] & 0xff)  + ((frame[4] & 0xff) << 8) + ((frame[5] & 0xff) << 16) + ((frame[6] & 0xff) << 24);
		
		// The length byte is clamped to the bytes actually present. For example, a 10-byte frame
		// with 5 in byte 7 gives a length of 2.
		length = Math.min(frame[7] & 0xff, frame.length - 8);
		
		data = new byte[length];
		
		System.arraycopy(frame, 8, data, 0, length);
	}
	
	public byte[] toBytes() {
		
		// Nine bytes besides the data: three header, four address, one length and one checksum.
		// data must hold at least length bytes.
		frame = new byte[length + 9];
		
		frame[0] = (byte) 0x77;
		// Byte 1 is the total size minus three. For example, 4 data bytes give 10 in a 13-byte
		// frame, which is the same rule BluetoothDongle.sendCommand uses to know when a reply is
		// complete.
		frame[1] = (byte) (length + 6);
		frame[2] = (byte) 0x05;
		
		// unpack address into bytes
		frame[6] = (byte) ((address >> 24) & 0xFF);
		frame[5] = (byte) ((address >> 16) & 0xFF);
		frame[4] = (byte) ((address >> 8) & 0xFF);
		frame[3] = (byte) (address & 0xFF);

		frame[7] = (byte) (length & 0xFF);
		
		System.arraycopy(data, 0, frame, 8, length);
		
		checksum = computeChecksum();
		
		frame[8 + length] = checksum;
		
		return frame;
	}

}
