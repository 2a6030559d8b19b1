/*
 * Splits HTML and JSP source from a Reader into tokens that together spell out the input. getToken
 * reads one character and, using that character and a few characters of lookahead, passes control
 * to a reader for a JSP tag, a whitespace run, an HTML comment, a tag, an entity or a text run.
 * The getIs lookahead helpers use mark and reset so the stream is left where it was, which needs a
 * Reader that supports mark, as the BufferedReader built in main does. A tag absorbs embedded JSP
 * tags and cmgt elements whole, so a '>' inside them does not end the outer tag, and a script
 * element is returned as one token. Each token reader is given the character its caller has
 * already consumed and reads on from there.
 */
package com.selnolia.jspresourcer;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;

/**
 * Each getIs predicate gets the character just read, with the reader positioned right after it,
 * and peeks at what follows; it returns true only when they spell its marker, and it resets the
 * reader so nothing is consumed.
 */
public class HtmlTokenizer extends Tokenizer {
    // for <script> tags, retrieve the next tokens until we get to a
    // </script>, then keep getting tokens until we get to the next ">".
    // Return the whole thing in one token.
    //
    // NOTE: Do not allow embedded CMGT tokens in script, the
    // implementations become really hard.
    protected boolean getIsScriptEnd(Reader reader, char c) throws IOException {
        if (getIsPunctuation(c) && (c == '<')) {
            
            // The mark limit of 9 covers the seven reads, so reset returns the reader to the
            // character right after '<'.
            reader.mark(9);
            
            int c2 = reader.read();
            int c3 = reader.read();
            int c4 = reader.read();
            int c5 = reader.read();
            int c6 = reader.read();
            int c7 = reader.read();
            int c8 = reader.read();
            
            reader.reset();
            
            char char2 = (char)c2;
            char char3 = (char)c3;
            char char4 = (char)c4;
            char char5 = (char)c5;
            char char6 = (char)c6;
            char char7 = (char)c7;
            char char8 = (char)c8;
            
            // Only "</script" is tested, in any letter case, so "</SCRIPT >" also matches;
            // getToken then copies on to the next '>'.
            if (
                (char2 == '/') &&
                (char3 == 's' || char3 == 'S') && 
                (char4 == 'c' || char4 == 'C') && 
                (char5 == 'r' || char5 == 'R') && 
                (char6 == 'i' || char6 == 'I') && 
                (char7 == 'p' || char7 == 'P') && 
                (char8 == 't' || char8 == 'T')
            )
                return true;
        }
        return false;
    }
    
    
    //: <!--
    protected boolean getIsHtmlCommentStart(Reader reader, char c) throws IOException {
        if (
            getIsPunctuation(c) &&
            (c == '<')
        ) {
            // Three characters are peeked; true only for "<!--", and the reader is reset before
            // the test.
            reader.mark(4);            
            int c2 = reader.read();
            int c3 = reader.read();
            int c4 = reader.read();
            
            char char2 = (char)c2;
            char char3 = (char)c3;
            char char4 = (char)c4;
            
            reader.reset();
            
            if (char2 == '!'&& char3 == '-' && char4 == '-')
                return true;
        }
        return false;
    }
    
    //: <%--
    protected boolean getIsJspStartComment(Reader reader, char c) throws IOException {
        if (getIsPunctuation(c) && (c == '<')) {
            reader.mark(3);
            int c2 = reader.read();
            int c3 = reader.read();
            int c4 = reader.read();
            reader.reset();
            // The ints are compared without casting, so a -1 at end of input never matches.
            if (c2 == '%'&& c3 == '-' && c4 == '-')
                return true;
        }
        return false;
    }
    
    //: --%>
    protected boolean getIsJspEndComment(Reader reader, char c) throws IOException {
        if (
            getIsPunctuation(c) &&
            (c == '-')
        ) {
            
            // Here c is the first '-', so true means "-%>" still waits in the stream.
            reader.mark(4);
            
            int c2 = reader.read();
            int c3 = reader.read();
            int c4 = reader.read();
            
            reader.reset();
            
            if (c2 == '-' && c3 == '%' && c4 == '>' )
                return true;
        }
        return false;
    }
    
