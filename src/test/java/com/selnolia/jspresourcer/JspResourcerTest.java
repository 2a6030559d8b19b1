/*
 * Drives JspResourcer's command line from end to end. Each test writes pages under a temporary
 * root, runs main in a separate JVM and then reads back the pages, the .bak copies, the properties
 * files and the HTML report. -mark wraps text runs and some attribute values in cmgt:text tags
 * with id '*'. -generate replaces '*' ids with numbered ones and writes the texts into a bundle's
 * properties file. -report and -debugging change what gets written to disk. The static run and
 * generatedPage are shared across tests, and run is also used by ImageFixerTest.
 */
package com.selnolia.jspresourcer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs JspResourcer through its own main in a child JVM whose working directory is a fresh
 * folder, as a user runs it from the web root.
 */
public class JspResourcerTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    static final String MARK_PAGE =
        "<html><head><style>p { color: red; }</style>\n" +
        "<script>var s = \"Hi there\";</script></head>\n" +
        "<body><p>Welcome home</p>\n" +
        "<img src=\"a.gif\" alt=\"Logo\"><a href=\"x.jsp\" title=\"Next page\">Go</a>\n" +
        "</body></html>\n";

    static final String GENERATE_PAGE =
        "<p><cmgt:text id='cmgt_page_9' bundle='pageResources'>Old text</cmgt:text></p>\n" +
        "<p><cmgt:text id='*'>New text</cmgt:text></p>\n" +
        "<% out.print(cmgtText(\"*\", \"Hello\")); %>\n";

    /** Runs mainClass with args in dir and returns what it printed; the program must exit 0. */
    static String run(File dir,String mainClass,String... args) throws Exception
    {
        List command = new ArrayList();
        // The child uses the same Java installation as the test JVM, and its class path is
        // wherever JspResourcer was loaded from. Converting through toURI turns escaped characters
        // in that location back into a plain file path.
        command.add(new File(System.getProperty("java.home"),"bin/java").getPath());
        command.add("-cp");
        command.add(new File(JspResourcer.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath());
        command.add(mainClass);
        command.addAll(Arrays.asList(args));
        // Merging stderr into stdout means the returned text holds both streams. It also means a
        // single read drains the only pipe, so the child cannot stall on a full error buffer.
        Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
        // readAllBytes returns only once the child closes its output, so the whole transcript is
        // read before waitFor.
        String output = new String(process.getInputStream().readAllBytes(),StandardCharsets.UTF_8);
        // The output is the assertion message, so a nonzero exit shows what the program printed.
        assertEquals(output,0,process.waitFor());
        return output;
    }

    String run(String... args) throws Exception
    {
        return run(folder.getRoot(),"com.selnolia.jspresourcer.JspResourcer",args);
    }

    File write(String name,String text) throws IOException
    {
        File file = new File(folder.getRoot(),name);
        // Creating the parent folders lets names carry folders, such as web/jsp/home.jsp.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(),text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    String read(String name) throws IOException
    {
        return new String(Files.readAllBytes(new File(folder.getRoot(),name).toPath()),StandardCharsets.UTF_8);
    }

    Properties properties(String name) throws IOException
    {
        Properties properties = new Properties();
        try (FileInputStream in = new FileInputStream(new File(folder.getRoot(),name)))
        {
            // Properties.load on a byte stream reads ISO 8859-1 with escapes, matching how
            // properties files are usually stored.
            properties.load(in);
        }
        return properties;
    }

    /** The generated page for GENERATE_PAGE, with the given id prefix and page bundle. */
    static String generatedPage(String prefix,String bundle)
    {
        // The existing id 9 is kept. The two '*' ids become 10 and 11 in page order, counting on
        // from the highest number already on the page. The new tag gains the bundle attribute, and
        // the cmgtText call loses the space after its comma.
        return "<p><cmgt:text id='cmgt_page_9' bundle='pageResources'>Old text</cmgt:text></p>\n" +
               "<p><cmgt:text id='" + prefix + "10' bundle='" + bundle + "'>New text</cmgt:text></p>\n" +
               "<% out.print(cmgtText(\"" + prefix + "11\",\"Hello\")); %>\n";
    }

    // --- the jobs ---

    @Test
    public void markWrapsTextRunsAndAttributesButNotStyleOrScript() throws Exception
    {
        write("page.jsp",MARK_PAGE);
        run("-mark","page.jsp");
        // The contents of style and script stay untouched. The p element is wrapped whole, tags
        // included. The alt and title values are wrapped inside their quotes, but href is not. The
        // link text Go is wrapped inside the a tag.
        assertEquals("<html><head><style>p { color: red; }</style>\n" +
                     "<script>var s = \"Hi there\";</script></head>\n" +
                     "<body><cmgt:text id='*'><p>Welcome home</p></cmgt:text>\n" +
                     "<img src=\"a.gif\" alt=\"<cmgt:text id='*'>Logo</cmgt:text>\">" +
                     "<a href=\"x.jsp\" title=\"<cmgt:text id='*'>Next page</cmgt:text>\">" +
                     "<cmgt:text id='*'>Go</cmgt:text></a>\n" +
                     "</body></html>\n",read("page.jsp"));
        assertEquals(MARK_PAGE,read("page.jsp.bak"));
    }

    @Test
    public void reportPrintsTheChangedLinesAndWritesThemAsHtml() throws Exception
    {
        write("page.jsp",MARK_PAGE);
        new File(folder.getRoot(),"html").mkdir();
        // -html:html needs the html folder to exist, so it is created first. -report keeps the
        // page unchanged and writes no .bak.
        String output = run("-report","-html:html","page.jsp");
        assertEquals(MARK_PAGE,read("page.jsp"));
        assertFalse(new File(folder.getRoot(),"page.jsp.bak").exists());
        assertTrue(output,output.contains("differences between lines (2,3)"));
        assertTrue(output,output.contains("> <body><cmgt:text id='*'><p>Welcome home</p></cmgt:text>"));
        String html = read("html/jspreport.html");
        assertTrue(html,html.contains("<bold>page.jsp</bold>"));
        // The HTML report escapes '<' and '>' but leaves single quotes as they are.
        assertTrue(html,html.contains("&lt;body&gt;&lt;cmgt:text id='*'&gt;&lt;p&gt;Welcome home"));
    }

    @Test
    public void generateNumbersIdsAboveThoseOnThePageAndWritesSortedProperties() throws Exception
    {
        write("page.jsp",GENERATE_PAGE);
        run("-generate","page.jsp");
        assertEquals(generatedPage("cmgt_page_","pageResources"),read("page.jsp"));
        // sorted by number, so 9 comes before 10 and 11
        String[] lines = read("pageResources.properties").split("\n");
        assertEquals(Arrays.asList("cmgt_page_9=Old text","cmgt_page_10=New text","cmgt_page_11=Hello"),
                     Arrays.asList(lines).subList(2,lines.length));
    }

    @Test
    public void generateFollowsOutputLocaleAndPrefix() throws Exception
    {
        write("page.jsp",GENERATE_PAGE);
        // -output:out moves the properties under out, -locale:fr adds _fr to the file name, and
        // -prefix:app replaces cmgt in the ids on the page as well. Nothing is written to the
        // root.
        run("-generate","-output:out","-locale:fr","-prefix:app","page.jsp");
        assertEquals(generatedPage("app_page_","pageResources"),read("page.jsp"));
        Properties properties = properties("out/pageResources_fr.properties");
        assertEquals("New text",properties.getProperty("app_page_10"));
        assertEquals("Hello",properties.getProperty("app_page_11"));
        assertFalse(new File(folder.getRoot(),"pageResources.properties").exists());
    }

    @Test
    public void debuggingLeavesThePageAndPutsTheChangesInTheBak() throws Exception
    {
        write("page.jsp","<p>Hello</p>\n");
        // -debugging keeps the page as it was and puts the marked text into page.jsp.bak instead.
        run("-mark","-debugging","page.jsp");
        assertEquals("<p>Hello</p>\n",read("page.jsp"));
        assertEquals("<cmgt:text id='*'><p>Hello</p></cmgt:text>\n",read("page.jsp.bak"));
    }

    // --- option parsing ---

    @Test
    public void unknownOptionPrintsUsageAndProcessesNothing() throws Exception
    {
        write("page.jsp","<p>Hello</p>\n");
        write("listed.jsp","<p>Hello</p>\n");
        // One unknown option anywhere stops all work: the usage text is printed, and neither the
        // named page nor the -filelist page is touched. The exit code is still 0, which run
        // asserts.
        String output = run("-mark","-filelist:listed.jsp","-bogus","page.jsp");
        assertTrue(output,output.startsWith("Usage: java -jar JspResourcer.jar"));
        assertEquals("<p>Hello</p>\n",read("page.jsp"));
        assertEquals("<p>Hello</p>\n",read("listed.jsp"));
    }

    @Test
    public void fileListAndResponseFileBothFeedPages() throws Exception
    {
        write("a.jsp","<p>A</p>\n");
        write("b.jsp","<p>B</p>\n");
        write("c.jsp","<p>C</p>\n");
        write("list.txt","missing.jsp\nc.jsp\n");
        // -filelist takes names joined by the platform path separator, and @list.txt reads one
        // name per line. The missing.jsp in the list is passed over without failing the run.
        run("-mark","-filelist:a.jsp" + File.pathSeparator + "b.jsp","@list.txt");
        assertEquals("<cmgt:text id='*'><p>A</p></cmgt:text>\n",read("a.jsp"));
        assertEquals("<cmgt:text id='*'><p>B</p></cmgt:text>\n",read("b.jsp"));
        assertEquals("<cmgt:text id='*'><p>C</p></cmgt:text>\n",read("c.jsp"));
    }

    // --- ids, bundles and calls in -generate ---

    @Test
    public void suppressedIdsAreLeftOutOfTheProperties() throws Exception
    {
        // Both the tag and the cmgtText call with id '!' are left out of the bundle. The '*' id is
        // numbered from 0 because no numbered id is on the page.
        write("page.jsp","<p><cmgt:text id='!' bundle='pageResources'>Skip me</cmgt:text></p>\n" +
                         "<p><cmgt:text id='*'>Keep</cmgt:text></p>\n" +
                         "<% out.print(cmgtText(\"!\", \"Hidden\")); %>\n");
        run("-generate","page.jsp");
        Properties properties = properties("pageResources.properties");
        assertEquals(1,properties.size());
        assertEquals("Keep",properties.getProperty("cmgt_page_0"));
    }

    @Test
    public void cmgtTextBundleWithTwoAndWithFourArguments() throws Exception
    {
        // The two-argument call gets the page's bundle appended as a third argument. The
        // four-argument call naming the page's bundle is numbered. The call naming otherResources
        // keeps '*' and is only respaced. Commas lose their spaces in all three calls.
        write("page.jsp","<% out.print(cmgtTextBundle(\"*\", \"Two\")); %>\n" +
                         "<% out.print(cmgtTextBundle(\"*\", \"Four\", args, \"pageResources\")); %>\n" +
                         "<% out.print(cmgtTextBundle(\"*\", \"Other\", args, \"otherResources\")); %>\n");
        run("-generate","page.jsp");
        assertEquals("<% out.print(cmgtTextBundle(\"cmgt_page_0\",\"Two\",\"pageResources\")); %>\n" +
                     "<% out.print(cmgtTextBundle(\"cmgt_page_1\",\"Four\",args,\"pageResources\")); %>\n" +
                     "<% out.print(cmgtTextBundle(\"*\",\"Other\",args,\"otherResources\")); %>\n",read("page.jsp"));
        Properties properties = properties("pageResources.properties");
        assertEquals(2,properties.size());
        assertEquals("Two",properties.getProperty("cmgt_page_0"));
        assertEquals("Four",properties.getProperty("cmgt_page_1"));
    }

    // --- marking rules ---

    @Test
    public void runReachingEitherEndOfThePageIsMarked() throws Exception
    {
        // Runs with no tag before or after them still count: b.jsp has no closing tag, c.jsp
        // starts with text, d.jsp has text between two opening tags and e.jsp ends with text.
        // f.jsp shows that a leading </p> with no opener stays outside the wrap while the next p
        // is wrapped whole.
        write("a.jsp","<p>Hello there</p>\n");
        write("b.jsp","<b>Bold");
        write("c.jsp","Copyright 2003<br>");
        write("d.jsp","<td>Name<font face=\"Arial\">");
        write("e.jsp","</font>Copyright 2003\n");
        write("f.jsp","</p>\n<p>Copyright 2003</p>\n");
        run("-mark","a.jsp","b.jsp","c.jsp","d.jsp","e.jsp","f.jsp");
        assertEquals("<cmgt:text id='*'><p>Hello there</p></cmgt:text>\n",read("a.jsp"));
        assertEquals("<cmgt:text id='*'><b>Bold</cmgt:text>",read("b.jsp"));
        assertEquals("<cmgt:text id='*'>Copyright 2003</cmgt:text><br>",read("c.jsp"));
        assertEquals("<td><cmgt:text id='*'>Name</cmgt:text><font face=\"Arial\">",read("d.jsp"));
        assertEquals("</font><cmgt:text id='*'>Copyright 2003</cmgt:text>\n",read("e.jsp"));
        assertEquals("</p>\n<cmgt:text id='*'><p>Copyright 2003</p></cmgt:text>\n",read("f.jsp"));
    }

    @Test
    public void tagRightAfterAMarkedRunIsStillLookedAt() throws Exception
    {
        // The img that ends the marked run is still scanned, so its alt value is wrapped too.
        write("page.jsp","<td>Name:<img src=\"a.gif\" alt=\"Photo\"></td>\n");
        run("-mark","page.jsp");
        assertEquals("<td><cmgt:text id='*'>Name:</cmgt:text>" +
                     "<img src=\"a.gif\" alt=\"<cmgt:text id='*'>Photo</cmgt:text>\"></td>\n",read("page.jsp"));
    }

    @Test
    public void unquotedAttributeValueIsWrappedWhole() throws Exception
    {
        // An unquoted value gains quotes around the wrapped text, including when it is the last
        // attribute before '>'.
        write("page.jsp","<p><img alt=Logo src=\"b.gif\"></p>\n<img alt=Photo>\n");
        run("-mark","page.jsp");
        assertEquals("<p><img alt=\"<cmgt:text id='*'>Logo</cmgt:text>\" src=\"b.gif\"></p>\n" +
                     "<img alt=\"<cmgt:text id='*'>Photo</cmgt:text>\">\n",read("page.jsp"));
    }

    @Test
    public void pigLatinMovesOnlyTheListedClustersToTheBack() throws Exception
    {
        // Only the middle words are checked: Page comes out as agepay and paper as aperpay, while
        // print moves pr together to give intpray.
        write("page.jsp","<p>Page paper print</p>\n");
        run("-mark","-generate","-piglatin","page.jsp");
        String value = properties("pageResources.properties").getProperty("cmgt_page_0");
        assertTrue(value,value.contains(" agepay aperpay intpray "));
    }

    @Test
    public void bundleNameKeepsAFolderNamedJsp() throws Exception
    {
        // The bundle name is the page path with slashes turned into dots plus Resources, and a
        // folder named jsp is kept. The properties file mirrors the page's folders under out. The
        // id keeps the path with its slashes, and the value keeps the p tags that -mark wrapped.
        write("web/jsp/home.jsp","<p>Web</p>\n");
        write("admin/home.jsp","<p>Admin</p>\n");
        run("-mark","-generate","-output:out","web/jsp/home.jsp","admin/home.jsp");
        assertTrue(read("web/jsp/home.jsp").contains("bundle='web.jsp.homeResources'"));
        assertTrue(read("admin/home.jsp").contains("bundle='admin.homeResources'"));
        assertEquals("<p>Web</p>",properties("out/web/jsp/homeResources.properties").getProperty("cmgt_web/jsp/home_0"));
        assertEquals("<p>Admin</p>",properties("out/admin/homeResources.properties").getProperty("cmgt_admin/home_0"));
    }
}
