package com.tordefen.obdlibrary;

import java.io.Serializable;

/**
 * Serializable, so it can go through AppUtils.saveObject and loadObject. Counters start at zero
 * and enabled starts false.
 */
public class Record implements Serializable {

    public Record() {super();}

    public Record(int code, String name, String description) {
        super();
        this.code=code;
        this.name=name;
        this.description=description;
    }

    private int code;
    private String name;
    private String description;
    private int firstCounter=0;
    private int secondCounter=0;
    private int thirdCounter=0;
    private boolean enabled=false;

    public int getCode() {
        return code;
    }
    public void setFirstCounter(int counter) {
        this.firstCounter=counter;
    }
    public void setEnabled(boolean enabled) {
        this.enabled=enabled;
    }

    public String getDescription() {
        return description;
    }
    public void setSecondCounter(int counter) {
        this.secondCounter=counter;
    }

    public int getFirstCounter() {
        return firstCounter;
    }

    public void setThirdCounter(int counter) {
        this.thirdCounter=counter;
    }

    public int getSecondCounter() {
        return secondCounter;
    }

    public int getThirdCounter() {
        return thirdCounter;
    }
}
