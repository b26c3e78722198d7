/*
 * Adds nothing; ApiHelper uses it for level 19 and above, inheriting ApiHelperJellyBeanM2
 * unchanged.
 */
package com.sysabex.common.utils.api;

public class ApiHelperKitKat extends ApiHelperJellyBeanM2 {

}
