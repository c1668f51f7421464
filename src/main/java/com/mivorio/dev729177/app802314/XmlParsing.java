/*
 * Two helpers over an XmlPullParser: one reads an element's text and leaves the parser on a tag,
 * the other finds an attribute by name, ignoring case.
 */
package com.mivorio.dev729177.app802314;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class XmlParsing {

    public static String readText(XmlPullParser xmlPullParser)
        throws IOException, XmlPullParserException {
        String result = xmlPullParser.nextText();

        // If nextText did not leave the parser on an end tag, this moves it to the next tag.
        if (xmlPullParser.getEventType() != XmlPullParser.END_TAG)
            xmlPullParser.nextTag();

        return result;
    }

    public static String getAttribute(XmlPullParser xmlPullParser, String attributeName)
    {
        // Returns "" for an empty name or when nothing matches; the first matching attribute wins.
        String result = "";

        if (!"".equals(attributeName)) {
            int count = xmlPullParser.getAttributeCount();
            for (int n = 0; n < count; n++) {
                if (attributeName.equalsIgnoreCase(xmlPullParser.getAttributeName(n))) {
                    result = xmlPullParser.getAttributeValue(n);
                    break;
                }
            }
        }
        return result;
    }
}
