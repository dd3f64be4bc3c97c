/*
 * Maps an integer token type to its literal, symbolic and display name.
 */
package app.vocab;

public interface Vocabulary {

    String getLiteralName(int tokenType);

    String getSymbolicName(int tokenType);

    String getDisplayName(int tokenType);

}
