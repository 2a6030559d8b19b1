/*
 * Finds visible text in JSP pages, wraps it in <cmgt:text> tags, and copies tagged text and
 * cmgtText/cmgtTextBundle scriptlet calls into numbered .properties bundles, then rewrites each
 * page or reports its line differences. main feeds command-line switches into static option
 * fields, then builds a new JspResourcer for each named file and calls processFile, which
 * tokenizes the page into m_tokens, optionally marks text runs, splits embedded tags and scriptlet
 * calls into their own tokens, replaces wildcard ids with fresh numbers and stores the properties.
 * The page is rebuilt by concatenating each token's text, so every pass edits or inserts tokens in
 * place instead of editing strings. Per-file state (tokens, properties, highest used number) lives
 * in instance fields, while options and the HTML report buffer are static and shared by all files.
 * init must run before any report rows are added, and the static generateReport closes and writes
 * the report at the end.
 */
package com.selnolia.jspresourcer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;

public class JspResourcer
{
    /**
     * Prefix of every generated resource id; the -prefix switch makes sure it ends in an
     * underscore. With page "web/home" and number 5 the id becomes "cmgt_web/home_5".
     */
    protected static String m_idPrefix = "cmgt_";
    /**
     * Directory that receives jspreport.html; main writes the report only when this is set.
     */
    protected static String m_htmlOut = null;
    /**
     * Collects the whole HTML report across all files through m_htmlReport; the static
     * generateReport writes it out once.
     */
    protected static StringWriter m_htmlBuffer = new StringWriter(8192);
    protected static PrintWriter m_htmlReport = new PrintWriter(m_htmlBuffer);
    /**
     * Optional dotted prefix for bundle names; empty means bundle names carry no package part.
     */
    protected static String m_packageName = "";
    /**
     * Root directory for generated .properties files, with '/' separators; null places each file
     * next to its JSP.
     */
    protected static String m_outputPath = null;
    /**
     * Characters that are not localizable when they make up a whole token on their own, e.g. a
     * lone "," or "(" between tags.
     */
    protected static String m_exclusionTokens = ";,.()[]*='\"|";
    /**
     * Locale added as "_<locale>" before ".properties"; empty adds nothing.
     */
    protected static String m_locale = "";
    /**
     * With -debugging the rebuilt page goes to the .bak file and the page itself is left
     * untouched.
     */
    protected static boolean m_debugging = false;
    /**
     * Set by both -mark and -report; -report also sets m_report, so page changes are only listed
     * and nothing is written to disk.
     */
    protected static boolean m_mark = false;
    protected static boolean m_report = false;
    /**
     * Set by -generate: split, number and extract resources into .properties files.
     */
    protected static boolean m_buildProperties = false;
    protected static boolean m_verbose = false;
    protected static boolean m_printArgs = false;
    /**
     * With -piglatin the stored property values are PigLatinTranslator renderings of the text
     * instead of the text itself.
     */
    protected static boolean m_pigLatin = false;
    /**
     * File names from -filelist; null when the switch is absent.
     */
    protected static ArrayList m_fileList = null;
    /**
     * The working directory, used by processFile to strip an absolute prefix from file names.
     */
    protected static File currentLocation = new File(".");

    /**
     * The page as an ordered token list; concatenating every token's getText gives the rewritten
     * file, so splitting and marking insert tokens here rather than editing the source text.
     */
    protected ArrayList m_tokens = new ArrayList();
    /**
     * Existing bundle entries loaded from disk, then updated with the page's resources and stored
     * back.
     */
    protected Properties m_properties = new Properties();
    /**
     * Highest numeric resource suffix seen in properties, tags or scriptlet calls; -1 means none,
     * so the first wildcard on a fresh page gets number 0.
     */
    protected int m_lastUsedIndex = -1;
    /**
     * Bundle name without the package prefix, e.g. "web.homeResources" for "web/home.jsp"; set by
     * createBundleName.
     */
    protected String m_resourceBundleName = null;
    /**
     * Page path without ".jsp", e.g. "web/home"; it becomes the middle part of generated ids.
     */
    protected String m_pageName = null;

    /**
     * Token type given to every customToken; code tests a token's type against it before casting
     * to customToken.
     */
    protected static final int TOK_EMBEDDEDRESOURCE = -1;

    /**
     * Writes the opening of the HTML report into the shared buffer; main calls it first so the
     * per-file rows written by generateReport(String,String,String) fall inside the table.
     */
    public static void init()
    {
        m_htmlReport.println("<html>");
        m_htmlReport.println("  <head>");
        m_htmlReport.println("    <title>Text String Runs found by the JspResourcer</title>");
        m_htmlReport.println("  </head>");
        m_htmlReport.println("  <body>");
        m_htmlReport.println("    <table border='1' width='100%'>");

    }

    /**
     * Closes the table and writes the buffered report to jspreport.html in the -html directory;
     * main calls it once after all files, and only when that directory is set.
     */
    public static void generateReport()
    {
        m_htmlReport.println("    </table>");
        m_htmlReport.println("  </body>");
        m_htmlReport.println("</html>");
        writeFile((m_htmlOut) + "/jspreport.html",m_htmlBuffer.getBuffer().toString());
    }

    /**
     * Applies one switch to the static options and returns true only for an unrecognized switch,
     * after printing usage, which makes main stop. Matching is by prefix in the order below, so
     * "-verbose" sets m_verbose; when -mark and -report both appear, the later one decides
     * m_report.
     */
    public static boolean processArguments(String arg)
    {
        boolean showUsage = false;

        if (arg.startsWith("-prefix:"))
        {
            // E.g. "-prefix:abc" gives "abc_", while "-prefix:abc_" is kept as is.
            m_idPrefix = arg.substring(8);
            if (!m_idPrefix.endsWith("_"))
            {
                m_idPrefix = m_idPrefix + "_";
            }
        }
        else if (arg.startsWith("-args"))
        {
            m_printArgs = true;
        }
        else if (arg.startsWith("-piglatin"))
        {
            m_pigLatin = true;
        }
        else if (arg.startsWith("-filelist:"))
        {
            String names = arg.substring(10);
            // Names are split on the platform path separator (";" on Windows, ":" elsewhere), and
            // a later -filelist replaces the earlier list.
            StringTokenizer tokenizer = new StringTokenizer(names,System.getProperty("path.separator"));

            m_fileList = new ArrayList();
            while (tokenizer.hasMoreTokens())
            {
                m_fileList.add(tokenizer.nextToken());
            }
        }
        else if (arg.startsWith("-debugging"))
        {
            m_debugging = true;
        }
        else if (arg.startsWith("-v"))
        {
            m_verbose = true;
        }
        else if (arg.startsWith("-mark"))
        {
            // Clearing m_report lets a -mark that follows -report turn off report-only mode.
            m_mark = true;
            m_report = false;
        }
        else if (arg.startsWith("-report"))
        {
            m_mark = true;
            m_report = true;
        }
        else if (arg.startsWith("-package:"))
        {
            m_packageName = arg.substring(9);
        }
        else if (arg.startsWith("-html:"))
        {
            m_htmlOut = arg.substring(6);
        }
        else if (arg.startsWith("-locale:"))
        {
            m_locale = arg.substring(8);
        }
        else if (arg.startsWith("-output:"))
        {
            m_outputPath = arg.substring(8);
            // Backslashes become '/' so constructPropsFileName can split the path on '/'.
            m_outputPath = m_outputPath.replace('\\','/');
        }
        else if (arg.startsWith("-exclusions:"))
        {
            // The given characters replace the default set; they are not added to it.
            m_exclusionTokens = arg.substring(12);
        }
        else if (arg.startsWith("-generate"))
        {
            m_buildProperties = true;
        }
        else
        {
            System.out.println("Usage: java -jar JspResourcer.jar [options] [filesNamesList] [@<responseFile>");
            System.out.println("  -args                 print out all arguments and exit");
            System.out.println("  -v                    verbose tracing");
            System.out.println("  -prefix:<idprefix>    default 'cmgt_'");
            System.out.println("  -debugging            leave original files alone, the .bak files will");
            System.out.println("                        contain all the changes");
            System.out.println("  -mark                 find text and mark with <cmgt:text ... >");
            System.out.println("  -report               same as -mark, but only report the changes, do not really");
            System.out.println("                        change anything on disk");
            System.out.println("  -html:<name>          optional directory where an HTML version of the report");
            System.out.println("                        should be created.  Only usefull with the -report switch");
            System.out.println("  -package:<name>       top level 'package name' for source bundles");
            System.out.println("  -output:<dirname>     path to the directory where the .properties files");
            System.out.println("                        should be created");
            System.out.println("  -locale:<n>           appends a local, ex: -locale:en_US will append _en_US");
            System.out.println("  -piglatin             generate piglatin properties (use with -generate)");
            System.out.println("  -generate             generate .properties files");
            System.out.println("  -filelist:<names>     a list of ; seperated file names");
            System.out.println("  -exclusions:<chars>   exclude the following chars as localizable text when");
            System.out.println("                        they occur by themselves default -execlusions:;,.()[]");
            System.out.println("  fileNamesList         one or more filenames");
            System.out.println("  <responseFile>        the name of a file that contains filenams that");
            System.out.println("                        should be resourced, e.g @arf where arf is a file");
            System.out.println("                        containing the names of other files where each");
            System.out.println("                        line in the file is a single filename.");
            System.out.println("  <chars>               a list of chars one right after the other");

            // main stops handling further switches and skips all files once this is true.
            showUsage = true;
        }
        return showUsage;
    }

