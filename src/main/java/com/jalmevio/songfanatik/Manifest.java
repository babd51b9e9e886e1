/*
 * Declares the app's custom permission names as string constants, one for C2D messages and one for
 * ADM messages.
 */
package com.jalmevio.songfanatik;

/** Permission names declared in the manifest. */
public final class Manifest
{
	public static final class permission
	{
		public static final String C2D_MESSAGE = "com.jalmevio.songfanatik.permission.C2D_MESSAGE";
		public static final String RECEIVE_ADM_MESSAGE = "com.jalmevio.songfanatik.permission.RECEIVE_ADM_MESSAGE";
	}
}
