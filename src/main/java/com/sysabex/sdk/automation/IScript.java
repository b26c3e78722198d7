/*
 * Contract for a step-by-step script: hasNextStep gates each doStep call.
 */
package com.sysabex.sdk.automation;

public interface IScript {

    void doStep();

    boolean hasNextStep();

}
