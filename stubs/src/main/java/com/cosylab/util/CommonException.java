/*
 * Stand-in for the Swing helper library's CommonException, which no registry serves: a checked
 * exception.
 */
package com.cosylab.util;

public class CommonException extends Exception {
	private static final long serialVersionUID = 1L;
}
