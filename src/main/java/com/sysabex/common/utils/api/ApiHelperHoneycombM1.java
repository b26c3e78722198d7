/*
 * Adds nothing; API level 12 inherits ApiHelperHoneycomb's behavior unchanged.
 */
package com.sysabex.common.utils.api;

public class ApiHelperHoneycombM1 extends ApiHelperHoneycomb {

}