    //: <cmgt:
    protected boolean getIsCmgtStartTag(Reader reader, char c) throws IOException {
        if (
            getIsPunctuation(c) &&
            (c == '<')
        ) {
            reader.mark(5);
            
            int c2 = reader.read();
            int c3 = reader.read();
            int c4 = reader.read();
            int c5 = reader.read();
            int c6 = reader.read();
            
            reader.reset();
            
            // The letters of "cmgt" match in either case, but the colon must follow right after
            // them.
            if (
                (c2 == 'c' || c2 == 'C') &&
                (c3 == 'm' || c3 == 'M') &&
                (c4 == 'g' || c4 == 'G') &&
                (c5 == 't' || c5 == 'T') &&
                c6 == ':'
            )
                return true;
        }
        return false;
    }
    
    //: </cmgt:
    protected boolean getIsCmgtEndTag(Reader reader, char c) throws IOException {
        if (
            getIsPunctuation(c) &&
            (c == '<')
        ) {
            
            reader.mark(6);
            
            int c2 = reader.read();
            int c3 = reader.read();
            int c4 = reader.read();
            int c5 = reader.read();
            int c6 = reader.read();
            int c7 = reader.read();
            
            reader.reset();
            
            if (
                c2 == '/' &&
                (c3 == 'c' || c3 == 'C') &&
                (c4 == 'm' || c4 == 'M') &&
                (c5 == 'g' || c5 == 'G') &&
                (c6 == 't' || c6 == 'T') &&
                c7 == ':'
            )
                return true;
        }
        return false;
    }
    
    //: <%
    protected boolean getIsJspStartTag(Reader reader, char c) throws IOException {
        if (
            getIsPunctuation(c) &&
            (c == '<')
        ) {
            // Only one character is peeked, so "<%=", "<%@" and "<%--" all count as JSP starts.
            reader.mark(1);
            
            char char2 = (char)reader.read();
            
            reader.reset();
            
            if (char2 == '%')
                return true;

        }
        return false;
    }
    
    //: %>
    protected boolean getIsJspEndTag(Reader reader, char c) throws IOException {
        if (
            getIsPunctuation(c) &&
            (c == '%')
        ) {
            // Here c is the '%' already read, and true means '>' is the next character.
            reader.mark(1);
            
            char char2 = (char)reader.read();
            
            reader.reset();
            
            if (char2 == '>')
                return true;
        }
        return false;
    }
    
    
    /**
     * Expects c to be a '<' already read; returns the full JSP tag or JSP comment text with its
     * delimiters, or an empty string when '%' does not follow.
     */
    protected String getJspTag(Reader reader, char c) throws IOException {
        int tmp;
        StringBuffer result = new StringBuffer();
        // The comment test must come first because "<%--" also passes getIsJspStartTag; with "<%--
        // a %> b --%>" the tag branch would stop at the first "%>", while this branch reads on to
        // "--%>".
        if (getIsJspStartComment(reader, c)) {
            result.append("<%--");
            // These reads skip the "%--" that the append already wrote.
            reader.read(); reader.read(); reader.read();
            
            tmp = reader.read();
            c = (char)tmp;
            // The loop exits with c holding the first '-' of "--%>", not appended, so the stream
            // still holds "-%>".
            while (
                !getIsJspEndComment(reader, c) &&
                (tmp != -1)
            ) {
                result.append((char)tmp);
                tmp = reader.read();
                c = (char)tmp;
            }
            
            // Consumes the "-%>" that is left, and the full closer is written once.
            reader.read(); reader.read(); reader.read();
            result.append("--%>");
        } else if (getIsJspStartTag(reader, c)) {
            result.append("<%");
            // Skips the '%' already written.
            reader.read();
            
            tmp = reader.read();
            c = (char)tmp;
            // The loop exits with c holding the '%' of "%>", leaving the '>' in the stream; "<%= x
            // %>" comes back as "<%= x %>".
            while (
                !getIsJspEndTag(reader, c) &&
                (tmp != -1)
            ) {
                result.append((char)tmp);
                tmp = reader.read();
                c = (char)tmp;
            }
            
            reader.read(); // remove the ">"
            result.append("%>");
        }
        return result.toString();

    }
    
    
    /**
     * Reads a single-quoted literal starting at the quote c; returns null when c is not a quote,
     * when input ends before the closing quote, or on an IOException.
     */
    protected Token getCharString(Reader reader, char c) {
        Token result = null;
        String str = new String();
        
        try {
            if (c == '\'') {
                str += c;
                int tmp = reader.read();
                while ((char)tmp != '\'') {
   
                    // A JSP tag inside the literal is copied whole, so a quote in its code does
                    // not close the literal.
                    if (getIsJspStartTag(reader, (char)tmp)) {
                        str += getJspTag(reader, (char)tmp);
                        tmp = reader.read();
                        continue;
                    }
                    
                    if (tmp == -1)
                        return null;
                        
                    // A backslash copies itself and the next character, so 'it\'s' yields the
                    // token 'it\'s' instead of stopping at the escaped quote.
                    if ((char)tmp == '\\') {
                        str += (char)tmp;
                        
                        tmp = reader.read();
                        if (tmp == -1)
                            return null;
                        str += (char)tmp;
                        
                        tmp = reader.read();
                        if (tmp == -1)
                            return null;
                    } else {
                        str += (char)tmp;
                        tmp = reader.read();
                    }
                }
                
                // Appends the closing quote that ended the loop.
                str += (char)tmp;
                result = new Token(str, Token.TOK_STRING);
                return result;
            } 
        } catch (IOException e) {
            result = null;
        }

        return result;
    }
    
