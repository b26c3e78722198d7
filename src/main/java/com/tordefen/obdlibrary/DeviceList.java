/*
 * Keeps DeviceInfo entries in insertion order, together with a Bluetooth address and the index of
 * the connected device.
 */
package com.tordefen.obdlibrary;

import java.util.Vector;

public class DeviceList {


	private Vector devices=new Vector();
	String address;
	int connectedIndex;

	DeviceList() {}

    public int getConnectedIndex() {
		return connectedIndex;
	}

	/**
	 * Indices outside 0 to 4 give null. An index inside that range must already have been added,
	 * since Vector.get throws otherwise.
	 */
	public DeviceInfo getDevice(int index) {
        if (index>=0 && index<5) {
            return (DeviceInfo) devices.get(index);
        } else {
            return null;
        }
	}
	public void addDevice(DeviceInfo info) {
		devices.add(info);
	}

	public void setAddress(String address) {
		this.address = address;
	}
	public void setConnectedIndex(int index) {
		this.connectedIndex = index;
	}

    /**
     * Prints exactly five entries, so at least five devices must have been added before this is
     * called.
     */
    @Override
    public String toString() {
        String serial="Devices:";
        for (int i=0;i<5;i++) {
            serial=serial+"\n"+devices.get(i);
        }
        serial=serial+"\nOBD BT Address:"+address+"\nCurrent connected device index:"+connectedIndex;
        return serial;
    }
}
