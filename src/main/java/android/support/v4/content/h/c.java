/*
 * Reads a font-family XML resource into one of two results behind the marker interface a_2. If the
 * family element names a provider authority, package and query, it returns d, which holds a
 * request built from those strings plus decoded certificate lists, a fetch strategy and a timeout.
 * Otherwise it collects each child font element into c_2 entries wrapped in b_2. Parsing descends
 * from the public a(XmlPullParser, Resources) through b, c and d, with the private
 * a(XmlPullParser) skipping unwanted subtrees.
 */
package android.support.v4.content.h;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.Base64;
import android.util.TypedValue;
import android.util.Xml;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class c {
    /**
     * getType exists from API 21; older releases read the full TypedValue just to get its type
     * code.
     */
    private static int a(TypedArray typedArray, int resId) {
        if (Build.VERSION.SDK_INT >= 21) {
            return typedArray.getType(resId);
        }
        TypedValue typedValue = new TypedValue();
        typedArray.getValue(resId, typedValue);
        return typedValue.type;
    }

    /**
     * Returns an empty list for resource id 0 or an empty array. If the first entry is a reference
     * (type 1, TypedValue.TYPE_REFERENCE), the resource is read as an array of string-array ids,
     * each giving one certificate set, and id-0 entries are skipped. Otherwise the resource itself
     * is one string array giving a single set.
     */
    public static List<List<byte[]>> a(Resources res, int resource) {
        List<List<byte[]>> result;
        if (resource == 0) {
            return Collections.emptyList();
        }
        TypedArray array = res.obtainTypedArray(resource);
        try {
            if (array.length() == 0) {
                return Collections.emptyList();
            }
            result = new ArrayList<>();
            if (a(array, 0) == 1) {
                for (int i = 0; i < array.length(); i++) {
                    int certificatesId = array.getResourceId(i, 0);
                    if (certificatesId != 0) {
                        result.add(a(res.getStringArray(certificatesId)));
                    }
                }
            } else {
                result.add(a(res.getStringArray(resource)));
            }
            return result;
        } finally {
            // Recycled in finally so the TypedArray is released on every path, including the early
            // empty return.
            array.recycle();
        }
    }

    private static List<byte[]> a(String[] certStrings) {
        List<byte[]> result = new ArrayList<>();
        for (String str : certStrings) {
            // Flag 0 is Base64.DEFAULT. Malformed input makes decode throw
            // IllegalArgumentException, which propagates to the caller.
            result.add(Base64.decode(str, 0));
        }
        return result;
    }

    /**
     * Result for a provider-backed family. a() returns the strategy and c() returns the timeout,
     * crossing the field names.
     */
    public static final class d implements a_2 {
        private final a.b.i.d.a_2 a;
        private final int c;
        private final int b;

        public d(a.b.i.d.a_2 request, int strategy, int timeoutMs) {
            this.a = request;
            this.c = strategy;
            this.b = timeoutMs;
        }

        public a.b.i.d.a_2 b() {
            return this.a;
        }

        public int a() {
            return this.c;
        }

        public int c() {
            return this.b;
        }
    }

    public static final class b_2 implements a_2 {
        private final c_2[] a;

        public b_2(c_2[] files) {
            this.a = files;
        }

        public c_2[] a() {
            return this.a;
        }
    }

    /**
     * One font entry. The getters map e to weight, f to italic, d to variation settings, c to TTC
     * index and b to resource id.
     */
    public static final class c_2 {
        private final String a;
        private int e;
        private String d;
        private int b;
        private boolean c;
        private int f;

        public c_2(String file, int weight, boolean italic, String variationSettings, int ttcIndex, int resourceId) {
            this.a = file;
            this.b = weight;
            this.c = italic;
            this.d = variationSettings;
            this.e = ttcIndex;
            this.f = resourceId;
        }

        public String a() {
            return this.a;
        }

        public int e() {
            return this.b;
        }

        public boolean f() {
            return this.c;
        }

        public String d() {
            return this.d;
        }

        public int c() {
            return this.e;
        }

        public int b() {
            return this.f;
        }
    }

    public interface a_2 {
    }

    /**
     * Skips the current element's subtree, so the parser must sit on a start tag. Event 2 is
     * START_TAG and 3 is END_TAG. Example: on <x><y/></x> starting at x, depth goes 1, 2, 1, 0 and
     * stops after the end tag of x.
     */
    private static void a(XmlPullParser parser) throws XmlPullParserException, IOException {
        int depth = 1;
        while (depth > 0) {
            int next = parser.next();
            if (next == 2) {
                depth++;
            } else if (next == 3) {
                depth--;
            }
        }
    }

    /**
     * Each attribute is read from the app namespace when present and from the android one
     * otherwise. Weight defaults to 400, and italic is true only for a style value of 1.
     */
    private static c_2 d(XmlPullParser parser, Resources res) throws XmlPullParserException, IOException {
        int weightIndex;
        int italicIndex;
        int ttcIndexIndex;
        int variationSettingsIndex;
        int fontIndex;
        TypedArray array = res.obtainAttributes(Xml.asAttributeSet(parser), a.b.a.c.FontFamilyFont);
        if (array.hasValue(a.b.a.c.FontFamilyFont_fontWeight)) {
            weightIndex = a.b.a.c.FontFamilyFont_fontWeight;   // fontWeight
        } else {
            weightIndex = a.b.a.c.FontFamilyFont_android_fontWeight;  //android_fontWeight
        }
        int weight = array.getInt(weightIndex, 400);
        if (array.hasValue(a.b.a.c.FontFamilyFont_fontStyle)) {
            italicIndex = a.b.a.c.FontFamilyFont_fontStyle;  //fontStyle
        } else {
            italicIndex = a.b.a.c.FontFamilyFont_android_fontStyle;  //android_fontStyle
        }
        boolean italic = 1 == array.getInt(italicIndex, 0);
        if (array.hasValue(a.b.a.c.FontFamilyFont_ttcIndex)) {
            ttcIndexIndex = a.b.a.c.FontFamilyFont_ttcIndex;   //ttcIndex
        } else {
            ttcIndexIndex = a.b.a.c.FontFamilyFont_android_ttcIndex;  //android_ttcIndex
        }
        if (array.hasValue(a.b.a.c.FontFamilyFont_fontVariationSettings)) {
            variationSettingsIndex = a.b.a.c.FontFamilyFont_fontVariationSettings;  //fontVariationSettings
        } else {
            variationSettingsIndex = a.b.a.c.FontFamilyFont_android_fontVariationSettings;  //android_fontVariationSettings
        }
        String variationSettings = array.getString(variationSettingsIndex);
        int ttcIndex = array.getInt(ttcIndexIndex, 0);
        if (array.hasValue(a.b.a.c.FontFamilyFont_font)) {
            fontIndex = a.b.a.c.FontFamilyFont_font;  //font
        } else {
            fontIndex = a.b.a.c.FontFamilyFont_android_font;  //android_font
        }
        int resourceId = array.getResourceId(fontIndex, 0);
        String file = array.getString(fontIndex);
        // Recycled before reading further events, since all attribute values have already been
        // copied out.
        array.recycle();
        // Consumes the font element's content up to its end tag, so the caller resumes at the next
        // sibling.
        while (parser.next() != 3) {
            a(parser);
        }
        return new c_2(file, weight, italic, variationSettings, ttcIndex, resourceId);
    }

    /**
     * Strategy defaults to 1 and the timeout to 500 ms when those attributes are absent.
     */
    private static a_2 c(XmlPullParser parser, Resources res) throws XmlPullParserException, IOException {
        TypedArray array = res.obtainAttributes(Xml.asAttributeSet(parser), a.b.a.c.FontFamily);
        String authority = array.getString(a.b.a.c.FontFamily_fontProviderAuthority);
        String providerPackage = array.getString(a.b.a.c.FontFamily_fontProviderPackage);
        String query = array.getString(a.b.a.c.FontFamily_fontProviderQuery);
        int certsId = array.getResourceId(a.b.a.c.FontFamily_fontProviderCerts, 0);
        int strategy = array.getInteger(a.b.a.c.FontFamily_fontProviderFetchStrategy, 1);
        int timeoutMs = array.getInteger(a.b.a.c.FontFamily_fontProviderFetchTimeout, 500);
        array.recycle();
        // A family missing any of the three provider strings is read as a list of font files.
        // Children other than font are skipped, and a family with no font children gives null.
        if (authority == null || providerPackage == null || query == null) {
            List<c_2> files = new ArrayList<>();
            while (parser.next() != 3) {
                if (parser.getEventType() == 2) {
                    if (parser.getName().equals("font")) {
                        files.add(d(parser, res));
                    } else {
                        a(parser);
                    }
                }
            }
            if (files.isEmpty()) {
                return null;
            }
            return new b_2((c_2[]) files.toArray(new c_2[files.size()]));
        }
        // Provider families ignore their children, and the subtree is consumed so the parser is
        // left on the family's end tag.
        while (parser.next() != 3) {
            a(parser);
        }
        return new d(new a.b.i.d.a_2(authority, providerPackage, query, a(res, certsId)), strategy, timeoutMs);
    }

    private static a_2 b(XmlPullParser parser, Resources res) throws XmlPullParserException, IOException {
        // require throws XmlPullParserException unless the parser is on a font-family start tag.
        parser.require(2, null, "font-family");
        if (parser.getName().equals("font-family")) {
            return c(parser, res);
        }
        a(parser);
        return null;
    }

    public static a_2 a(XmlPullParser parser, Resources res) throws XmlPullParserException, IOException {
        int type;
        // Skips to the first start tag. Reaching END_DOCUMENT (event 1) first means the resource
        // has no root element, so the method throws.
        while (true) {
            type = parser.next();
            if (type == 2 || type == 1) {
                if (type != 2) {
                    throw new XmlPullParserException("No start tag found");
                }
                return b(parser, res);
            }
        }
    }
}