    /**
     * Works as getCharString does, but for a double-quoted literal.
     */
    protected Token getString(Reader reader, char c) {
        Token result = null;
        String str = new String();
        
        try {
            if (c == '"') {
                str += c;
                int tmp = reader.read();
                while ((char)tmp != '"') {
                                       
                    if (getIsJspStartTag(reader, (char)tmp)) {
                        str += getJspTag(reader, (char)tmp);
                        tmp = reader.read();
                        continue;
                    }
                    
                    if (tmp == -1)
                        return null;
                        
                    if ((char)tmp == '\\') {
                        str += (char)tmp;
                        
                        tmp = reader.read();
                        if (tmp == -1)
                            return null;
                        str += (char)tmp;
                        
                        tmp = reader.read();
                        if (tmp == -1)
                            return null;
                    } else {
                        str += (char)tmp;
                        tmp = reader.read();
                    }
                }
                
               str += (char)tmp;
               result = new Token(str, Token.TOK_STRING);
               return result;
            }
        } catch (IOException e) {
            result = null;
        }

        return result;
    }

  /**
   * Reads an entity starting at the '&' in chr; returns null when chr is not '&' or on an
   * IOException.
   */
  protected Token getEntityToken(Reader reader, char chr) {
	Token result = null;
	String text = new String();

	try {
	    if (chr == '&') {
		text += chr;
		// A mark set before every read lets a terminating '<' be pushed back with reset.
		reader.mark(1);
		int tmp = reader.read();

		// An entity ends at ';', a space, '<' or end of input. For "&amp;" the token is "&amp;", and
		// the ';' is included.
		while ( (tmp != ';') && (tmp != ' ') && (tmp != '<') ) {
		    if (getIsJspStartTag(reader, (char)tmp)) {
			text += getJspTag(reader, (char)tmp);
			reader.mark(1);
			tmp = reader.read();
			continue;
		    }

		    // At end of input the text so far is the token, so "&copy" at the very end gives
		    // "&copy".
		    if (tmp == -1)
			return new Token(text, Token.TOK_ENTITY);
		    
		    text += (char)tmp;
		    reader.mark(1);
		    tmp = reader.read();
		}

                // A ';' or space is kept in the token, but a '<' is returned to the stream to
                // start the next token: "&lt<b>" gives "&lt", and "<b>" is read next.
                if (tmp != '<')
                  text += (char)tmp;
                else
                  reader.reset();
                
		result = new Token(text, Token.TOK_ENTITY);
		return result;

	    }
	} catch (IOException e) {
	    result = null;
	}
	return result;
    }


    /**
     * Collects characters from c until whitespace or punctuation and pushes the terminator back,
     * so "abc def" gives "abc" and leaves the space to be read next.
     */
    protected Token getSymbol(Reader reader, char c) {
        Token result = null;
        String str = new String();
        
        try {
            int tmp = c;
            while (!getIsWhitespace((char)tmp) &&
                !(getIsPunctuation((char)tmp))) {
      
                str += (char)tmp;
                reader.mark(1);
                tmp = reader.read();
                
                if (tmp == -1) {
                    // At end of input there is nothing to push back, so 0 serves as a flag that
                    // skips the reset below.
                    tmp = 0;
                    break;
                }
            }
            
            if (tmp != 0) {
                reader.reset();
            }
            
            result = new Token(str, Token.TOK_SYMBOL);
        } catch (IOException e) {
            result = null;
        }
        return result;
    }
    
