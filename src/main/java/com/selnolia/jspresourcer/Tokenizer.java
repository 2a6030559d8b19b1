/*
 * Splits characters from a Reader into tokens, one per getToken call: runs of whitespace, quoted
 * strings with their quotes, single punctuation characters, and symbols made of everything else.
 * getToken reads one character and hands it to a helper that reads on to the end of its token. The
 * helper uses mark and reset to push back the character that ended the token, so the reader must
 * support mark, as StringReader does. A null result marks the end of input, but also an
 * unterminated string or an I/O failure.
 */
package com.selnolia.jspresourcer;

import java.io.IOException;
import java.io.Reader;

/**
 * Separates the contents of a reader into whitespace, string, punctuation and symbol tokens.
 */
public class Tokenizer
{
  protected boolean getIsWhitespace( char charCode )
  {
    if( Token.WHITESPACE.indexOf( charCode ) != -1 )
    {
      return( true );
    }
    return( false );
  }
  
  protected boolean getIsPunctuation( char charCode )
  {
    if( Token.PUNCTUATION.indexOf( charCode ) != -1 )
    {
      return( true );
    }
    return( false );
  }
  
  /**
   * Reads a single-quoted string, keeping both quotes and any backslash escapes as written. A
   * backslash copies the next character without checking it, so 'it\'s' ends only at its last
   * quote, and the method returns null if input ends before the closing quote.
   */
  protected Token getCharString( Reader file, char firstCharCode )
  {
    String buffer = new String();
    Token token = null;
    
    try
    {
      if( firstCharCode == '\'' )
      {
        buffer += firstCharCode;
        int charCode = file.read();
        while( charCode != '\'' )
        {
          if( charCode == -1 )
          {
            return( null );
          }
          else if( charCode == '\\' )
          {
            buffer += (char)charCode;
            charCode = file.read();
            if( charCode == -1 )
            {
              return( null );
            }
            buffer += (char)charCode;
            charCode = file.read();
            if( charCode == -1 )
            {
              return( null );
            }
          }
          else
          {
            buffer += (char)charCode;
            charCode = file.read();
          }
        }
        buffer += (char)charCode;
        token = new Token( buffer, Token.TOK_STRING );
      }
    }
    catch( IOException e )
    {
    }
    return( token );
  }
  
  /**
   * Follows the same rules as getCharString, with double quotes.
   */
  protected Token getString( Reader file, char firstCharCode )
  {
    String buffer = new String();
    Token token = null;
    
    try
    {
      if( firstCharCode == '\"' )
      {
        buffer += firstCharCode;
        int charCode = file.read();
        while( charCode != '\"' )
        {
          if( charCode == -1 )
          {
            return( null );
          }
          else if( charCode == '\\' )
          {
            buffer += (char)charCode;
            charCode = file.read();
            if( charCode == -1 )
            {
              return( null );
            }
            buffer += (char)charCode;
            charCode = file.read();
            if( charCode == -1 )
            {
              return( null );
            }
          }
          else
          {
            buffer += (char)charCode;
            charCode = file.read();
          }
        }
        buffer += (char)charCode;
        token = new Token( buffer, Token.TOK_STRING );
      }
    }
    catch( IOException e )
    {
    }
    return( token );
  }
  
  /**
   * Collects characters until whitespace or punctuation. The mark(1) before each read lets reset
   * push that ending character back, so for abc=1 the token is abc and "=" is read next; digits
   * are not special, so 1 also comes back as a symbol.
   */
  protected Token getSymbol( Reader file, char firstCharCode )
  {
    String buffer = new String();
    Token token = null;
    int charCode = firstCharCode;
    
    try
    {
      while( (getIsWhitespace( (char)charCode ) == false) && (getIsPunctuation( (char)charCode ) == false) )
      {
        buffer += (char)charCode;
        file.mark( 1 );
        charCode = file.read();
        if( charCode == -1 )
        {
          // Zero flags the end of input, where there is nothing to push back; a real terminator is
          // whitespace or punctuation, never zero.
          charCode = 0;
          break;
        }
      }
      if( charCode != 0 )
      {
        file.reset();
      }
      token = new Token( buffer, Token.TOK_SYMBOL );
    }
    catch( IOException e )
    {
    }
    return( token );
  }
  
  protected Token getPunctuation( Reader file, char firstCharCode )
  {
    // Each punctuation character is its own token, so "==" gives two tokens.
    String buffer = new String();
    buffer += firstCharCode;
    Token token = new Token( buffer, Token.TOK_PUNCTUATION );
    return( token );
  }
  
  protected Token getWhitespaceToken( Reader file, char firstCharCode )
      throws IOException
  {
    String buffer = new String();
    Token token = null;
    
    buffer += firstCharCode;
    file.mark( 1 );
    // At the end of input read() gives -1, which as a char is not whitespace, so the loop ends and
    // reset still runs. An IOException from this first mark propagates to getToken, which returns
    // null.
    char charCode = (char)file.read();
    try
    {
      while( getIsWhitespace( charCode ) == true )
      {
        buffer += charCode;
        file.mark( 1 );
        charCode = (char)file.read();
      }
      file.reset();
      token = new Token( buffer, Token.TOK_WHITESPACE );
    }
    catch( IOException e )
    {
    }
    return( token );
  }

  
  public Token getToken( Reader file )
  {
    Token token = null;
    
    try
    {
      int charCode = file.read();
      if( charCode == -1 )
      {
        return( null );
      }
      // Quotes are tested before punctuation because both quote characters are also in
      // Token.PUNCTUATION.
      if( getIsWhitespace( (char)charCode ) == true )
      {
        token = getWhitespaceToken( file, (char)charCode );
      }
      else if( charCode == '\'' )
      {
        token = getCharString( file, (char)charCode );
      }
      else if( charCode == '\"' )
      {
        token = getString( file, (char)charCode );
      }
      else if( getIsPunctuation( (char)charCode ) == true )
      {
        token = getPunctuation( file, (char)charCode );
      }
      else
      {
        token = getSymbol( file, (char)charCode );
      }
    }
    catch( IOException e )
    {
    }
    return( token );
  }
}
