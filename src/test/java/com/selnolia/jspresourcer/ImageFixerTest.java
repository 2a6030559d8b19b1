/*
 * Writes two generated images into an images folder under a temporary root, then writes page.jsp
 * and runs ImageFixer's main in a child JVM through JspResourcerTest.run, with that root as the
 * working directory. Afterwards the tests read back page.jsp and page.jsp.bak. Every run passes
 * -images:images first, the page name last and the test's options in between. Together the tests
 * pin down when width and height attributes are rewritten, removed or left alone, and that -report
 * and -debugging leave page.jsp as it was.
 */
package com.selnolia.jspresourcer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs ImageFixer through its own main in a child JVM. ImageReference opens an AWT Frame, so these
 * tests need an X display (the README's test command runs them under Xvfb).
 */
public class ImageFixerTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void writeImages() throws IOException
    {
        File images = folder.newFolder("images");
        // The sizes written here are what the expected pages hold: logo.png is 32 by 16 and
        // icon.gif is 7 by 9.
        ImageIO.write(new BufferedImage(32,16,BufferedImage.TYPE_INT_RGB),"png",new File(images,"logo.png"));
        ImageIO.write(new BufferedImage(7,9,BufferedImage.TYPE_BYTE_INDEXED),"gif",new File(images,"icon.gif"));
    }

    String fix(String page,String... options) throws Exception
    {
        Files.write(new File(folder.getRoot(),"page.jsp").toPath(),page.getBytes(StandardCharsets.UTF_8));
        // Two extra slots: the leading -images switch and the trailing page name.
        String[] args = new String[options.length + 2];
        args[0] = "-images:images";
        System.arraycopy(options,0,args,1,options.length);
        args[args.length - 1] = "page.jsp";
        // run asserts that the child exits with 0, so a crash in the tool fails the test even when
        // the page looks right.
        return JspResourcerTest.run(folder.getRoot(),"com.selnolia.jspresourcer.ImageFixer",args);
    }

    String read(String name) throws IOException
    {
        return new String(Files.readAllBytes(new File(folder.getRoot(),name).toPath()),StandardCharsets.UTF_8);
    }

    /**
     * The first tag has upper-case names and both sizes wrong. The second has the right width of 7
     * but a wrong height. The third points outside the images folder.
     */
    static final String PAGE =
        "<p><IMG SRC=\"images/logo.png\" WIDTH=\"1\" HEIGHT=\"2\"></p>\n" +
        "<img src=\"images/icon.gif\" width=\"7\" height=\"40\" alt=\"x\">\n" +
        "<img src=\"other.png\" width=\"3\" height=\"3\">\n";

    @Test
    public void updateRewritesSizesOfKnownImages() throws Exception
    {
        fix(PAGE,"-update");
        // With -update, attribute names keep their case, icon.gif keeps its width of 7 while only
        // the height becomes 9, and other.png is untouched.
        assertEquals("<p><IMG SRC=\"images/logo.png\" WIDTH=\"32\" HEIGHT=\"16\"></p>\n" +
                     "<img src=\"images/icon.gif\" width=\"7\" height=\"9\" alt=\"x\">\n" +
                     "<img src=\"other.png\" width=\"3\" height=\"3\">\n",read("page.jsp"));
        // The .bak file holds the page as it was before the rewrite.
        assertEquals(PAGE,read("page.jsp.bak"));
    }

    @Test
    public void withoutUpdateWrongSizesAreRemoved() throws Exception
    {
        fix(PAGE);
        // Without -update, both width and height are dropped from a tag whose size is wrong, even
        // though icon.gif's width of 7 was correct.
        assertEquals("<p><IMG SRC=\"images/logo.png\"></p>\n" +
                     "<img src=\"images/icon.gif\" alt=\"x\">\n" +
                     "<img src=\"other.png\" width=\"3\" height=\"3\">\n",read("page.jsp"));
    }

    @Test
    public void reportWritesNothing() throws Exception
    {
        // -report wins over -update: the Updating line is printed, but neither the page nor a .bak
        // is written.
        String output = fix(PAGE,"-report","-update");
        assertTrue(output,output.contains("Updating page.jsp"));
        assertEquals(PAGE,read("page.jsp"));
        assertFalse(new File(folder.getRoot(),"page.jsp.bak").exists());
    }

    @Test
    public void imageSizeIsKnownWhenTheReferenceIsBuilt()
    {
        // The constructor takes a path string, and the size can be read straight after
        // construction with no other call.
        ImageReference image = new ImageReference(new File(folder.getRoot(),"images/logo.png").getPath());
        assertEquals(32,image.getWidth());
        assertEquals(16,image.getHeight());
    }

    @Test
    public void selfClosingTagKeepsOneSlash() throws Exception
    {
        // In both modes the space before the closing slash goes, giving "/>".
        fix("<img src=\"images/logo.png\" width=\"1\" height=\"2\" />\n","-update");
        assertEquals("<img src=\"images/logo.png\" width=\"32\" height=\"16\"/>\n",read("page.jsp"));
        fix("<img src=\"images/logo.png\" width=\"1\" />\n");
        assertEquals("<img src=\"images/logo.png\"/>\n",read("page.jsp"));
    }

    @Test
    public void unreadableTagsImagesAndFoldersAreLeftAlone() throws Exception
    {
        Files.write(new File(folder.getRoot(),"images/broken.png").toPath(),"not an image".getBytes(StandardCharsets.UTF_8));
        // Three cases. A tag holding the empty unquoted value alt= is left as is. An image file
        // that cannot be read as an image is left as is. A readable image with only a width gets
        // width 32 and a HEIGHT attribute added in upper case, even though the tag is in lower
        // case.
        String page = "<img src=\"images/logo.png\" width=\"1\" alt=>\n" +
                      "<img src=\"images/broken.png\" width=\"1\">\n" +
                      "<img src=\"images/logo.png\" width=\"1\">\n";
        fix(page,"-update");
        assertEquals("<img src=\"images/logo.png\" width=\"1\" alt=>\n" +
                     "<img src=\"images/broken.png\" width=\"1\">\n" +
                     "<img src=\"images/logo.png\" width=\"32\" HEIGHT=\"16\">\n",read("page.jsp"));

        // A missing images folder is reported as an error and the page is kept, yet the child
        // still exits with 0, which run asserts.
        String output = fix(PAGE,"-images:missing");
        assertTrue(output,output.contains("ERROR: missing is not a directory"));
        assertEquals(PAGE,read("page.jsp"));
    }

    @Test
    public void unknownSwitchProcessesNoFileList() throws Exception
    {
        // An unknown switch means the file named by -filelist is not processed, even though
        // -filelist came before it.
        fix(PAGE,"-filelist:page.jsp","-bogus");
        assertEquals(PAGE,read("page.jsp"));
    }

    @Test
    public void debuggingLeavesThePageAndPutsTheChangesInTheBak() throws Exception
    {
        // With -debugging, the new lines are printed after '> ' and the rewritten page goes into
        // the .bak file, while page.jsp keeps its old text.
        String output = fix(PAGE,"-update","-debugging");
        assertTrue(output,output.contains("> <IMG SRC=\"images/logo.png\" WIDTH=\"32\" HEIGHT=\"16\">"));
        assertEquals(PAGE,read("page.jsp"));
        assertTrue(read("page.jsp.bak").startsWith("<p><IMG SRC=\"images/logo.png\" WIDTH=\"32\" HEIGHT=\"16\">"));
    }
}
