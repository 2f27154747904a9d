// Stand-in for the GUI toolkit's TextFilters: character filters for DocumentModelFilter.
package com.simsilica.lemur.text;

import java.util.function.Function;

import com.google.common.base.Predicate;

/**
 *  Predicates over characters and the transforms that keep only the accepted ones.
 */
public class TextFilters {

    /** Keeps the characters the predicate accepts and drops the rest. */
    public static Function<Character, Character> charFilter( java.util.function.Predicate<Character> accept ) {
        return c -> accept.test(c) ? c : null;
    }

    public static Predicate<Character> isLetterOrDigit() {
        return c -> c != null && Character.isLetterOrDigit(c);
    }

    public static Predicate<Character> isDigit() {
        return c -> c != null && Character.isDigit(c);
    }

    public static Predicate<Character> isInChars( char... chars ) {
        String set = new String(chars);
        return c -> c != null && set.indexOf(c) >= 0;
    }

    /** Keeps digits only. */
    public static Function<Character, Character> numeric() {
        return charFilter(isDigit());
    }
}
