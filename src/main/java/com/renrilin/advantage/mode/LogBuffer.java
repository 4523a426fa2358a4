/*
 * Holds per-instance buffer state: a linked list of lines and a text string that starts empty.
 */
package com.renrilin.advantage.mode;

import java.util.LinkedList;
import java.util.List;

public class LogBuffer {
    private static final String TAG = "LogBuffer";
    private final List<String> lines = new LinkedList<>();
    private String text = "";
}