    /**
     * Expects c and the character just read to be '<' with "cmgt:" next; returns the whole element
     * text (start tag, body and end tag), or an empty string when no cmgt start tag follows.
     */
    protected String getEmbeddedCmgtTokens(Reader r, char c) throws IOException {
        char tmp = c;
        String tagToken = new String();
        
        if (getIsCmgtStartTag(r, tmp)) {
            // The start tag is read by getHtmlToken, so JSP tags inside its attributes stay whole.
            String tagText = getHtmlToken(r, tmp).getText();

            // an empty cmgt tag has no body
            if (tagText.endsWith("/>")) {
              tagToken += tagText;
              return tagToken;
            }

            tagToken += tagText;
            tmp = (char)r.read();
            // Nested cmgt start tags recurse, so each nested end tag is consumed by its own call.
            // Only the matching outer "</cmgt:", or end of input (read's -1 cast to a char), stops
            // this loop.
            while(!getIsCmgtEndTag(r, tmp) && (tmp != (char)-1)) {
                if (getIsCmgtStartTag(r, tmp)) {
                    // c is the '<' that passed the start-tag test above, so it stands for the '<'
                    // in tmp as well.
                    tagToken += getEmbeddedCmgtTokens(r, c);
                    tmp = (char)r.read();
                    continue;
                }
                
                tagToken += tmp;
                tmp = (char)r.read();
            }
            
            // After the body loop, tmp is the '<' of "</cmgt:"; this copies it through the closing
            // '>', so "<cmgt:a>x</cmgt:a>" comes back whole.
            while ((tmp != '>') && (tmp != (char)-1)) {
                tagToken += tmp;
                tmp = (char)r.read();
            }

            if (tmp != (char)-1)
                tagToken += tmp;
        }
        
        return tagToken;
    }
    
    
    /**
     * Reads from the '<' in c through the first '>' outside embedded JSP and cmgt text; returns
     * null when c is not '<' or on an IOException.
     */
    protected Token getHtmlToken(Reader reader, char c) {
        Token result = null;
        StringBuffer str = new StringBuffer();
        
        try {
            if (c == '<') {
                str.append(c);
                
                int tmp = reader.read();
                while ((char)tmp != '>') {
                    // Embedded tags are consumed by their own readers, so in <input value="<%= a >
                    // b %>"> the inner '>' does not end the outer tag.
                    if (getIsJspStartTag(reader, (char)tmp)) {
                        str.append(getJspTag(reader, (char)tmp));
                        tmp = reader.read();
                        continue;
                    }
                    
                    if (getIsCmgtStartTag(reader, (char)tmp)) {
                        // c is the outer '<', the same character that getEmbeddedCmgtTokens
                        // expects as its start.
                        str.append(getEmbeddedCmgtTokens(reader, c));
                        tmp = reader.read();
                        continue;
                    }
                    
                    // An unterminated tag at end of input gives what was read, so no text is lost.
                    if (tmp == -1)
                        return new Token(str.toString(), Token.TOK_HTML);
                    
                    str.append((char)tmp);
                    tmp = reader.read();
                }
                
                str.append((char)tmp);
                result = new Token(str.toString(), Token.TOK_HTML);
                return result;
            }
        } catch (IOException e) {
            result = null;
        }
        
        return result;
    }

    // keeps reading until it gets a '-->', which terminates the comment.
    // Also, it checks for embedded JSP tags.
    protected Token getHtmlCommentToken(Reader reader, char c) {
        Token result = null;
        StringBuffer str = new StringBuffer();
        
        try {
            if (c == '<') {
                int dashCount = 0; // if this is at least 2, and tmp is a '>' that means we found the --> comment terminator
                str.append(c);
                
                int tmp = reader.read();
                // Only a '>' that follows two or more dashes ends the comment; in "a->b" one dash
                // comes before the '>', so reading goes on.
                while ((char)tmp != '>' || dashCount < 2) {
                    // The count is updated before the JSP check, so an embedded JSP tag, which
                    // starts with '<', resets the run of dashes.
                    if ((char)tmp == '-')
                        dashCount++;
                    else
                        dashCount = 0;
                    if (getIsJspStartTag(reader, (char)tmp)) {
                        str.append(getJspTag(reader, (char)tmp));
                        tmp = reader.read();
                        continue;
                    }
                    
                    if (tmp == -1)
                        return new Token(str.toString(), Token.TOK_HTML);
                    
                    str.append((char)tmp);
                    tmp = reader.read();
                }
                
                str.append((char)tmp);
                result = new Token(str.toString(), Token.TOK_HTML);
                return result;
            }
        } catch (IOException e) {
            result = null;
        }
        
        return result;
    }

