// Identity stand-in for the support library's EmojiCompat (obfuscated a.b.g.a.a_2, with its Config c).
// API 35 draws emoji itself, so process (a) returns its input unchanged.
package a.b.g.a;

public class a_2 {
    private static final a_2 instance = new a_2();

    public abstract static class c {
        public void a(boolean replaceAll) {
        }
    }

    public static void a(c config) {
    }

    public static a_2 d() {
        return instance;
    }

    public CharSequence a(CharSequence text) {
        return text;
    }
}
