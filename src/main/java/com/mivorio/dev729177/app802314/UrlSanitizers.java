/*
 * Builds a set of URL query value sanitizers once, when the class loads, and exposes some of them
 * through static getters. The static block first tests the platform's all-illegal sanitizer with
 * "javascript:". If any output is left, every sanitizer is built through createSanitizer instead
 * of being taken from the platform. adjustFlag then flips bit 0x400 in each flag value passed
 * there. Callers that build their own IllegalCharacterValueSanitizer should pass their flags
 * through adjustFlag so they match.
 */
package com.mivorio.dev729177.app802314;

import android.net.UrlQuerySanitizer;

public final class UrlSanitizers
{
    /**
     * True when the platform's all-illegal sanitizer leaves any output for "javascript:". It is
     * set only in the static block below.
     */
    static final boolean sanitizerBroken;
    private static final UrlQuerySanitizer.ValueSanitizer allIllegalSanitizer;
    private static final UrlQuerySanitizer.ValueSanitizer allButNulSanitizer;
    private static final UrlQuerySanitizer.ValueSanitizer allButWhitespaceSanitizer;
    private static final UrlQuerySanitizer.ValueSanitizer urlAndSpaceSanitizer;
    private static final UrlQuerySanitizer.ValueSanitizer spaceSanitizer;
    static final boolean nativeSanitizerAvailable;

    /**
     * Returns a sanitizer that agrees with {@code UrlQuerySanitizer.getAllButNulLegal()} given
     * {@code adjustFlag(IllegalCharacterValueSanitizer.ALL_BUT_NUL_LEGAL)}.
     */
    public static final UrlQuerySanitizer.ValueSanitizer getAllButNulSanitizer()
    {
        return allButNulSanitizer;
    }

    /**
     * Returns a sanitizer that agrees with {@code UrlQuerySanitizer.getUrlAndSpaceLegal()} given
     * {@code adjustFlag(IllegalCharacterValueSanitizer.URL_AND_SPACE_LEGAL)}.
     */
    public static final UrlQuerySanitizer.ValueSanitizer getUrlAndSpaceSanitizer()
    {
        return urlAndSpaceSanitizer;
    }

    /**
     * With sanitizerBroken false the flag comes back unchanged; with it true, 0 becomes 1024 and
     * 1024 becomes 0.
     */
    public static int adjustFlag(int flag)
    {
        // toggle the script-URL bit when the platform sanitizer
        // lets "javascript:" through its all-illegal sanitizer
        return sanitizerBroken ? (flag ^ 0x400) : flag;
    }

    private static UrlQuerySanitizer.ValueSanitizer createSanitizer(int flags)
    {
        return new UrlQuerySanitizer.IllegalCharacterValueSanitizer(adjustFlag(flags));
    }


    static {
        // The test must run before any field below is assigned, because each choice depends on it.
        sanitizerBroken =
            UrlQuerySanitizer.getAllIllegal()
                .sanitize("javascript:").length() > 0;
        nativeSanitizerAvailable = !sanitizerBroken;

        // Each final field is assigned exactly once here. Fields declared after this block, such
        // as urlSanitizer, can be assigned here because they are only written, not read. Fallback
        // flags go through adjustFlag, so createSanitizer(1) builds a sanitizer with flags 1025.
        allIllegalSanitizer = nativeSanitizerAvailable ?
                UrlQuerySanitizer.getAllIllegal() :
                createSanitizer(0);
        allButNulSanitizer = nativeSanitizerAvailable ?
                UrlQuerySanitizer.getAllButNulLegal() :
                createSanitizer(1535);

        allButWhitespaceSanitizer = nativeSanitizerAvailable ?
                UrlQuerySanitizer.getAllButWhitespaceLegal() :
                createSanitizer(1532);

        urlSanitizer = nativeSanitizerAvailable ?
                UrlQuerySanitizer.getUrlLegal() :
                createSanitizer(404);
        urlAndSpaceSanitizer = nativeSanitizerAvailable ?
                UrlQuerySanitizer.getUrlAndSpaceLegal() :
                createSanitizer(405);

        ampSanitizer = nativeSanitizerAvailable ?
                UrlQuerySanitizer.getAmpLegal() :
                createSanitizer(128); // 128

        ampAndSpaceSanitizer = nativeSanitizerAvailable ?
                UrlQuerySanitizer.getAmpAndSpaceLegal() :
                createSanitizer(129); // 1 | 128

        spaceSanitizer = nativeSanitizerAvailable ?
                UrlQuerySanitizer.getSpaceLegal() :
                createSanitizer(1); // 1

        allButNulAndAngleSanitizer = nativeSanitizerAvailable ?
                UrlQuerySanitizer.getAllButNulAndAngleBracketsLegal() :
                createSanitizer(1439);
    }

    private static final UrlQuerySanitizer.ValueSanitizer urlSanitizer;
    private static final UrlQuerySanitizer.ValueSanitizer ampSanitizer;
    private static final UrlQuerySanitizer.ValueSanitizer ampAndSpaceSanitizer;

    private static final UrlQuerySanitizer.ValueSanitizer allButNulAndAngleSanitizer;

}
