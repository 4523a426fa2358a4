/*
 * Lists the error codes a system can report, with noError meaning none.
 */
package com.renrilin.advantage.data;

/**
 * The wall screen's error code (system.tspErrorCode); Gson uses the constant names.
 */
public enum SystemErrorCode {
    noError,
    AA98,
    AA101,
    AA104,
    AA107
}
