/*
 * Stand-alone entry point that only prints a fixed line to standard output.
 */
package com.fenravia.echengma.base;

public class TestBen {
	public static void main(String[] args) {
		System.out.println("ahha");
	}
	
}
