package app.tree;

import com.github.jknack.handlebars.internal.antlr.Lexer;

/**
 * Ключ, который применяет себя к лексеру (как LexerAction в ANTLR)
 */
public interface Key {

    boolean isEmpty();

    void writeTo(Lexer writer);
}
