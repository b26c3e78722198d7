/*
 * Adds nothing; API level 14 inherits ApiHelperHoneycombM2's behavior unchanged.
 */
package com.sysabex.common.utils.api;

public class ApiHelperIceCreamSandwich extends ApiHelperHoneycombM2 {

}
