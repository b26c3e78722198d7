/*
 * Serializable holder for one item identified by code, name and description, plus mutable stage,
 * progress, result and enabled state.
 */
package com.tordefen.obdlibrary;

import java.io.Serializable;

public class Record implements Serializable {

    /**
     * Leaves code at 0 and name and description null; those three have no setters here, so only
     * the other constructor fills them.
     */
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
    /**
     * Stage, progress and result all start at 0, and enabled starts at false.
     */
    private int stage=0;
    private int progress=0;
    private int result=0;
    private boolean enabled=false;

    public int getCode() {
        return code;
    }
    public void setStage(int stage) {
        this.stage=stage;
    }
    public void setEnabled(boolean enabled) {
        this.enabled=enabled;
    }

    public String getDescription() {
        return description;
    }
    public void setProgress(int progress) {
        this.progress=progress;
    }

    public int getStage() {
        return stage;
    }

    public void setResult(int result) {
        this.result=result;
    }

    public int getProgress() {
        return progress;
    }

    public int getResult() {
        return result;
    }
}
