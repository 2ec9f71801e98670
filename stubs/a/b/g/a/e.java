// Identity stand-in for the support library's FontRequestEmojiCompatConfig (obfuscated a.b.g.a.e).
// It keeps neither the context nor the request: API 35 draws emoji itself.
package a.b.g.a;

import android.content.Context;

public class e extends a_2.c {
    public e(Context context, a.b.i.d.a_2 request) {
    }
}
