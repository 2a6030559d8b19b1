/*
 * Checks the HTML/JSP tokenizer in two ways. The first runs its main on a page written to a
 * temporary file and compares what it prints with the page, character for character. The second
 * pulls tokens one at a time from a reader and checks the type and text of chosen tokens. PAGE
 * holds a JSP directive, JSP and HTML comments that contain tags, an attribute that holds a JSP
 * expression, entities, a script whose body contains '<', '>' and a closing-p string, and a cmgt
 * tag. Each of these must come back as written.
 */
package com.selnolia.jspresourcer;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HtmlTokenizerTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    static final String PAGE =
        "<%@ page import=\"java.util.*\" %>\n" +
        "<%-- a JSP comment with <b>tags</b> --%>\n" +
        "<!-- an HTML <i>comment</i> -->\n" +
        "<p title=\"<%= title %>\">Fish &amp; chips&nbsp;cost &lt;5 <%= price %></p>\n" +
        "<script type=\"text/javascript\">if (a < b && c > d) { x = \"</p>\"; }</script>\n" +
        "<cmgt:text id='cmgt_t_1' bundle='tResources'>Hi</cmgt:text>\n";

    /** What HtmlTokenizer's main prints for a page holding text. */
    String echo(String text) throws Exception
    {
        // main takes a file path, so the text goes to a fresh file in the per-test folder, encoded
        // as UTF-8.
        File page = folder.newFile();
        Files.write(page.toPath(),text.getBytes(StandardCharsets.UTF_8));
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        PrintStream out = System.out;
        // main prints to System.out, so the stream is swapped for a UTF-8 buffer with autoflush
        // on. The finally block puts the real stream back even if main throws, so later tests do
        // not print into this buffer.
        System.setOut(new PrintStream(buffer,true,"UTF-8"));
        try
        {
            HtmlTokenizer.main(new String[] {page.getPath()});
        }
        finally
        {
            System.setOut(out);
        }
        // Decoding with the same charset the file was written in lets the result compare equal to
        // the input string.
        return buffer.toString("UTF-8");
    }

    @Test
    public void mainEchoesThePageExactly() throws Exception
    {
        // The printed output must equal the page exactly, so main adds nothing of its own, such as
        // separators between tokens or an extra newline.
        assertEquals(PAGE,echo(PAGE));
    }

    /**
     * The timeout turns input that makes the tokenizer loop forever into a failure after 20
     * seconds instead of a hung build.
     */
    @Test(timeout = 20000)
    public void openOrEmptyConstructsAreEchoedExactly() throws Exception
    {
        // Each page stops inside or just after an unfinished or empty construct: an unclosed
        // script, a script end tag with no '>', a cmgt tag inside a quoted attribute, a bare '<b',
        // an unclosed HTML comment, an '&' with no ';', an '&' just before a tag, an empty JSP
        // comment and an empty scriptlet.
        String[] pages = {
            "<p>Hi</p>\n<script>var a = 1;\n",
            "<p>Hi</p>\n<script>x</script",
            "<a title=\"<cmgt:text id='t'>Hi\">Go</a>\n",
            "<p>Hi</p>\n<b",
            "<p>Hi</p>\n<!-- note",
            "<p>Fish &chips",
            "Tom &<b>Jerry</b>\n",
            "<%----%>\n<p>Hi</p>\n",
            "<%%>\n<p>Hi</p>\n"
        };
        for (String page : pages)
        {
            assertEquals(page,echo(page));
        }
    }

    @Test
    public void scriptsCommentsAndJspAreSingleTokens()
    {
        HtmlTokenizer tokenizer = new HtmlTokenizer();
        BufferedReader reader = new BufferedReader(new StringReader(PAGE));
        List tokens = new ArrayList();
        Token token;
        // getToken returns null at the end of the input, which ends the loop.
        while ((token = tokenizer.getToken(reader)) != null)
        {
            // The type name is trimmed before use, so padding in the name does not reach the
            // expected strings.
            tokens.add(token.getTypeName().trim() + ":" + token.getText());
        }
        // The indexes imply one token per tag, per word, per entity and per whitespace run. For
        // example, 7 is Fish, 8 the space, 9 &amp;, 10 the space, 11 chips and 12 &nbsp;.
        assertEquals("TOK_JSP:<%-- a JSP comment with <b>tags</b> --%>",tokens.get(2));
        assertEquals("TOK_HTML:<!-- an HTML <i>comment</i> -->",tokens.get(4));
        assertEquals("TOK_HTML:<p title=\"<%= title %>\">",tokens.get(6));
        assertEquals("TOK_TEXT:Fish",tokens.get(7));
        assertEquals("TOK_ENTITY:&amp;",tokens.get(9));
        assertEquals("TOK_ENTITY:&nbsp;",tokens.get(12));
        // The script is counted from the end so this check does not depend on how the earlier
        // lines split. After it come its newline, the cmgt open tag, Hi, the close tag and the
        // final newline.
        assertEquals("TOK_HTML:<script type=\"text/javascript\">if (a < b && c > d) { x = \"</p>\"; }</script>",
                     tokens.get(tokens.size() - 6));
    }
}
