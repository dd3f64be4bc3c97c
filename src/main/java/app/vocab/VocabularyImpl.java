/*
 * Keeps literal, symbolic and display names in three arrays indexed by token type. A type outside
 * an array yields null there, except that -1 has the symbolic name EOF. getDisplayName tries the
 * display name, then the literal, then the symbolic name, and finally the number itself.
 */
package app.vocab;

import java.util.Arrays;

public class VocabularyImpl implements Vocabulary {

    private static final String[] EMPTY_NAMES = new String[0];
    /**
     * Shared empty vocabulary: every display name is just the number, such as 5 for type 5, except
     * -1, which shows EOF.
     */
    public static final VocabularyImpl EMPTY = new VocabularyImpl(EMPTY_NAMES, EMPTY_NAMES, EMPTY_NAMES);
    private final String[] literalNames;
    private final String[] symbolicNames;
    private final String[] displayNames;

    public VocabularyImpl(String[] literalNames, String[] symbolicNames) {
        this(literalNames, symbolicNames, null);
    }

    /**
     * Splits one name list by first character: a quoted name stays only literal, a name starting
     * with an uppercase letter stays only symbolic, and empty or other names are cleared in both.
     * The original array serves as the display names. Example: for the entries '+' with its
     * quotes, ID and x, the literal names become '+', null, null and the symbolic names null, ID,
     * null.
     */
    public static Vocabulary of(String[] tokenNames) {
        if (tokenNames==null || tokenNames.length==0) {
            return EMPTY;
        }
        String[] literalNames = Arrays.copyOf(tokenNames, tokenNames.length);
        String[] symbolicNames = Arrays.copyOf(tokenNames, tokenNames.length);
        for (int i=0; i < tokenNames.length; i++) {
            String tokenName = tokenNames[i];
            if (tokenName==null) {
                continue;
            }
            if (!tokenName.isEmpty()) {
                char firstChar = tokenName.charAt(0);
                if (firstChar == '\'') {
                    symbolicNames[i] = null;
                    continue;
                }
                else if (Character.isUpperCase(firstChar)) {
                    literalNames[i] = null;
                    continue;
                }
            }
            literalNames[i] = null;
            symbolicNames[i] = null;
        }
        return new VocabularyImpl(literalNames, symbolicNames, tokenNames);
    }

    @Override
    public String getLiteralName(int tokenType) {
        if (tokenType >= 0 && tokenType < literalNames.length) {
            return literalNames[tokenType];
        }
        return null;
    }

    @Override
    public String getSymbolicName(int tokenType) {
        if ( tokenType>=0 && tokenType<symbolicNames.length ) {
            return symbolicNames[tokenType];
        }
        // -1 marks the end of input
        if (tokenType==-1) {
            return "EOF";
        }
        return null;
    }

    @Override
    public String getDisplayName(int tokenType) {
        if ( tokenType>=0 && tokenType<displayNames.length ) {
            String displayName = displayNames[tokenType];
            if (displayName!=null) return displayName;
        }

        String literalName = getLiteralName(tokenType);
        if ( literalName!=null ) return literalName;

        String symbolicName = getSymbolicName(tokenType);
        if ( symbolicName!=null ) return symbolicName;

        return Integer.toString(tokenType);
    }

    /**
     * Null arrays become the shared empty array, so lookups never need a null check and simply
     * fall through to null.
     */
    public VocabularyImpl(String[] literalNames, String[] symbolicNames, String[] displayNames) {
        this.literalNames = literalNames==null ? EMPTY_NAMES : literalNames;
        this.symbolicNames = symbolicNames==null ? EMPTY_NAMES : symbolicNames;
        this.displayNames = displayNames==null ? EMPTY_NAMES : displayNames;
    }

}
