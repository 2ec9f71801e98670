/*
 * Swaps characters between two 62-character alphabets, each the exact reverse of the other, so a
 * character at index p becomes the one at index 61-p. This mapping undoes itself, so encode and
 * decode give the same result for any input.
 */
package ad.mediation;

public class SimpleCipher {

    private static String forwardAlphabet = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890";
    private static String reverseAlphabet = "0987654321ZYXWVUTSRQPONMLKJIHGFEDCBAzyxwvutsrqponmlkjihgfedcba";

    /**
     * Null or empty input gives "". For example, "ab-9" becomes "09-b": 'a' is index 0, 'b' is
     * index 1, '9' is index 60, and '-' is outside the alphabet.
     */
    public static String encode(String in) {
        if ((in == null) || (in.isEmpty())) {
            return "";
        }

        char[] inputData = in.toCharArray();
        char[] outputAlphabet = reverseAlphabet.toCharArray();

        String out = substitute(inputData, forwardAlphabet, outputAlphabet);
        return out;
    }

    public static String decode(String in) {
        if ((in == null) || (in.isEmpty())) {
            return "";
        }

        char[] inputData = in.toCharArray();
        char[] outputAlphabet = forwardAlphabet.toCharArray();

        String out = substitute(inputData, reverseAlphabet, outputAlphabet);
        return out;
    }

    // characters outside the input alphabet are copied unchanged
    private static String substitute(char[] input, String inputAlphabet, char[] outputAlphabet) {

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < input.length; i++) {

            int p = inputAlphabet.indexOf(input[i]);
            // The length check covers an output alphabet shorter than the input one; both have 62
            // characters here.
            if ((p >= 0) && (p < outputAlphabet.length)) {
                sb.append(outputAlphabet[p]);
            } else {
                sb.append(input[i]);
            }
        }
        return sb.toString();
    }
}
