/*
 * Describes one device record: serial number, model and revision, either set one by one or parsed
 * from a fixed block in a byte buffer.
 */
package com.tordefen.obdlibrary;

import com.tordefen.obdlibrary.format.CompactNavFormat;

public class DeviceInfo {

	String serialNumber="";
	String model="";
	int revision=0;

	DeviceInfo() {}
	
	DeviceInfo(byte[] buffer, int offset) {
		super();
		parseFields(buffer, offset);
	}

	public String getSerialNumber() {
		return serialNumber;
	}
	
	public void setRevision(int revision) {
		this.revision=revision; 
	}
	public void setSerialNumber(String serial) {
		this.serialNumber=serial; 
	}
    /**
     * Reads 16 bytes of serial text at offset, 12 bytes of model text at offset+16 and one
     * revision byte at offset+28, so the buffer needs offset+29 bytes. A field made only of
     * question marks becomes empty.
     */
    void parseFields(byte[] buffer, int offset) {
        this.serialNumber=CompactNavFormat.toAsciiString(buffer, offset, 16).trim();
        if ("????????????????".equals(this.serialNumber)) this.serialNumber="";
        this.model=CompactNavFormat.toAsciiString(buffer, offset+16, 12).trim();
        if ("????????????".equals(this.model)) this.model="";
        // Masking with 0xff reads the byte as unsigned, so 0xFF gives 255 instead of -1.
        this.revision=buffer[offset+28] & 0xff;
    }

	public String getModel() {
		return model;
	}
	
	public int getRevision() {
		return revision;
	}

    @Override
    public String toString() {
        return model+","+serialNumber+","+revision;
    }
}
