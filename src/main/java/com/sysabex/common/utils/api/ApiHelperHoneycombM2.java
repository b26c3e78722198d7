package com.sysabex.common.utils.api;

/**
 * Adds nothing. It inherits all of ApiHelperHoneycombM1 and gives level 13 its own class.
 */
public class ApiHelperHoneycombM2 extends ApiHelperHoneycombM1 {
}