    /**
     * Loads "<page>Resources.properties" beside the JSP into m_properties, e.g. "web/home.jsp"
     * reads "web/homeResources.properties"; the path must contain ".jsp" and is cut at its first
     * occurrence. A missing or unreadable file is ignored, since IOException,
     * FileNotFoundException included, is swallowed.
     */
    protected void loadProperties(String jspPath)
    {
        String propsPath = jspPath.substring(0,jspPath.indexOf(".jsp"));
        propsPath += "Resources.properties";

        try
        {
            FileInputStream propsStream = new FileInputStream(propsPath);
            m_properties.load(propsStream);
            propsStream.close();
            Enumeration keys = null;

            if ((keys = m_properties.propertyNames()) != null)
            {
                while (keys.hasMoreElements())
                {
                    String keyName = (String)keys.nextElement();
                    try
                    {
                        // Only keys that are whole integers raise m_lastUsedIndex; prefixed ids
                        // such as "cmgt_web/home_7" fail to parse and are skipped here, while tag
                        // ids on the page are counted by findTextTokens.
                        int keyIndex = Integer.parseInt(keyName);

                        if (keyIndex > m_lastUsedIndex)
                        {
                            m_lastUsedIndex = keyIndex;
                        }
                    }
                    catch (NumberFormatException e)
                    {
                        // Do nothing
                    }
                }
            }
        }
        catch (IOException e)
        {
            // Do nothing
        }
    }

