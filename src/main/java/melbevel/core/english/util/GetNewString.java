/*
 * Returns a new String round-tripped through the platform default charset.
 */
package melbevel.core.english.util;

public class GetNewString {
	public static String get(String src){
		return new String(src.getBytes());
	}
}
