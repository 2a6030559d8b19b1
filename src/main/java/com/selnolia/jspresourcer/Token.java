/*
 * Holds one token's text and type code and, when the text is an HTML tag of the form <name ...>,
 * splits it on demand into a tag name, a list of vValue name/value pairs and a closing "/" marker.
 * The first HTML query (getHtmlTagName, getHtmlAttributes, or any attribute getter, setter or
 * rebuild) runs parseText over the attribute text with a TagTokenizer. It caches the results in
 * m_tagName, m_attributes and m_endsWith. Edits change the cached list, and getUpdatedHtmlText
 * rebuilds the tag text from it; setText clears the cache so the next query parses the new text.
 */
package com.selnolia.jspresourcer;

import com.selnolia.tools.config.vException;
import com.selnolia.tools.config.vValue;

import java.io.StringReader;
import java.util.ArrayList;

/**
 * A token produced by the Tokenizer and TagTokenizer classes, holding its text and type.
 * For HTML tag tokens the tag name and attributes are parsed on demand.
 */
public class Token
{
  public static String OPENPAREN = "(";
  public static String CLOSEPAREN = ")";
  public static String SEMICOLON = "; ";
  /**
   * Tokenizer classifies characters with these two sets; any character in neither, such as
   * letters, digits, underscore or '@', becomes part of a symbol.
   */
  public static String WHITESPACE = " \n\r\b\f\t";
  public static String PUNCTUATION = ".,<>?/;:[]{}\\|-=+`~!#$%^&*()\'\"";

  /**
   * Type codes kept in m_tokenType; getTypeName maps each to a printable label.
   */
  public static final int TOK_COMMENT       = 0;
  public static final int TOK_BLOCKCOMMENT  = 1;
  public static final int TOK_SYMBOL        = 2;
  public static final int TOK_STRING        = 3;
  public static final int TOK_NUMBER        = 4;
  public static final int TOK_PUNCTUATION   = 5;
  public static final int TOK_NEWLINE       = 6;
  public static final int TOK_PREPROCESSOR  = 7;
  public static final int TOK_WHITESPACE    = 8;
  public static final int TOK_HTML          = 9;
  public static final int TOK_TEXT          = 10;
  public static final int TOK_JSP           = 11;
  public static final int TOK_ENTITY        = 12;

  private int m_tokenType;
  private String m_text = null;
  /**
   * Cached parse results, null until the first HTML query; m_attributes holds vValue entries in
   * the order they appear in the tag.
   */
  private ArrayList m_attributes = null;
  private String m_tagName = null;
  /**
   * Either "/" for a self-closing tag or "", set by getTagName and written back just before ">" by
   * getUpdatedHtmlText.
   */
  private String m_endsWith = null;
  
  public Token()
  {
  }
  
  public Token( String text, int tokenType )
  {
    m_text = text;
    m_tokenType = tokenType;
  }
  
  public String getText() { return( m_text ); }
  public int getType() { return( m_tokenType ); }
  public void setType( int type ) { m_tokenType = type; }
  
  protected boolean getIsHtmlTag( String text )
  {
    // Only the first and last characters are checked, so "<>" also counts as a tag.
    if( text.startsWith( "<" ) && text.endsWith( ">" ) ) { return( true ); }
    return( false );
  }
  
  /**
   * Drops the angle brackets and trims, then records a trailing "/" in m_endsWith and strips it as
   * a side effect; the name is the text before the first space. For <img src="a.gif" /> this gives
   * m_endsWith "/" and the name img, while text with no space, such as <br>, leaves the name null.
   */
  protected String getTagName( String text )
  {
    String stripped = text.substring( 1, text.length() - 1 );
    String tagName = null;
    int offset = 0;
    String newWords = stripped.trim();
    if( newWords.endsWith( "/" ) )
    {
      m_endsWith = "/";
      newWords = newWords.substring( 0, newWords.length() - 1 ).trim();
    }
    else
    {
      m_endsWith = "";
    }
    offset = newWords.indexOf( " " );
    if( offset >= 0 )
    {
      tagName = newWords.substring( 0, offset );
    }
    return( tagName );
  } 
  
  /**
   * Strips the text the same way as getTagName and returns the trimmed rest after the first space,
   * or null when there is none; for <img src="a.gif" /> it yields src="a.gif".
   */
  protected String getAttributeText( String text )
  {
    String stripped = text.substring( 1, text.length() - 1 );
    String attributes = null;
    int offset = 0;
    String newWords = stripped.trim();
    // The "/" of a self-closing tag is kept by getTagName in m_endsWith, not as an attribute.
    if( newWords.endsWith( "/" ) )
    {
      newWords = newWords.substring( 0, newWords.length() - 1 ).trim();
    }
    offset = newWords.indexOf( " " );
    if( offset >= 0 )
    {
      attributes = newWords.substring( offset + 1 ).trim();
    }
    return( attributes );
  } 
  