    /**
     * Only tag tokens count, and the "<cmgt:text" prefix is matched case-sensitively; a text token
     * holding the same characters is not a text tag.
     */
    protected boolean getIsTextToken(Token token)
    {
        String text = token.getText();

        // TOK_HTML is the tag token type, the same type splitEmbeddedTags uses when it builds tag
        // tokens.
        if (token.getType() == Token.TOK_HTML)
        {
            if (text.startsWith("<cmgt:text"))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Counterpart for the closing "</cmgt:text" tag; updateProperties uses it to find where a
     * resource's text stops.
     */
    protected boolean getIsTextEndToken(Token token)
    {
        String text = token.getText();

        if (token.getType() == Token.TOK_HTML)
        {
            if (text.startsWith("</cmgt:text"))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Detects an id of "*" in either quoting style; the whole token text is searched, not only the
     * id attribute.
     */
    protected boolean getHasWildcardId(Token token)
    {
        if (token.getText().indexOf("id=\"*\"") >= 0)
        {
            return true;
        }
        if (token.getText().indexOf("id='*'") >= 0)
        {
            return true;
        }

        return false;
    }

    /**
     * Position of the first id attribute, preferring the double-quoted form when both quoting
     * styles occur; -1 when neither is present.
     */
    protected int getIdIndex(Token token)
    {
        int index;

        if ((index = token.getText().indexOf("id=\"")) >= 0)
        {
            return index;
        }
        if ((index = token.getText().indexOf("id='")) >= 0)
        {
            return index;
        }

        return -1;
    }

    /**
     * Reads the value of the first "id=" attribute by checking the quote character after it and
     * taking everything up to the matching quote; <cmgt:text id='cmgt_home_4'> yields
     * "cmgt_home_4" and a wildcard tag yields "*". Returns null for tokens that are not cmgt:text
     * open tags.
     */
    protected String getResourceId(Token token)
    {
        if (getIsTextToken(token))
        {
            String text = token.getText();
            int index = text.indexOf("id=");
            int index2;

            if (text.charAt(index + 3) == '\'')
            {
                index2 = text.indexOf("'",index + 4);
            }
            else
            {
                index2 = text.indexOf("\"",index + 4);
            }

            String resName = text.substring(index + 4,index2);

            return resName;
        }
        return null;
    }

    /**
     * Same parsing for the bundle attribute; returns null when the tag has none, as with the tags
     * textSearch and handleTextAttribute insert.
     */
    protected String getBundleText(Token token)
    {
        if (getIsTextToken(token))
        {
            String text = token.getText();
            int index = text.indexOf("bundle=");

            if (index >= 0)
            {
                int index2;

                if (text.charAt(index + 7) == '\'')
                {
                    index2 = text.indexOf("'",index + 8);
                }
                else
                {
                    index2 = text.indexOf("\"",index + 8);
                }

                String bundleName = text.substring(index + 8,index2);

                return bundleName;
            }
        }
        return null;
    }

    /**
     * Full bundle name as written in bundle attributes, e.g. package "com.app" and bundle
     * "web.homeResources" give "com.app.web.homeResources".
     */
    protected String buildBundleName()
    {
        String bundleName = null;

        if (m_packageName.length() > 0)
        {
            bundleName = m_packageName + "." + m_resourceBundleName;
        }
        else
        {
            bundleName = m_resourceBundleName;
        }
        return bundleName;
    }

    /**
     * Exact, case-sensitive comparison with buildBundleName; null never matches.
     */
    protected boolean getIsCorrectBundle(String bundle)
    {
        if (bundle != null)
        {
            if (buildBundleName().equals(bundle))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * A tag without a bundle attribute never matches, so updateProperties extracts only tags
     * naming this page's bundle, which fixupTokens adds when it numbers a wildcard.
     */
    protected boolean getIsCorrectBundle(Token token)
    {
        String bundleName = getBundleText(token);

        if (bundleName != null)
        {
            return getIsCorrectBundle(bundleName);
        }
        return false;
    }

    /**
     * Returns the number after the last underscore, e.g. "cmgt_web/home_12" gives 12, while
     * "cmgt_home_x", "*" and ids with no underscore give -1. It is static so propFileComparator
     * can call it.
     */
    protected static int getResourceNumber(String resourceId)
    {
        if (resourceId != null)
        {
            int index = resourceId.lastIndexOf("_");

            if (index >= 0)
            {
                try
                {
                    int resNum = Integer.parseInt(resourceId.substring(index + 1));

                    return resNum;
                }
                catch (NumberFormatException e)
                {
                    return -1;
                }
            }
        }
        return -1;
    }

    /**
     * -1 when the token is not a cmgt:text tag or its id has no numeric suffix.
     */
    protected int getResourceNumber(Token token)
    {
        String resourceId = getResourceId(token);

        if (resourceId != null)
        {
            return getResourceNumber(resourceId);
        }
        return -1;
    }

    /**
     * Appends each token HtmlTokenizer reads from the file to m_tokens, in order, until getToken
     * returns null. Any exception is printed and the tokens read so far are kept, so a partly read
     * page still goes through the later passes.
     */
    protected void loadJspFile(String jspPath)
    {
        HtmlTokenizer tokenizer = new HtmlTokenizer();

        try
        {
            FileReader f = new FileReader(jspPath);
            BufferedReader reader = new BufferedReader(f);
            Token t = null;

            while ((t = tokenizer.getToken(reader)) != null)
            {
                if (m_verbose)
                {
                    System.err.println(t.getTypeName() + ":" + t.getText());
                }
                m_tokens.add(t);
            }
            reader.close();
            f.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Collects every cmgt:text open tag in page order and raises m_lastUsedIndex to the highest
     * numbered id among them, so new numbers start above those already on the page. The list holds
     * the same Token objects as m_tokens, so fixupTokens' setText on them changes the output.
     * processFile calls it again after splitTokens so embedded tags are included.
     */
    protected ArrayList findTextTokens()
    {
        ArrayList list = new ArrayList();

        for (int index = 0; index < m_tokens.size(); index++)
        {
            Token token = (Token)m_tokens.get(index);

            if (getIsTextToken(token))
            {
                if (!getHasWildcardId(token))
                {
                    String resourceId = getResourceId(token);
                    int resId = getResourceNumber(resourceId);

                    if (m_verbose)
                    {
                        System.out.println("Found RES#=" + resId);
                    }
                    if (resId > m_lastUsedIndex)
                    {
                        m_lastUsedIndex = resId;
                    }
                }
                list.add(token);
            }
        }
        return list;
    }

    /**
     * If index is at a '"', returns the index just past the closing quote, stepping over a
     * backslash and the character it escapes; otherwise returns index unchanged. For the text
     * "a\"b",x starting at the opening quote it returns 6, the position of the comma. A closing
     * quote must exist.
     */
    protected int findStringEnd(String text,int index)
    {
        if (text.charAt(index) == '"')
        {
            index++;
            while (text.charAt(index) != '"')
            {
                if (text.charAt(index) == '\\')
                {
                    index+=2;
                }
                else
                {
                    index++;
                }
            }
            index++;   // move to the next character after the string
        }
        return index;
    }

    /**
     * Returns the first index at or after index whose character is not in Token.WHITESPACE; such a
     * character must exist before the end of text.
     */
    protected int skipOverWhitespace(String text,int index)
    {
        char ch = text.charAt(index);

        while (Token.WHITESPACE.indexOf(ch) >= 0)
        {
            index++;
            ch = text.charAt(index);
        }
        return index;
    }

    /**
     * Replaces each cmgtText(...) or cmgtTextBundle(...) call found in a non-tag token by three
     * tokens: the text before the call stays in the original token, a customToken holds the parsed
     * call, and a new token of the original type holds the rest. Arguments end at a ',' or ')'
     * outside a double-quoted literal, and at most four are read.
     */
    protected void splitScripletTokens()
    {
        for (int index = 0; index < m_tokens.size(); index++)
        {
            Token token = (Token)m_tokens.get(index);

            if (!getIsTextToken(token))
            {
                String text = token.getText();
                int argCount = 0;
                int cmgt = -1;

                // Only the first occurrence in the token is handled per visit; later calls are
                // found in the rest token.
                if ((cmgt = text.indexOf("cmgtText")) >= 0)
                {
                    String functionName = null;
                    String argument1 = null,argument2 = null,argument3 = null,argument4 = null;
                    int start = cmgt;
                    int end = text.indexOf("(",start);

                    // Extract out the function name
                    functionName = text.substring(start,end).trim();
                    end++;
                    end = skipOverWhitespace(text,end);
                    // Extract out the first argument
                    if (text.charAt(end) != ')')
                    {
                        start = end;
                        char ch = text.charAt(end);
                        while ((ch != ')') && (ch != ','))
                        {
                            if (ch == '"')
                            {
                                end = findStringEnd(text,end);
                            }
                            else
                            {
                                end++;
                            }
                            ch = text.charAt(end);
                        }
                        argument1 = text.substring(start,end);
                        argCount++;
                    }
                    // The second to fourth arguments share the same scan; each starts after a
                    // comma and the whitespace that follows it.
                    if (text.charAt(end) == ',')
                    {
                        end++;   // move to the next character after the comma
                        end = skipOverWhitespace(text,end);
                        start = end; // move to the next character after the comma
                        while ((text.charAt(end) != ')') && (text.charAt(end) != ','))
                        {
                            if (text.charAt(end) == '"')  // skip over string constants (note this won't work with embedded strings)
                            {
                                end = findStringEnd(text,end);
                            }
                            else
                            {
                                end++;
                            }
                        }
                        argument2 = text.substring(start,end);
                        argCount++;
                    }
                    if (text.charAt(end) == ',')
                    {
                        end++;
                        end = skipOverWhitespace(text,end);
                        start = end; // move to the next character after the comma
                        while ((text.charAt(end) != ')') && (text.charAt(end) != ','))
                        {
                            if (text.charAt(end) == '"')  // skip over string constants (note this won't work with embedded strings)
                            {
                                end = findStringEnd(text,end);
                            }
                            else
                            {
                                end++;
                            }
                        }
                        argument3 = text.substring(start,end);
                        argCount++;
                    }
                    if (text.charAt(end) == ',')
                    {
                        end++;
                        end = skipOverWhitespace(text,end);
                        start = end; // move to the next character after the comma
                        while ((text.charAt(end) != ')') && (text.charAt(end) != ','))
                        {
                            if (text.charAt(end) == '"')  // skip over string constants (note this won't work with embedded strings)
                            {
                                end = findStringEnd(text,end);
                            }
                            else
                            {
                                end++;
                            }
                        }
                        argument4 = text.substring(start,end);
                        argCount++;
                    }
                    // A missing ')' leaves end at the offending character, so the rest token
                    // starts there and no text is dropped.
                    if (text.charAt(end) != ')')
                    {
                        System.err.println("Badly formed call to cmgtText[Bundle] function");
                    }
                    else
                    {
                        end++; // move to the next character after the ')'
                    }
                    // For "<%= cmgtText("*", "Hi") %>" the original token keeps "<%= " and the
                    // rest token gets " %>".
                    String beforeText = text.substring(0,cmgt);
                    String afterText = text.substring(end);
                    customToken newToken = null;

                    // cmgtText maps its arguments to id, string and args; any other name, such as
                    // cmgtTextBundle, maps three arguments to id, string, bundle and four to id,
                    // string, args, bundle. Values keep their source quotes, which stripQuotes
                    // removes later.
                    if (functionName.equals("cmgtText"))
                    {
                        newToken = new customToken(functionName,argument1,argument2,argument3,null);
                    }
                    else if (argCount == 3)
                    {
                        newToken = new customToken(functionName,argument1,argument2,null,argument3);
                    }
                    else
                    {
                        newToken = new customToken(functionName,argument1,argument2,argument3,argument4);
                    }
                    Token restToken = new Token(afterText,token.getType());

                    token.setText(beforeText);
                    // Insert the new tokens
                    m_tokens.add(index + 1,newToken);
                    m_tokens.add(index + 2,restToken);
                    // Stepping over the new customToken matters: its getText contains "cmgtText",
                    // so visiting it would parse the same call again; the loop's own increment
                    // then moves to the rest token.
                    index++;
                }
            }
        }
    }

    /**
     * Finds <cmgt:text> tags nested inside other tokens, such as the alt and title values
     * handleTextAttribute wraps, and splits each token into five: text before the tag (kept in the
     * original), the open tag, the resource text as a TOK_TEXT token, the close tag and the rest.
     * Only the first nested tag is split per visit; the loop reaches the rest token a few
     * iterations later and splits any further tag there.
     */
    protected void splitEmbeddedTags()
    {
        for (int index = 0; index < m_tokens.size(); index++)
        {
            Token token = (Token)m_tokens.get(index);

            // If this token is not resource text then we need to look for {single quote}/{double quote}
            // and cmgt:text tags
            if (!getIsTextToken(token))
            {
                String text = token.getText();
                int quoteStart = text.indexOf("<cmgt:text id='");
                int doubleQuoteStart = text.indexOf("<cmgt:text id=\"");

                // Picks whichever quoting style occurs first: single at 30 and double at 12 gives
                // 12, single missing and double at 12 also gives 12, and a missing double keeps
                // the single-quote position.
                if ((doubleQuoteStart >= 0) && (doubleQuoteStart < quoteStart))
                {
                    quoteStart = doubleQuoteStart;
                }
                if ((quoteStart == -1) && (doubleQuoteStart >= 0))
                {
                    quoteStart = doubleQuoteStart;
                }

                if (quoteStart >= 0)
                {
                    // The close tag is searched from the open tag onward, so a close tag earlier
                    // in the token is ignored.
                    int quoteEnd = text.indexOf("</cmgt:text>",quoteStart);

                    if (quoteEnd >= 0)
                    {
                        String beforeText = text.substring(0,quoteStart);
                        // The resource text becomes a TOK_TEXT token placed between separate
                        // open and close tag tokens. That way findTextTokens and updateProperties
                        // see embedded tags the same way as stand-alone ones.
                        String resourceText = text.substring(text.indexOf(">",quoteStart) + 1,quoteEnd);
                        // The tail starts after the close tag's '>'; for alt="<cmgt:text
                        // id='*'>Logo</cmgt:text>"> the tail is the closing quote and '>'.
                        String afterText = text.substring(text.indexOf(">",quoteEnd) + 1);
                        Token newTagToken = new Token(text.substring(quoteStart,text.indexOf(">",quoteStart) + 1),Token.TOK_HTML);
                        Token resToken = new Token(resourceText,Token.TOK_TEXT);
                        Token closeCmgtToken = new Token("</cmgt:text>",Token.TOK_HTML);
                        Token tailToken = new Token(afterText,token.getType());

                        // Reset the original token to contain the data before the <cmgt:text> tag
                        // and add the rest of the tokens to the list of tokens
                        token.setText(beforeText);
                        m_tokens.add(index + 1,newTagToken);
                        m_tokens.add(index + 2,resToken);
                        m_tokens.add(index + 3,closeCmgtToken);
                        m_tokens.add(index + 4,tailToken);
                        if (m_verbose)
                        {
                            for (int tix = index + 1; tix < index + 5; tix++)
                            {
                                Token tixToken = (Token)m_tokens.get(tix);

                                System.err.println("FOUND: '" + tixToken.getText());
                            }
                        }

                        if (!getHasWildcardId(resToken))
                        {
                            // Track the highest resource number already in use
                            String resourceId = getResourceId(resToken);
                            int resId = getResourceNumber(resourceId);

                            if (resId > m_lastUsedIndex)
                            {
                                m_lastUsedIndex = resId;
                            }
                        }
                    }
                    else
                    {
                        // The token is left whole when the close tag is missing.
                        System.err.println("No </cmgt:text> found in embedded text tag");
                    }
                }
            }
        }
    }

    /**
     * Embedded tags are split before scriptlet calls; processFile runs both only for -generate,
     * before numbering.
     */
    protected void splitTokens()
    {
        splitEmbeddedTags();
        splitScripletTokens();
    }

    /**
     * Removes one leading and one trailing double quote, e.g. "\"*\"" becomes "*"; single quotes
     * are kept and null is returned as is.
     */
    protected String stripQuotes(String id)
    {
        String stripped = id;

        if (stripped != null)
        {
            if (stripped.startsWith("\""))
            {
                stripped = stripped.substring(1);
            }
            if (stripped.endsWith("\""))
            {
                stripped = stripped.substring(0,stripped.length() - 1);
            }
        }
        return stripped;
    }

    /**
     * Numbers wildcards in three ordered passes: first m_lastUsedIndex is raised past the ids of
     * existing scriptlet calls, then each wildcard cmgt:text tag gets the next number, then each
     * wildcard call does. Tag numbers therefore come before call numbers, and all new numbers
     * start above every number counted so far.
     */
    protected void fixupTokens(ArrayList textTokens)
    {
        // First compute the highest custom token resource
        // id
        for (int index = 0; index < m_tokens.size(); index++)
        {
            Token t = (Token)m_tokens.get(index);
            if (t.getType() == TOK_EMBEDDEDRESOURCE)
            {
                customToken resToken = (customToken)t;
                String id = stripQuotes(resToken.getId());
                if (!id.equals("*"))
                {
                    int resId = getResourceNumber(id);
                    if (resId > m_lastUsedIndex)
                    {
                        m_lastUsedIndex = resId;
                    }
                }
            }
        }
        // Next fixup any place in the input file
        // where id="*"
        for (int index = 0; index < textTokens.size(); index++)
        {
            Token token = (Token)textTokens.get(index);

            if (getHasWildcardId(token))
            {
                // For <cmgt:text id='*'> on page "home" with no package, prefix cmgt_ and last
                // number 4, left is "<cmgt:text id=", right is ">", and the result is <cmgt:text
                // id='cmgt_home_5' bundle='homeResources'>. Any text between the closing quote and
                // '>' stays in right.
                String text = token.getText();
                String newText = null;
                int start = text.indexOf("id=");
                String left = text.substring(0,start + 3);
                int end;
                if (text.charAt(start + 3) == '\'')
                {
                    end = text.indexOf("'",start + 4);
                }
                else
                {
                    end = text.indexOf("\"",start + 4);
                }
                String right = text.substring(end + 1,text.length());

                m_lastUsedIndex++;
                // The bundle attribute carries the package prefix when one is set, matching
                // buildBundleName, so updateProperties accepts the tag.
                if (m_packageName.length() > 0)
                {
                    newText = left + "'" + m_idPrefix + m_pageName + "_" + m_lastUsedIndex + "' bundle='" + m_packageName + "." + m_resourceBundleName + "'" + right;
                }
                else
                {
                    newText = left + "'" + m_idPrefix + m_pageName + "_" + m_lastUsedIndex + "' bundle='" + m_resourceBundleName + "'" + right;
                }
                token.setText(newText);
            }
        }

        // And now go through and assign resource id's to the
        // custom resource tokens
        for (int index = 0; index < m_tokens.size(); index++)
        {
            Token t = (Token)m_tokens.get(index);
            if (t.getType() == TOK_EMBEDDEDRESOURCE)
            {
                customToken resToken = (customToken)t;
                String id = stripQuotes(resToken.getId());
                String bundleText = stripQuotes(resToken.getBundle());
                if (id.equals("*"))
                {
                    // Calls naming another bundle keep their wildcard; calls with no bundle or
                    // this page's bundle are numbered.
                    if ((bundleText == null) || (bundleText.length() == 0) || getIsCorrectBundle(bundleText))
                    {
                        // The new id includes its double quotes because customToken.getText writes
                        // it back into scriptlet source verbatim; it has no package part in either
                        // branch.
                        String newResId = null;
                        m_lastUsedIndex++;
                        if (m_packageName.length() > 0)
                        {
                            newResId = "\"" + m_idPrefix + m_pageName + "_" + m_lastUsedIndex + "\"";
                        }
                        else
                        {
                            newResId = "\"" + m_idPrefix + m_pageName + "_" + m_lastUsedIndex + "\"";
                        }
                        // Only cmgtTextBundle gets a bundle filled in, quoted like the id;
                        // cmgtText calls carry no bundle argument.
                        if (((bundleText == null) || (bundleText.length() == 0)) && (resToken.getFunction().equals("cmgtTextBundle")))
                        {
                            resToken.setBundleName("\"" + buildBundleName() + "\"");
                        }
                        resToken.setId(newResId);
                    }
                }
            }
        }
    }

    /**
     * Turns the page path into a dotted bundle name, e.g. "web\home.jsp" becomes
     * "web.homeResources"; the path must contain ".jsp".
     */
    protected void createBundleName(String jspPath)
    {
        jspPath = jspPath.replace('\\','/');
        jspPath = jspPath.replace('/','.');
        m_resourceBundleName = jspPath.substring(0,jspPath.lastIndexOf(".jsp")) + "Resources";
    }

    /**
     * Maps a dotted bundle name to a file under m_outputPath, creating the directories: output
     * "out", name "web.homeResources" and locale "fr" give "out/web/homeResources_fr.properties"
     * after making "out/web". m_outputPath must be set.
     */
    protected String constructPropsFileName(String packageName)
    {
        String pathName = null;
        String fileName = null;
        String propsPath = null;

        if (m_outputPath.endsWith("/"))
        {
            pathName = m_outputPath + packageName.replace('.','/');
        }
        else
        {
            pathName = m_outputPath + "/" + packageName.replace('.','/');
        }
        int slashIndex = -1;

        // Without a '/' the whole path is the file name and the directory is ".".
        if ((slashIndex = pathName.lastIndexOf('/')) >= 0)
        {
            if (m_locale.length() > 0)
            {
                fileName = pathName.substring(slashIndex + 1) + "_" + m_locale + ".properties";
            }
            else
            {
                fileName = pathName.substring(slashIndex + 1) + ".properties";
            }
            pathName = pathName.substring(0,slashIndex);
        }
        else
        {
            if (m_locale.length() > 0)
            {
                fileName = pathName + "_" + m_locale + ".properties";
            }
            else
            {
                fileName = pathName + ".properties";
            }
            pathName = ".";
        }

        File f = new File(".",pathName);

        f.mkdirs();
        if (pathName.endsWith("/"))
        {
            propsPath = pathName + fileName;
        }
        else
        {
            propsPath = pathName + "/" + fileName;
        }
        return propsPath;
    }

    /**
     * Orders "key=value" lines by the number at the end of the key, so "cmgt_home_2=..." sorts
     * before "cmgt_home_10=..." although plain string order would put it after. Keys without a
     * numeric suffix get -1 and sort first. Each line must contain '='.
     */
    private class propFileComparator
        implements Comparator
    {
        public int compare(Object obj1,Object obj2)
        {
            String s1 = (String)obj1;
            String s2 = (String)obj2;

            String k1 = s1.substring(0,s1.indexOf('='));
            String k2 = s2.substring(0,s2.indexOf('='));
            int result = JspResourcer.getResourceNumber(k1) - JspResourcer.getResourceNumber(k2);

            return result;
        }
    }

    /**
     * Rewrites a properties file with comment lines first, in their original order, then the entry
     * lines sorted by propFileComparator; blank lines are dropped. Sorting line by line works
     * because Properties.store writes each entry on one line, escaping newlines in values.
     * Arrays.sort on objects is stable, so entries with equal numbers keep their stored order.
     */
    protected void sortFile(String filePath) throws FileNotFoundException,IOException
    {
        FileReader f = new FileReader(filePath);
        BufferedReader reader = new BufferedReader(f);
        ArrayList comments = new ArrayList();
        ArrayList list = new ArrayList();
        String line = null;

        while ((line = reader.readLine()) != null)
        {
            line.trim();
            if (line.startsWith("#"))
            {
                comments.add(line);
            }
            else
            {
                list.add(line);
            }
        }

        reader.close();
        f.close();

        FileWriter w = new FileWriter(filePath);
        PrintWriter writer = new PrintWriter(w);
        Object[] values = list.toArray();
        Arrays.sort(values,new propFileComparator());
        for (int n = 0; n < comments.size(); n++)
        {
            writer.println((String)comments.get(n));
        }
        for (int n = 0; n < values.length; n++)
        {
            String value = (String)values[n];

            if ((value != null) && (value.length() > 0))
            {
                writer.println(value);
            }
        }
        writer.close();
        w.close();
    }

    /**
     * Returns the position just past the first ')' at or after index.
     */
    protected int parseScripletCmgtTextCall(String text,int index)
    {
        boolean withBundle = false;
        String scripletText = text.substring(0,index);
        String tailText = null;

        if (text.substring(index).startsWith("cmgtTextBundle"))
        {
            withBundle = true;
        }
        // Scan forward to the closing ')'
        int end = index;
        char ch = text.charAt(end++);
        while (ch != ')')
        {
            if (ch == '"')
            {
                while (ch != '"')
                {
                    if (ch == '\\')
                    {
                        end += 2;
                    }
                    ch = text.charAt(end++);
                }
                ch = text.charAt(end++);
            }
            else
            {
                ch = text.charAt(end++);
            }
        }
        scripletText = text.substring(index,end);
        tailText = text.substring(end);

        return end;
    }

    /**
     * Removes each <cmgt:paramtext ...>...</cmgt:paramtext> span, tags and content, e.g. "Hi
     * <cmgt:paramtext name='u'>Bob</cmgt:paramtext>!" becomes "Hi !". The loop stops at an
     * unclosed tag, because the open tag would otherwise be found again on every pass.
     */
    protected String stripOutParamText(String text)
    {
        String newText = text;
        int cmgtStart;

        while ((cmgtStart = newText.indexOf("<cmgt:paramtext")) >= 0)
        {
            int cmgtEnd = newText.indexOf("</cmgt:paramtext>");

            if (cmgtEnd >= 0)
            {
                // Moves from the start of the close tag to its '>', then one past it, so the whole
                // close tag is cut.
                cmgtEnd = newText.indexOf(">",cmgtEnd + 1);
                cmgtEnd++;
                newText = newText.substring(0,cmgtStart) + newText.substring(cmgtEnd);
            }
            else
            {
                System.err.println("No </cmgt:paramtext> found");
                break;
            }
        }
        return newText;
    }

    /**
     * Adds the text of every cmgt:text tag and cmgtText call that belongs to this page's bundle to
     * m_properties, then stores and sorts the file. Without -output the file sits next to the JSP,
     * e.g. "web/home.jsp" with locale "fr" gives "web/homeResources_fr.properties"; otherwise
     * constructPropsFileName places it. It runs after fixupTokens, since wildcard tags have no
     * bundle attribute and would be skipped.
     */
    protected void updateProperties(String jspPath)
    {
        Iterator iter = m_tokens.iterator();
        String propsPath = null;

        if (m_outputPath == null)
        {
            int index = jspPath.lastIndexOf(".jsp");

            if (index >= 0)
            {
                if (m_locale.length() > 0)
                {
                    propsPath = jspPath.substring(0,index) + "Resources_" + m_locale + ".properties";
                }
                else
                {
                    propsPath = jspPath.substring(0,index) + "Resources.properties";
                }
            }
        }
        else
        {
            propsPath = constructPropsFileName(m_resourceBundleName);
        }

        while (iter.hasNext())
        {
            Token t = (Token)iter.next();

            if (getIsTextToken(t) && getIsCorrectBundle(t))
            {
                String resourceId = getResourceId(t);

                // For a suppressed id no tokens are consumed here, so the outer loop walks over
                // its text tokens itself.
                if (!resourceId.equals("!"))               // check for suppress message
                {
                    StringBuffer buff = new StringBuffer();

                    // The inner loop shares the outer iterator, consuming every token up to the
                    // close tag and joining their text, nested markup like <b> included; the outer
                    // loop then resumes after the close tag.
                    while (iter.hasNext())
                    {
                        Token tk = (Token)iter.next();

                        if (getIsTextEndToken(tk))
                        {
                            break;
                        }
                        buff.append(tk.getText());
                    }

                    String newText = stripOutParamText(buff.toString());
                    String mapValue = null;

                    // An id already present with different text prints a warning and the new text
                    // replaces the old value; entries whose ids no longer appear on the page stay
                    // in the file.
                    if ((mapValue = (String)m_properties.get(resourceId)) != null)
                    {
                        if (!mapValue.equals(newText))
                        {
                            System.err.println("WARNING: resource ID='" + resourceId + "'is duplicated\nWARNING: Old value='" + mapValue + "'\nWARNING: New value='" + newText + "'");
                        }
                    }
                    if (m_pigLatin)
                    {
                        m_properties.put(resourceId,PigLatinTranslator.translate(newText));
                    }
                    else
                    {
                        m_properties.put(resourceId,newText);
                    }
                }
            }
            else if (t.getType() == TOK_EMBEDDEDRESOURCE)
            {
                // Only the surrounding quotes of the string argument are removed; escapes inside
                // it, such as \", are stored as written in the source.
                customToken resToken = (customToken)t;
                String id = stripQuotes(resToken.getId());
                String resText = stripQuotes(resToken.getString());
                String bundleText = stripQuotes(resToken.getBundle());

                // A call with no bundle argument counts as belonging to this page.
                if ((bundleText == null) || getIsCorrectBundle(bundleText))
                {
                    String newText = null;

                    if (!id.equals("!")) // check for suppress message
                    {
                        newText = resText;
                        String mapValue = null;

                        if ((mapValue = (String)m_properties.get(id)) != null)
                        {
                            if (!mapValue.equals(newText))
                            {
                                System.err.println("WARNING: resource ID='" + id + "'is duplicated\nWARNING: Old value='" + mapValue + "'\nWARNING: New value='" + newText + "'");
                            }
                        }
                        if (m_pigLatin)
                        {
                            m_properties.put(id,PigLatinTranslator.translate(newText));
                        }
                        else
                        {
                            m_properties.put(id,newText);
                        }
                    }
                }
            }
        }

        try
        {
            int slashIndex = propsPath.lastIndexOf('/');
            // a file in the current directory has no parent to create
            if (slashIndex >= 0)
            {
                File f = new File(propsPath.substring(0,slashIndex));
                f.mkdirs();
            }
            // Properties.store writes the entries unordered; sortFile then reorders the written
            // file in place.
            System.out.println("Generating '" + propsPath + "'");
            FileOutputStream s = new FileOutputStream(propsPath);
            m_properties.store(s,"This file is generated by the JspResourcer");
            s.close();
            sortFile(propsPath);
        }
        catch (FileNotFoundException e)
        {
            System.err.println("ERROR: unable to write '" + propsPath + "'");
        }
        catch (IOException e)
        {
            System.err.println("ERROR: unable to write '" + propsPath + "'");
        }
    }

    /**
     * Reads the whole file into a string, or returns null on any failure, which writeNewJspFile
     * reports as a missing file.
     */
    private String readFile(String fileName)
    {
        StringBuffer buffer = new StringBuffer();
        String result = null;

        try
        {
            FileReader reader = new FileReader(fileName);
            char[] buff = new char[8192];
            int read = 0;

            while ((read = reader.read(buff)) > 0)
            {
                buffer.append(buff,0,read);
            }
            reader.close();
            result = buffer.toString();
        }
        catch (Exception e)
        {
        }
        return result;
    }

    /**
     * Overwrites the file with contents; failures are printed, not thrown, so callers carry on.
     */
    private static void writeFile(String fileName,String contents)
    {
        try
        {
            FileWriter fileWriter = new FileWriter(fileName);

            fileWriter.write(contents);
            fileWriter.flush();
            fileWriter.close();
        }
        catch (Exception e)
        {
            System.out.println("ERROR: JspResourcer generator unable to write to file '" +
                               fileName + "'");
        }
    }

    /**
     * Splits on CR and LF; StringTokenizer merges adjacent delimiters, so blank lines vanish and
     * "a\r\n\r\nb" gives ["a", "b"]. Line numbers in the report therefore count non-blank lines
     * from 0, not file lines.
     */
    protected ArrayList splitLines(String text)
    {
        ArrayList list = new ArrayList();
        StringTokenizer tokenizer = new StringTokenizer(text,"\r\n");

        while (tokenizer.hasMoreTokens())
        {
            list.add(tokenizer.nextToken());
        }
        return list;
    }

    /**
     * Index of the first line at or after start that differs between the lists, comparing lines at
     * the same position; -1 if none within array1.
     */
    protected int findFirstDifference(int start,ArrayList array1,ArrayList array2)
    {
        for (int index = start; index < array1.size(); index++)
        {
            String s1 = (String)array1.get(index);
            String s2 = (String)array2.get(index);

            if ((s1 != null) && (s2 != null))
            {
                if (!s1.equals(s2))
                {
                    return index;
                }
            }
        }
        return -1;
    }

    /**
     * Index of the first line at or after start where the lists agree again, ending a changed
     * block; -1 if they never do.
     */
    protected int findEndDifference(int start,ArrayList array1,ArrayList array2)
    {
        for (int index = start; index < array1.size(); index++)
        {
            String s1 = (String)array1.get(index);
            String s2 = (String)array2.get(index);

            if ((s1 != null) && (s2 != null))
            {
                if (s1.equals(s2))
                {
                    return index;
                }
            }
        }
        return -1;
    }

    /**
     * Right-aligns the number in six characters, e.g. 42 becomes "    42"; longer numbers are
     * returned unchanged.
     */
    protected String padIndex(int index)
    {
        String result = "" + index;

        while (result.length() < 6)
        {
            result = " " + result;
        }

        return result;
    }

    /**
     * Escapes &, < and > for HTML and wraps the result in small code text, e.g. "a<b" gives
     * "<code><font size='-1'>a&lt;b</font></code>". Quotes are left as they are.
     */
    public static String escapeHtml(String inStr)
    {
        StringBuffer buff = new StringBuffer();

        for (int n = 0; n < inStr.length(); n++)
        {
            char ch = inStr.charAt(n);

            switch (ch)
            {
            case '&':
                buff.append("&amp;");
                break;
            case '<':
                buff.append("&lt;");
                break;
            case '>':
                buff.append("&gt;");
                break;

            default:
                buff.append(ch);
                break;
            }
        }

        return "<code><font size='-1'>" + buff.toString() + "</font></code>";
    }

    protected void generateReport(String pathName,String oldText,String newText)
    {
        ArrayList oldStringList = splitLines(oldText);
        ArrayList newStringList = splitLines(newText);
        int index = 0;
        int changeCount = 0;

        System.out.println("JspResourcer: ===================================");
        System.out.println("JspResourcer: differences in " + pathName);

        m_htmlReport.println("      <tr bgcolor='cyan'>");
        m_htmlReport.println("        <td colspan='2'><center><bold>" +
                             pathName + "</bold></center></td>");
        m_htmlReport.println("      </tr>");
        m_htmlReport.println("      <tr bgcolor='cyan'>");
        m_htmlReport.println("        <td>range</td><td>difference</td>");
        m_htmlReport.println("      </tr>");

        while ((index = findFirstDifference(index,oldStringList,newStringList)) >= 0)
        {
            int endIndex = findEndDifference(index + 1,oldStringList,newStringList);

            // the difference runs to the end of the file
            if (endIndex < 0)
            {
                endIndex = oldStringList.size();
            }
            // A separator goes before every block except the first.
            if (changeCount++ > 0)
            {
                System.out.println("JspResourcer: -----------------------------------");
            }
            // A block of exactly one line is printed as a single old/new pair with its padded
            // index; longer blocks list all old lines, then all new lines.
            if ((index + 1) != endIndex)
            {
                System.out.println("JspResourcer: differences between lines (" + index + "," + (endIndex - 1) + ")");
                m_htmlReport.println("      <tr>");
                m_htmlReport.println("        <td>" + index + " - " + (endIndex - 1) + "</td>");
                m_htmlReport.println("        <td>");
                m_htmlReport.println("          <table border='1' width='100%'>");
                m_htmlReport.println("            <tr><td width='10'>-</td><td>");
                for (int n = index; n < endIndex; n++)
                {
                    String s1 = (String)oldStringList.get(n);

                    System.out.println("JspResourcer:            < " + s1);
                    // The last line of a block gets no <br>, so the cell has no trailing empty
                    // line.
                    if ((n + 1) < endIndex)
                    {
                        m_htmlReport.println(escapeHtml(s1) + "<br>");
                    }
                    else
                    {
                        m_htmlReport.println(escapeHtml(s1));
                    }
                }

                m_htmlReport.println("            </td></tr>");
                m_htmlReport.println("            <tr><td width='10'>+</td><td>");
                System.out.println("JspResourcer:        ---------");

                for (int n2 = index; n2 < endIndex; n2++)
                {
                    String s2 = (String)newStringList.get(n2);

                    System.out.println("JspResourcer:            > " + s2);
                    if ((n2 + 1) < endIndex)
                    {
                        m_htmlReport.println(escapeHtml(s2) + "<br>");
                    }
                    else
                    {
                        m_htmlReport.println(escapeHtml(s2));
                    }
                }
                m_htmlReport.println("            </td></tr>");
                m_htmlReport.println("          </table>");
                m_htmlReport.println("        </td>");
                m_htmlReport.println("      </tr>");
            }
            else
            {
                String s1 = (String)oldStringList.get(index);
                String s2 = (String)newStringList.get(index);

                System.out.println("JspResourcer:   " + padIndex(index) + "   < " + s1);
                System.out.println("JspResourcer:   " + padIndex(index) + "   > " + s2);
                m_htmlReport.println("      <tr>");
                m_htmlReport.println("        <td>" + index + "</td>");
                m_htmlReport.println("        <td><table border='1' width='100%'><tr><td width='10'>-</td><td>" +
                                     escapeHtml(s1) + "</td></tr>");
                m_htmlReport.println("        <tr><td width='10'>+</td><td>" +
                                     escapeHtml(s2) + "</td></tr></table></td>");
                m_htmlReport.println("      </tr>");
            }
            // Line endIndex is known to match, so the next search starts after it.
            index = endIndex + 1;
        }
    }

    /**
     * Rebuilds the page by concatenating every token's text, where customTokens render their
     * parsed call, and acts only when the result differs from the file on disk. -report only lists
     * the differences, -debugging writes the new page to "<name>.bak" and leaves the page alone,
     * and otherwise the original becomes the .bak and the new text takes its name.
     */
    protected void writeNewJspFile(String fileName)
    {
        String oldFile = readFile(fileName);
        if (oldFile == null)
        {
            System.err.println("ERROR: " + fileName + " does not exist");
            return;
        }
        File bakFile = new File(fileName + ".bak");
        File jspFile = new File(fileName);
        StringWriter stringWriter = new StringWriter(8192);

        for (int index = 0; index < m_tokens.size(); index++)
        {
            Token t = (Token)m_tokens.get(index);

            stringWriter.write(t.getText());
        }
        String newFile = stringWriter.getBuffer().toString();
        // Only act if the contents differ from the input file
        if ((oldFile.length() != newFile.length()) || !oldFile.equals(newFile))
        {
            if (m_report)
            {
                generateReport(fileName,oldFile,newFile);
            }
            else if (m_debugging)
            {
                writeFile(bakFile.getPath(),newFile);
            }
            else
            {
                // An earlier .bak is removed first so the rename has a free target.
                bakFile.delete();
                jspFile.renameTo(bakFile);
                writeFile(jspFile.getPath(),newFile);
            }
        }
    }

    /**
     * Tests whether the token at tailIndex is the named tag, matching "<name>", "<name ...>" or
     * "</name>" case-insensitively. Scanning forward, an open tag counts only if the next token
     * also belongs to a run; scanning backward, a close tag counts only if the previous token
     * does; the other direction accepts them outright. So a forward scan over "Hello <b>world</b>"
     * takes <b> in because "world" follows it, and the check recurses through consecutive tags.
     */
    protected boolean checkTag(int tailIndex,String tagName,boolean scanReversed)
    {
        String openTagName = "<" + tagName + ">";
        String altOpenTagName = "<" + tagName + " ";
        String closeTagName = "</" + tagName + ">";
        String s1 = ((Token)m_tokens.get(tailIndex)).getText().toLowerCase();

        if (s1.equals(openTagName) || s1.startsWith(altOpenTagName))
        {
            if (scanReversed)
            {
                return true;
            }
            return ((tailIndex + 1) < m_tokens.size()) && getIsResourceToken(tailIndex + 1,scanReversed);
        }
        else if (s1.equals(closeTagName))
        {
            if (scanReversed)
            {
                return (tailIndex > 0) && getIsResourceToken(tailIndex - 1,scanReversed);
            }
            return true;
        }

        return false;
    }

    // Decides whether the token at tailIndex can be part of a run of
    // localizable text: text, whitespace, &nbsp; or an inline formatting tag.
    protected boolean getIsResourceToken(int tailIndex,boolean scanReversed)
    {
        Token t = (Token)m_tokens.get(tailIndex);

        // Text, whitespace and entity tokens, the types getIsWhitespace and getIsNbsp also test.
        if ((t.getType() == Token.TOK_TEXT) ||
            (t.getType() == Token.TOK_WHITESPACE) || (t.getType() == Token.TOK_ENTITY))
        {
            return true;
        }
        else if (t.getType() == Token.TOK_HTML)
        {
            if (checkTag(tailIndex,"p",scanReversed))
            {
                return true;
            }
            if (checkTag(tailIndex,"b",scanReversed))
            {
                return true;
            }
            if (checkTag(tailIndex,"i",scanReversed))
            {
                return true;
            }
            if (checkTag(tailIndex,"u",scanReversed))
            {
                return true;
            }
            if (checkTag(tailIndex,"font",scanReversed))
            {
                return true;
            }
            if (checkTag(tailIndex,"br",scanReversed))
            {
                return true;
            }
            if (checkTag(tailIndex,"em",scanReversed))
            {
                return true;
            }
            if (checkTag(tailIndex,"small",scanReversed))
            {
                return true;
            }
            if (checkTag(tailIndex,"strong",scanReversed))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * True for whitespace tokens; used to trim the ends of a run.
     */
    protected boolean getIsWhitespace(int index)
    {
        Token t = (Token)m_tokens.get(index);

        if (t.getType() == Token.TOK_WHITESPACE)
        {
            return true;
        }
        return false;
    }

    /**
     * True for a case-insensitive "&nbsp;" entity; other entities return false.
     */
    protected boolean getIsNbsp(int index)
    {
        Token t = (Token)m_tokens.get(index);

        if (t.getType() == Token.TOK_ENTITY)
        {
            if (t.getText().equalsIgnoreCase("&nbsp;"))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * True for <br> and <br ...> tags, case-insensitive; "<br/>" is not matched.
     */
    protected boolean getIsBreak(int index)
    {
        Token t = (Token)m_tokens.get(index);

        if (t.getType() == Token.TOK_HTML)
        {
            String tagText = t.getText().toLowerCase();

            if (tagText.startsWith("<br>") || tagText.startsWith("<br "))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first token of the run containing index: it walks back over run tokens, then
     * forward past leading whitespace, &nbsp; and <br>. For tokens [<td>, " ", "Hello"] starting
     * at 2 the backward walk stops at <td>, steps to 1, skips the space and returns 2. The forward
     * skip stops at the latest at the text token the search began at.
     */
    protected int findTextStartLocation(int index)
    {
        // scan backwards for text
        while ((index >= 0) && getIsResourceToken(index,true))
        {
            index--;
        }
        // increment for first valid token
        index++;
        // scan forwards over whitespace OR <BR> OR &nbsp;
        while (getIsWhitespace(index) || getIsNbsp(index) || getIsBreak(index))
        {
            index++;
        }

        return index;
    }

    /**
     * Returns one past the last token of the run, starting from the token after the found text: it
     * walks forward over run tokens, then back past trailing whitespace, &nbsp; and <br>. For
     * ["Hello", " ", "world", " ", "</td>"] called at 1 it stops at </td> (4), backs over the
     * space to "world" (2) and returns 3. The backward skip stops at the latest at the text token
     * that began the search.
     */
    protected int findTextEndLocation(int index)
    {
        // scan forwards for text
        while ((index < m_tokens.size()) && (getIsResourceToken(index,false) || getIsNbsp(index)))
        {
            index++;
        }
        // scan backwards over whitespace OR <BR> OR &nbsp;
        index--;
        while (getIsWhitespace(index) || getIsNbsp(index) || getIsBreak(index))
        {
            index--;
        }
        index++;
        return index;
    }

    /**
     * Wraps the value of one text attribute in <cmgt:text id='*'>...</cmgt:text> inside the
     * attribute's quotes, so splitEmbeddedTags and fixupTokens later number it. attrIndex points
     * at the space before the attribute name, as found by indexOf(" alt=") in textSearch; adding
     * the name length plus 2 moves past the space, name and '='. For <img src='x' alt="Logo"> this
     * yields <img src='x' alt="<cmgt:text id='*'>Logo</cmgt:text>">.
     */
    protected void handleTextAttribute(Token token,int attrIndex,String attrName)
    {
        int attrEnd = 0;
        String attrText = "";
        String rest = "";
        boolean singleQuotes = false;
        String beforeAttribute = null;
        String text = token.getText();

        // The space before the attribute is excluded here and put back when the new text is built;
        // the attribute name is written in lowercase whatever its source case.
        beforeAttribute = text.substring(0,attrIndex);
        attrIndex = attrIndex + attrName.length() + 2;
        // Skip over the whitespace
        while ((Token.WHITESPACE.indexOf(text.charAt(attrIndex)) >= 0) ||
               (text.charAt(attrIndex) == '='))
        {
            attrIndex++;
        }
        if (attrIndex >= text.length())
        {
            return;
        }
        else if (text.substring(attrIndex).startsWith("\"\"") || text.substring(attrIndex).startsWith("''"))
        {
            // An empty quoted value leaves the tag unchanged.
            return;
        }
        else if (text.charAt(attrIndex) == '\'')  // single-quoted value
        {
            attrIndex++;
            if (attrIndex >= text.length())
            {
                return;
            }
            // Scan forward, looking for the closing quote, handle embedded escapes
            text = text.substring(attrIndex);
            attrEnd = 0;
            while (text.charAt(attrEnd) != '\'')
            {
                if (text.charAt(attrEnd) == '\\')
                {
                    attrEnd += 2;
                }
                else
                {
                    attrEnd++;
                }
            }
            rest = text.substring(attrEnd + 1);
            attrText = text.substring(0,attrEnd);
            singleQuotes = true;
        }
        else if (text.charAt(attrIndex) == '"')  // double-quoted value
        {
            attrIndex++;
            if (attrIndex >= text.length())
            {
                return;
            }
            // Scan forward, looking for the closing quote, handle embedded escapes
            text = text.substring(attrIndex);
            // Without a closing double quote the tag is left unchanged.
            if (text.indexOf("\"") < 0)
            {
                return;
            }
            attrEnd = 0;
            while (text.charAt(attrEnd) != '"')
            {
                if (text.charAt(attrEnd) == '\\')
                {
                    attrEnd += 2;
                }
                else
                {
                    attrEnd++;
                }
            }
            rest = text.substring(attrEnd + 1);
            attrText = text.substring(0,attrEnd);
        }
        else if (((text.charAt(attrIndex) >= 'a') && (text.charAt(attrIndex) <= 'z')) ||
                 ((text.charAt(attrIndex) >= 'A') && (text.charAt(attrIndex) <= 'Z')))
        {
            // Scan forward to the next space or the end of the tag
            text = text.substring(attrIndex);
            if ((text.indexOf(" ") < 0) && (text.indexOf(">") < 0))
            {
                return;
            }
            attrEnd = 0;
            while ((text.charAt(attrEnd) != ' ') && (text.charAt(attrEnd) != '>'))
            {
                attrEnd++;
            }
            // rest keeps the terminating space or '>', so the tag stays closed.
            rest = text.substring(attrEnd);
            attrText = text.substring(0,attrEnd);
        }
        else
        {
            // Any other first character leaves attrText empty, so nothing is wrapped.
            System.err.println("Found badly formatted <IMG> ALT text: '" + text + "'");
        }
        // Values already marked, holding a JSP expression, empty, or a single excluded character
        // stay as they are.
        if ((attrText.indexOf("<cmgt:text") < 0) && (attrText.indexOf("<%") < 0) &&
            (attrText.length() > 0) &&
            ((attrText.length() > 1) || (m_exclusionTokens.indexOf(attrText.charAt(0)) < 0)))
        {
            String newText = null;

            // The inner id uses the opposite quote style from the attribute so the attribute's
            // value stays properly quoted.
            if (singleQuotes)
            {
                newText = beforeAttribute + " " + attrName + "='<cmgt:text id=\"*\">" + attrText +
                          "</cmgt:text>'" + rest;
            }
            else
            {
                newText = beforeAttribute + " " + attrName + "=\"<cmgt:text id='*'>" + attrText +
                          "</cmgt:text>\"" + rest;
            }
            token.setText(newText);
        }
    }

    /**
     * Wraps the alt value of an <img> tag; altIndex is the position of " alt=" in the tag.
     */
    protected void handleAltAttribute(Token token,int altIndex)
    {
        handleTextAttribute(token,altIndex,"alt");
    }

    /**
     * Wraps the title value of an <a> or <td> tag; titleIndex is the position of " title=" in the
     * tag.
     */
    protected void handleTitleAttribute(Token token,int titleIndex)
    {
        handleTextAttribute(token,titleIndex,"title");
    }


    /**
     * True when the token is exactly one character from m_exclusionTokens, e.g. a lone "," with
     * the default set.
     */
    protected boolean getIsExclusionToken(int index)
    {
        Token token = (Token)m_tokens.get(index);

        if (token.getText().length() == 1)
        {
            if (m_exclusionTokens.indexOf(token.getText().charAt(0)) >= 0)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Marks runs of visible text by inserting <cmgt:text id='*'> and </cmgt:text> tokens around
     * them, and wraps alt and title values of <img>, <a> and <td> tags. Each new open tag is added
     * to tokens, which is returned. braceCount works as an on/off flag: text inside <style>, an
     * existing <cmgt:text> or a <cmgt:widget> is not marked, and the matching close tag turns
     * marking back on. New tags get a wildcard id and no bundle; fixupTokens numbers them when
     * -generate is also given.
     */
    protected ArrayList textSearch(ArrayList tokens,String bundleName)
    {
        int braceCount = 0;
        int index = 0;

        if (m_verbose)
        {
            System.out.println("Starting marking procedure");
        }
        while (index < m_tokens.size())
        {
            Token token = (Token)m_tokens.get(index);
            String tokText = token.getText();

            if (m_verbose)
            {
                if (braceCount == 0)
                {
                    System.out.println("> " + token.getTypeName() + token.getText());
                }
                else
                {
                    System.out.println("< " + token.getTypeName() + token.getText());
                }
            }
            int attrIndex;
            if ((token.getType() == Token.TOK_HTML) && tokText.toLowerCase().startsWith("<img ") &&
                ((attrIndex = tokText.toLowerCase().indexOf(" alt=")) >= 0))
            {
                handleAltAttribute(token,attrIndex);
            }
            else if ((token.getType() == Token.TOK_HTML) && tokText.toLowerCase().startsWith("<a ") &&
                     ((attrIndex = tokText.toLowerCase().indexOf(" title=")) >= 0))
            {
                handleTitleAttribute(token,attrIndex);
            }
            else if ((token.getType() == Token.TOK_HTML) &&
                     tokText.toLowerCase().startsWith("<td ") &&
                     ((attrIndex = tokText.toLowerCase().indexOf(" title=")) >= 0))
            {
                handleTitleAttribute(token,attrIndex);
            }
            else if ((token.getType() == Token.TOK_HTML) &&
                     token.getText().toLowerCase().startsWith("<style"))
            {
                // A self-closing <style .../> has no content, so marking stays on.
                if (!token.getText().endsWith("/>"))
                {
                    braceCount = 1;
                }
            }
            else if ((token.getType() == Token.TOK_HTML) &&
                     token.getText().toLowerCase().startsWith("</style"))
            {
                braceCount = 0;
            }
            else if ((token.getType() == Token.TOK_HTML) &&
                     token.getText().toLowerCase().startsWith("<cmgt:text"))
            {
                braceCount = 1;
            }
            else if ((token.getType() == Token.TOK_HTML) &&
                     token.getText().toLowerCase().startsWith("</cmgt:text"))
            {
                braceCount = 0;
            }
            else if ((token.getType() == Token.TOK_HTML) &&
                     token.getText().toLowerCase().startsWith("<cmgt:widget"))
            {
                braceCount = 1;
            }
            else if ((token.getType() == Token.TOK_HTML) &&
                     token.getText().toLowerCase().startsWith("</cmgt:widget"))
            {
                braceCount = 0;
            }
            // Only a text token outside the skipped regions that is not a lone excluded character
            // can start a run.
            if ((braceCount == 0) && (token.getType() == Token.TOK_TEXT) &&
                !getIsExclusionToken(index))
            {
                int start = findTextStartLocation(index);
                int end = findTextEndLocation(index + 1);
                // The run is wrapped when it has two or more tokens, or when its single token is
                // not an excluded character.
                if (((start + 1) < end) || !getIsExclusionToken(start))
                {
                    Token startToken = new Token("<cmgt:text id='*'>",Token.TOK_HTML);
                    Token endToken = new Token("</cmgt:text>",Token.TOK_HTML);
                    m_tokens.add(start,startToken);
                    // The run has shifted by one because of the inserted start tag, so end+1
                    // places the close tag after it. Skipping to end+1, with the index++ below,
                    // resumes right after the close tag without rescanning the newly marked run.
                    m_tokens.add(end + 1,endToken);
                    tokens.add(startToken);
                    index = end + 1;
                }
            }
            index++;
        }
        return tokens;
    }

    /**
     * Runs all passes on one page in the order they rely on: names first, then existing properties
     * and the tokens, so m_lastUsedIndex sees existing numbers before new ones are given out.
     * Marking runs before -generate, so text marked in this run is numbered and extracted at once,
     * and the page is written or reported last.
     */
    public void processFile(String pathName)
    {
        String absoluteCurrentDir = currentLocation.getAbsolutePath().replace('\\','/');
        String relativePath = pathName.replace('\\','/');
        // The absolute form of "." ends in ".", so dropping the last character leaves the working
        // directory with a trailing '/': with "/work/." a file "/work/web/home.jsp" becomes
        // "web/home.jsp".
        String cleanCurrentDirPath = absoluteCurrentDir.substring(0,absoluteCurrentDir.length() - 1);

        if (m_verbose)
        {
            System.out.println("PREFIX='" + cleanCurrentDirPath + "'  file='" + relativePath + "'");
        }
        if (relativePath.startsWith(cleanCurrentDirPath))
        {
            relativePath = relativePath.substring(cleanCurrentDirPath.length());
        }
        if (relativePath.startsWith("./"))
        {
            relativePath = relativePath.substring(2);
        }
        int index = -1;
        // E.g. "web/home.jsp" gives page name "web/home"; a name without ".jsp" is used whole.
        if ((index = relativePath.lastIndexOf(".jsp")) >= 0)
        {
            m_pageName = relativePath.substring(0,index);
        }
        else
        {
            m_pageName = relativePath;
        }
        createBundleName(relativePath);
        loadProperties(relativePath);
        loadJspFile(relativePath);
        if (m_mark)
        {
            textSearch(findTextTokens(),m_resourceBundleName);
        }
        if (m_buildProperties)
        {
            splitTokens();
            // findTextTokens runs again after splitting so tags taken out of attribute values are
            // numbered too.
            fixupTokens(findTextTokens());
            updateProperties(relativePath);
        }
        writeNewJspFile(relativePath);
    }

    public static void main(String args[])
    {
        boolean quit = false;

        init();
        if ((args == null) || (args.length == 0))
        {
            // "-help" is not a known switch, so with no arguments only usage is printed.
            processArguments("-help");
        }
        else
        {
            for (int index = 0; (index < args.length) && (!quit); index++)
            {
                if (args[index].charAt(0) == '-')
                {
                    quit = processArguments(args[index]);
                }
            }
            if (m_printArgs)
            {
                for (int n = 0; n < args.length; n++)
                {
                    System.out.println("ARG" + n + " " + args[n]);
                }
            }
            else
            {
                if ((m_fileList != null) && (!quit))
                {
                    for (int n = 0; n < m_fileList.size(); n++)
                    {
                        JspResourcer resourcer = new JspResourcer();

                        resourcer.processFile((String)m_fileList.get(n));
                    }
                }
                for (int index = 0; (index < args.length) && (!quit); index++)
                {
                    if (args[index].charAt(0) != '-')
                    {
                        if (args[index].charAt(0) != '@')
                        {
                            JspResourcer resourcer = new JspResourcer();

                            resourcer.processFile(args[index]);
                        }
                        else
                        {
                            String listFile = args[index].substring(1);
                            FileReader f = null;

                            try
                            {
                                f = new FileReader(listFile);
                                BufferedReader reader = new BufferedReader(f);
                                String line = null;

                                while ((line = reader.readLine()) != null)
                                {
                                    JspResourcer resourcer = new JspResourcer();

                                    if (m_verbose)
                                    {
                                        System.err.println("Processing " + line);
                                    }
                                    resourcer.processFile(line);
                                }
                                reader.close();
                            }
                            catch (FileNotFoundException e)
                            {
                                System.err.println("Could not process response file '" + listFile + "'");
                            }
                            catch (IOException e)
                            {
                                System.err.println("Could not process response file '" + listFile + "'");
                            }
                        }
                    }
                }
            }
        }
        if (m_htmlOut != null)
        {
            generateReport();
        }
        System.exit(0);
    }

    /**
     * Token standing for one cmgtText or cmgtTextBundle call taken from a scriptlet. Its fields
     * hold the trimmed argument source text, quotes included, and getText rebuilds the call from
     * them, so fixupTokens' setId and setBundleName change what the page receives.
     */
    public class customToken
        extends Token
    {
        private String m_function = null;
        private String m_id = null;
        private String m_string = null;
        private String m_args = null;
        private String m_bundleName = null;

        public customToken(String function,String id,String string,String args,String bundleName)
        {
            // The text passed to Token is empty; getText is overridden, so output comes only from
            // the fields.
            super("",JspResourcer.TOK_EMBEDDEDRESOURCE);
            if (function != null)
            {
                m_function = function.trim();
            }
            if (id != null)
            {
                m_id = id.trim();
            }
            if (string != null)
            {
                m_string = string.trim();
            }
            if (args != null)
            {
                m_args = args.trim();
            }
            if (bundleName != null)
            {
                m_bundleName = bundleName.trim();
            }
        }

        /**
         * E.g. function cmgtTextBundle, id "\"cmgt_home_6\"", string "\"Hi\"" and bundle
         * "\"homeResources\"" render as cmgtTextBundle("cmgt_home_6","Hi","homeResources");
         * original spacing between arguments is not kept, and absent args or bundle are left out.
         */
        public String getText()
        {
            StringBuffer buff = new StringBuffer();
            buff.append(m_function).append("(");
            buff.append(m_id).append(",").append(m_string);
            if (m_args != null)
            {
                buff.append(",").append(m_args);
            }
            if (m_bundleName != null)
            {
                buff.append(",").append(m_bundleName);
            }
            buff.append(")");
            return buff.toString();
        }

        public String getId()
        {
            return m_id;
        }

        /**
         * The value is stored as given, not trimmed, so it must carry its own quotes.
         */
        public void setId(String id)
        {
            m_id = id;
        }

        public String getBundle()
        {
            return m_bundleName;
        }

        public void setBundleName(String bundleName)
        {
            m_bundleName = bundleName;
        }

        public String getString()
        {
            return m_string;
        }

        public String getFunction()
        {
            return m_function;
        }

    }
}
