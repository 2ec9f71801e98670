// Identity stand-in for the support library's FontRequestEmojiCompatConfig (obfuscated a.b.g.a.e),
// served only as an AAR from a registry these machines don't reach.
package a.b.g.a;

import android.content.Context;

public class e extends a_2.c {
    public e(Context context, a.b.i.d.a_2 request) {
    }
}
