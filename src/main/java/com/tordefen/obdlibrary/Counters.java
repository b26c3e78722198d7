package com.tordefen.obdlibrary;

/**
 * Four int values that stay zero until set. The protected constructor limits creation to the
 * package and subclasses.
 */
public class Counters {

    protected Counters() {
        super();
    }

    private int firstValue;
    private int secondValue;
    private int thirdValue;
    private int fourthValue;

    public int getFirstValue() {
        return firstValue;
    }

    public void setFirstValue(int firstValue) {
        this.firstValue = firstValue;
    }

    public int getSecondValue() {
        return secondValue;
    }

    public void setSecondValue(int secondValue) {
        this.secondValue = secondValue;
    }

    public int getThirdValue() {
        return thirdValue;
    }

    public void setThirdValue(int thirdValue) {
        this.thirdValue = thirdValue;
    }

    public int getFourthValue() {
        return fourthValue;
    }

    public void setFourthValue(int fourthValue) {
        this.fourthValue = fourthValue;
    }
}
