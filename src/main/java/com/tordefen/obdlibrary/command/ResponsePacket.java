/*
 * Decodes a reply with the same layout ResponseFrame parses: address little-endian in bytes 3 to
 * 6, length in byte 7 clamped to the bytes present, and data from byte 8. Frames shorter than 8
 * bytes give address 0 and empty data.
 */
package com.tordefen.obdlibrary.command;

import com.tordefen.obdlibrary.ObdException;

import java.io.Serializable;

public class ResponsePacket extends Reply implements Serializable {
	
	protected int address;
	protected int length;
	protected byte[] data;
	
	@Override
	protected void parse(byte[] frame) throws ObdException {
		
		super.parse(frame);
		
		if (frame.length < 8) {
			address = 0;
			length = 0;
			data = new byte[0];
			return;
		}
		
		// Each shifted byte is masked after the shift, so sign extension of negative bytes cannot
		// leak into higher bits.
		address = (frame[3] & 0xff)  + ((frame[4] << 8) & 0xFF00) + ((frame[5] << 16) & 0xFF0000) + ((frame[6] << 24) & 0xFF000000);
		
		length = Math.min(frame[7] & 0xff, frame.length - 8);
		
		data = new byte[length];
		
		System.arraycopy(frame, 8, data, 0, length);
	}

}
