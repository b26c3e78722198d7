/*
 * Adds nothing; API level 15 inherits ApiHelperIceCreamSandwich's behavior unchanged.
 */
package com.sysabex.common.utils.api;

public class ApiHelperIceCreamSandwichM1 extends ApiHelperIceCreamSandwich {

}
