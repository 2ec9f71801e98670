// Identity stand-in for the support library's FontRequest (obfuscated a.b.i.d.a_2). Holds nothing:
// API 35 draws emoji itself.
package a.b.i.d;

public class a_2 {
    public a_2(String providerAuthority, String providerPackage, String query, int certificatesArrayResId) {
    }
}