  /**
   * Returns an empty list when the text is not a tag or has no attribute text; otherwise a
   * malformed attribute throws vException rather than returning a partial list.
   */
  protected ArrayList parseText() throws vException
  {
    ArrayList attributeList = new ArrayList();
    if( (m_text == null) || 
        (getIsHtmlTag( m_text ) == false) ||
        (getAttributeText( m_text ) == null) )
    {
      return( attributeList );
    }
    String attributesText = getAttributeText( m_text );
    Tokenizer tagTokenizer = new TagTokenizer();
    StringReader stringReader = new StringReader( attributesText );
    Token token = tagTokenizer.getToken( stringReader );
    // Each pass consumes one attribute and then the whitespace after it, so every pass begins on a
    // non-whitespace token.
    while( token != null )
    {
      if( token.getType() == Token.TOK_SYMBOL )
      {
        String name = token.getText();
        token = tagTokenizer.getToken( stringReader );
        while( (token != null) && (token.getType() == Token.TOK_WHITESPACE) )
        {
          token = tagTokenizer.getToken( stringReader );
        }
        // Only punctuation after a name starts a value. Anything else, including the next symbol
        // or the end, leaves the name valueless and keeps that token for the next pass, so tokens
        // checked, whitespace, id, =, x give checked with null and then id with x.
        if( (token != null) && (token.getType() == Token.TOK_PUNCTUATION) )
        {
          if( !token.getText().equals( "=" ) )
          {
            throw new vException();
          }
          token = tagTokenizer.getToken( stringReader );
          while( (token != null) && (token.getType() == Token.TOK_WHITESPACE) )
          {
            token = tagTokenizer.getToken( stringReader );
          }
          // A trailing "name=" with nothing after it, or an unterminated quoted value, is
          // malformed like the punctuation above, so the tag is left as it was.
          if( token == null )
          {
            throw new vException();
          }
          // A string token's text is stored as it stands, and getUpdatedHtmlText writes it back
          // with no quoting of its own.
          if( token.getType() == Token.TOK_STRING )
          {
            attributeList.add( new vValue( name, token.getText() ));
          }
          else
          {
            // An unquoted value joins every following token up to the next whitespace or the end,
            // so tokens a, /, b give the value a/b.
            String value = token.getText();
            token = tagTokenizer.getToken( stringReader );
            while( token != null )
            {
              if( token.getType() == Token.TOK_WHITESPACE )
              {
                break;
              }
              value = value + token.getText();
              token = tagTokenizer.getToken( stringReader );
            }
            attributeList.add( new vValue( name, value ));
          }
          // Moves past the token after the value; after an unquoted value, that token is the
          // whitespace that ended it.
          token = tagTokenizer.getToken( stringReader );
        }
        else
        {
          attributeList.add( new vValue( name, (String)null ));
        }
      }
      else
      {
        // A token that cannot start a name, such as a quoted string or stray punctuation, is kept
        // as a valueless attribute under its own text.
        String name = token.getText();
        attributeList.add( new vValue( name, (String)null ));
        token = tagTokenizer.getToken( stringReader );
      }
      while( token != null )
      {
        if( token.getType() != Token.TOK_WHITESPACE )
        {
          break;
        }
        token = tagTokenizer.getToken( stringReader );
      }
    }
    return( attributeList );
  }

  /**
   * Parses while m_tagName is null, and a vException from parseText is swallowed, leaving both the
   * name and the attribute list null.
   */
  public String getHtmlTagName()
  {
    try
    {
      if( (m_tagName == null) && (m_text != null) && (getIsHtmlTag( m_text ) == true) )
      {
        m_attributes = parseText();
        m_tagName = getTagName( m_text );
      }
    }
    catch( vException e ) { }
    return( m_tagName );
  }
  
  /**
   * Uses the same on-demand parse as getHtmlTagName and hands back the cached list itself, so
   * changes made to it show up in getUpdatedHtmlText.
   */
  public ArrayList getHtmlAttributes()
  {
    try
    {
      if( (m_tagName == null) && (m_text != null) && (getIsHtmlTag( m_text ) == true) )
      {
        m_attributes = parseText();
        m_tagName = getTagName( m_text );
      }
    }
    catch( vException e ) { }
    return( m_attributes );
  }
  
  /**
   * Tries an exact name match first and a case-insensitive one second, so with entries SRC and src
   * a lookup of "src" finds src. Both loops stop only at a non-null value, so a valueless entry is
   * passed over and null means either absent or valueless.
   */
  public String getHtmlAttribute( String attributeName )
  {
    String attributeValue = null;
    try
    {
      getHtmlAttributes();
      if( m_attributes != null )
      {
        for( int i = 0; attributeValue == null && i < m_attributes.size(); i++ )
        {
          vValue attributeObj = (vValue)m_attributes.get( i );
          if( attributeObj.Name().equals( attributeName ) )
          {
            attributeValue = attributeObj.getString();
          }
        }
        for( int i = 0; (attributeValue == null) && (i < m_attributes.size()); i++ )
        {
          vValue attributeObj = (vValue)m_attributes.get( i );
          if( attributeObj.Name().equalsIgnoreCase( attributeName ) )
          {
            attributeValue = attributeObj.getString();
          }
        }
      }
    }
    catch( vException e ) { }
    return( attributeValue );
  }
  