    /**
     * Collects a run of text from c up to '<', '&', whitespace or end of input; other punctuation
     * stays in the run, so "a.b c" gives "a.b".
     */
    protected Token getTextToken(Reader reader, char c) 
        throws IOException {
        Token result = null;
        String str = new String();
        
        str += c;
        
        // A mark set before each read means reset pushes back exactly the character that ended the
        // run.
        reader.mark(1);
        int tmp = reader.read();
        try {
            while (tmp != '<' && tmp != -1 && tmp != '&' && !getIsWhitespace((char)tmp)) {
      
                str += (char)tmp;
                reader.mark(1);
                tmp = reader.read();
            }
            
            // pushback on the tmp
            reader.reset();
            result = new Token(str, Token.TOK_TEXT);
        } catch (IOException e) {
        }
        
        return result;
    }
    

    /**
     * Collects the run of characters that getIsWhitespace accepts, starting at c, and pushes back
     * the first one that it rejects.
     */
    protected Token getWhitespaceToken(Reader reader, char c) 
        throws IOException {
        Token result = null;
        String str = new String();
        
        char char2 = c;
        str += char2;
        
        reader.mark(1);
        int tmp = reader.read();
        char2 = (char)tmp;
        try {
            while (getIsWhitespace(char2)) {
      
                str += (char)tmp;
                reader.mark(1);
                tmp = reader.read();
                char2 = (char)tmp;
            }
            
            reader.reset();
            result = new Token(str, Token.TOK_WHITESPACE);
        } catch (IOException e) {
        }
        
        return result;
    }
    
    
    /**
     * Returns the next token, or null at end of input, which ends the loop in main; an IOException
     * ends the call with whatever result held at that point.
     */
    public Token getToken(Reader r) {
        Token result = null;
        int tmp = 0;
        
        try {
            tmp = r.read();
            if (tmp == -1)
                return null;
                
            char char1 = (char)tmp;
            
            // <%
            if (getIsPunctuation(char1) && (char1 == '<') && getIsJspStartTag(r, char1)) {
                String jspToken = getJspTag(r, char1);
                result = new Token(jspToken, Token.TOK_JSP);
            }
            // check for everything that starts with whitespace
            else if (getIsWhitespace(char1)) {
                result = getWhitespaceToken(r, char1);
            }
            // < or </
            else if (getIsPunctuation(char1) && (char1 == '<')) {
                // <!--
                if (getIsHtmlCommentStart(r, char1)) {
                    result = getHtmlCommentToken(r, char1);
                } else {
                    result = getHtmlToken(r, char1);
                    String htmlTag = result.getText().toLowerCase();
                    // Script mode starts only when a space or '>' follows the name, so
                    // "<script\ttype=...>" is returned as a plain tag token.
                    if (htmlTag.startsWith("<script ") || htmlTag.startsWith("<script>")) {
                        // return script as a single token
                        StringBuffer scriptToken = new StringBuffer();
                        scriptToken.append(result.getText());
                        int c = r.read();
                        // Script bodies are copied character by character with no JSP or cmgt
                        // handling, so a '<' or quote inside the script cannot split the token.
                        // A script still open at end of input ends the token there.
                        while ((c != -1) && !getIsScriptEnd(r, (char)c)) {
                            scriptToken.append((char)c);
                            c = r.read();
                        }
                        if (c != -1) {
                            scriptToken.append((char)c);
                            c = r.read();
                        }
                        // Copies the rest of the end tag through '>', so
                        // "<script>if(a<b)x();</script>" is one TOK_HTML token.
                        while ((c != -1) && ((char)c != '>')) {
                          scriptToken.append((char)c);
                          c = r.read();
                        }
                        if (c != -1)
                            scriptToken.append((char)c);
                        result = new Token(scriptToken.toString(), Token.TOK_HTML);
                    }
                } 
            }
            else if (getIsPunctuation(char1) && (char1 == '&')) {
			// Entities are read on their own, so the text before them ends at the '&'.
			result = getEntityToken(r, char1);
            }
            else
                result = getTextToken(r, char1);
        } catch (IOException e) {
        }
        
        return result;
    }
    
    
    /**
     * Treats each argument as a file path and prints the text of every token in order; the
     * BufferedReader gives the mark support that lookahead needs, and an exception on one file is
     * printed before the loop moves to the next.
     */
    public static void main (String args[]) {
        HtmlTokenizer t = new HtmlTokenizer();
        
        for (int argIndex = 0; argIndex < args.length; argIndex++) {
            try {
                FileReader ferd = new FileReader(args[argIndex]);
                BufferedReader brd = new BufferedReader(ferd);
                Token currentToken = null;
                
                while ((currentToken = t.getToken(brd)) != null) {
                    System.out.print(currentToken.getText());
                }
                
                brd.close();
                ferd.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            
        }
    }
    
}
