/*
 * Callback contract that takes a string and an int and returns an int.
 */
package jp.quanonex.miku2go;

public interface StringIntLookup {
    int lookup(String str, int value);
}
