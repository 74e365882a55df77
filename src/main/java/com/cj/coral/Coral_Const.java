/*
 * Supplies the filter's banner strings, its config init-parameter name and its context attribute
 * key.
 */
package com.cj.coral;

public interface Coral_Const
{
	public static final String VERSION = "ver. 1.1";
	public static final String CPR = "(c) Acme Works mailto:info@acmeworks.example ";
	public static final String CONFIG = "config";
	public static final String REDIRECTFILTER = "cjcrlrdrctfltr2008";
}