  /**
   * Removes at most one entry: the first exact-case match, or failing that the first
   * case-insensitive match. Nothing happens when the tag could not be parsed.
   */
  public void removeHtmlAttribute( String attributeName )
  {
    getHtmlAttributes();
    if( m_attributes != null )
    {
      for( int i = 0; i < m_attributes.size(); i++ )
      {
        if( ((vValue)m_attributes.get( i )).Name().equals( attributeName ) )
        {
          m_attributes.remove( i );
          return;
        }
      }
      for( int i = 0; i < m_attributes.size(); i++ )
      {
        if( ((vValue)m_attributes.get( i )).Name().equalsIgnoreCase( attributeName ) )
        {
          m_attributes.remove( i );
          return;
        }
      }
    }
  }
  
  /**
   * An entry with a value is updated in place, exact case first and then case-insensitive; any
   * other name ends up as a new entry at the end of the list, so it is written last.
   */
  public void setHtmlAttribute( String attributeName, String attributeValue )
  {
    getHtmlAttributes();
    if( m_attributes != null )
    {
      // A valueless attribute also reads as null here, so it is removed before the new entry is
      // appended.
      if( getHtmlAttribute( attributeName ) != null )
      {
        for( int i = 0; i < m_attributes.size(); i++ )
        {
          vValue attributeObj = (vValue)m_attributes.get( i );
          if( attributeObj.Name().equals( attributeName ) )
          {
            attributeObj.set( attributeValue );
            return;
          }
        }
        for( int i = 0; i < m_attributes.size(); i++ )
        {
          vValue attributeObj = (vValue)m_attributes.get( i );
          if( attributeObj.Name().equalsIgnoreCase( attributeName ) )
          {
            attributeObj.set( attributeValue );
            return;
          }
        }
      }
      else
      {
        removeHtmlAttribute( attributeName );
        m_attributes.add( new vValue( attributeName, attributeValue ) );
      }
    }
  }
  
  /**
   * Rebuilds the tag as "<", the name, each attribute as " name=value" or " name", then m_endsWith
   * and ">". For <img src="a.gif" /> after setHtmlAttribute("alt", "\"x\"") this gives <img
   * src="a.gif" alt="x"/>, and it returns null when no name and list were parsed.
   */
  public String getUpdatedHtmlText( boolean updateTokenString )
  {
    String updatedText = null;
    getHtmlAttributes();
    try
    {
      if( (m_attributes != null) && (m_tagName != null) )
      {
        StringBuffer buffer = new StringBuffer( "<" + m_tagName );
        for( int i = 0; i < m_attributes.size(); i++ )
        {
          vValue attributeObj = (vValue)m_attributes.get( i );
          String attributeName = attributeObj.Name();
          String attributeValue = attributeObj.getString();
          if( attributeValue != null )
          {
            buffer.append( " " + attributeName + "=" + attributeValue );
          }
          else
          {
            buffer.append( " " + attributeName );
          }
        }
        buffer.append( m_endsWith + ">" );
        updatedText = buffer.toString();
        if( updateTokenString )
        {
          // Assigns m_text directly rather than through setText, so the cached name and attributes
          // stay in place for further edits.
          m_text = updatedText;
        }
      }
    }
    catch( vException e ) { }
    return( updatedText );
  }

  public String getTypeName() 
  {
    // Each label is padded with spaces to one width; a type code not listed keeps the UNKNOWN
    // label.
    String typeName = "UNKNOWN          ";
    
    switch( m_tokenType )
    {
      case TOK_COMMENT:      typeName = "TOK_COMMENT      "; break;
      case TOK_BLOCKCOMMENT: typeName = "TOK_BLOCKCOMMENT "; break;
      case TOK_SYMBOL:       typeName = "TOK_SYMBOL       "; break;
      case TOK_STRING:       typeName = "TOK_STRING       "; break;
      case TOK_NUMBER:       typeName = "TOK_NUMBER       "; break;
      case TOK_PUNCTUATION:  typeName = "TOK_PUNCTUATION  "; break;
      case TOK_NEWLINE:      typeName = "TOK_NEWLINE      "; break;
      case TOK_PREPROCESSOR: typeName = "TOK_PREPROCESSOR "; break;
      case TOK_WHITESPACE:   typeName = "TOK_WHITESPACE   "; break;
      case TOK_HTML:         typeName = "TOK_HTML         "; break;
      case TOK_TEXT:         typeName = "TOK_TEXT         "; break;
      case TOK_JSP:          typeName = "TOK_JSP          "; break;
      case TOK_ENTITY:       typeName = "TOK_ENTITY       "; break;
    }
    
    return( typeName );
  }

  public void setText( String text )
  {
    // Clearing the cache makes the next HTML query parse the new text, and getTagName sets
    // m_endsWith again at that point.
    m_text = text;
    m_attributes = null;
    m_tagName = null;
  }

}
