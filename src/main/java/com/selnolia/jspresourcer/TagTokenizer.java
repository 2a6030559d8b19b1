package com.selnolia.jspresourcer;

import java.io.IOException;
import java.io.Reader;

/**
 * Treats a quoted string, including any JSP or cmgt tags inside it, as a single TOK_STRING token,
 * and a top-level JSP tag as a TOK_JSP token.
 */
public class TagTokenizer extends HtmlTokenizer {
    /**
     * reads a single-quoted string, which may contain embedded JSP and cmgt
     * tags, into one token
     */
    protected Token getCharString(Reader in, char startingChar) {
        String  tokenValue = new String("");
        Token   token = null;
        char    symbolChar;
        int     nextChar;

        try {
            symbolChar = startingChar;
            if (symbolChar != '\'')
                return token;

            /* if we get here, we got a single quote */
            tokenValue += symbolChar;
            nextChar = in.read();
            symbolChar = (char)nextChar;
            while (symbolChar != '\'') {
                /* first check if the string contains an JSP tag, that is allowed for strings */
                if (getIsJspStartTag(in, symbolChar)) {
                    String jspTag = getJspTag(in, symbolChar);

                    tokenValue += jspTag;
                    nextChar = in.read();
                    symbolChar = (char)nextChar;
                }
                else
                if (getIsCmgtStartTag(in, symbolChar)) {
                    String subTokens = getEmbeddedCmgtTokens(in, symbolChar);

                    tokenValue += subTokens;
                    nextChar = in.read();
                    symbolChar = (char)nextChar;
                }
                else
                if (nextChar == -1) {
                    return null;
                }
                else
                if ((symbolChar == '\\') ) {
                    tokenValue += symbolChar;

                    nextChar = in.read();
                    if (nextChar == -1) {
                        return null;
                    }
                    symbolChar = (char)nextChar;
                    tokenValue += symbolChar;

                    nextChar = in.read();
                    if (nextChar == -1) {
                        return null;
                    }
                    symbolChar = (char)nextChar;
                }
                else {
                    tokenValue += symbolChar;

                    nextChar = in.read();
                    symbolChar = (char)nextChar;
                }
            }
            tokenValue += symbolChar;
            token = new Token(tokenValue, Token.TOK_STRING);
        }
        catch(IOException exception) {
        }

        return token;
    }

    /**
     * The double-quoted form of getCharString, with the same rules for escapes and end of input.
     */
    protected Token getString(Reader in, char startingChar) {
        String  tokenValue = new String("");
        Token   token = null;
        char    symbolChar;
        int     nextChar;

        try {
            symbolChar = startingChar;
            if (symbolChar != '\"')
                return token;

            /* if we get here, we got a quote */
            tokenValue += symbolChar;
            nextChar = in.read();
            symbolChar = (char)nextChar;
            while (symbolChar != '\"') {
                /* first check if the string contains an JSP tag, that is allowed for strings */
                if (getIsJspStartTag(in, symbolChar)) {
                    String jspTag = getJspTag(in, symbolChar);

                    tokenValue += jspTag;
                    nextChar = in.read();
                    symbolChar = (char)nextChar;
                }
                else
                if (getIsCmgtStartTag(in, symbolChar)) {
                    String subTokens = getEmbeddedCmgtTokens(in, symbolChar);

                    tokenValue += subTokens;
                    nextChar = in.read();
                    symbolChar = (char)nextChar;
                }
                else
                if (nextChar == -1) {
                    return null;
                }
                else
                if ((symbolChar == '\\') ) {
                    tokenValue += symbolChar;

                    nextChar = in.read();
                    if (nextChar == -1) {
                        return null;
                    }
                    symbolChar = (char)nextChar;
                    tokenValue += symbolChar;

                    nextChar = in.read();
                    if (nextChar == -1) {
                        return null;
                    }
                    symbolChar = (char)nextChar;
                }
                else {
                    tokenValue += symbolChar;

                    nextChar = in.read();
                    symbolChar = (char)nextChar;
                }
            }
            tokenValue += symbolChar;
            token = new Token(tokenValue, Token.TOK_STRING);
        }
        catch(IOException exception) {
        }

        return token;
    }

    /**
     * Returns null at end of input, which ends the caller's read loop. An IOException also gives
     * null, which looks the same as end of input.
     */
    public Token getToken(Reader in) {
        Token   token = null;
        char    symbolChar;

        try {
            int nextChar;

            nextChar = in.read();
            symbolChar = (char)nextChar;
            if (nextChar == -1) {
                return null;
            }

            if (getIsWhitespace(symbolChar)) {
                /* figure out if there is whitespace in the front or
                 * after an operation
                 */
                token = getWhitespaceToken(in, symbolChar);
            }
            else
            /* a JSP tag becomes a single token */
            if ((getIsPunctuation(symbolChar)) && (symbolChar == '<') && (getIsJspStartTag(in, symbolChar))) {
                String jspTag = getJspTag(in, symbolChar);
                token = new Token(jspTag, Token.TOK_JSP);
            }
            else
            if (symbolChar == '\'') {
                /* is this a string? If yes return it */
                token = getCharString(in, symbolChar);
            }
            else
            if (symbolChar == '\"') {
                /* is this a string? If yes return it */
                token = getString(in, symbolChar);
            }
            else
            if (getIsPunctuation(symbolChar)) {
                /* a collection of punctuation, operators etc. */
                token = getPunctuation(in, symbolChar);
            }
            else {
                /* must be a symbol, is it? */
                token = getSymbol(in, symbolChar);
            }
        }
        catch(IOException exception) {
        }
        return token;
    }

}
