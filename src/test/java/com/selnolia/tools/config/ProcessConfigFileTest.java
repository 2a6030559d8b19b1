/*
 * Runs ProcessConfigFile's main in this JVM with a template path and an output path. The first
 * test shows %name% placeholders filled from system properties, unknown names left as written and
 * lines ended with the platform line separator. The second shows that a missing template, or an
 * output in a missing folder, is reported on System.out, and that an existing output file is left
 * as it was.
 */
package com.selnolia.tools.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ProcessConfigFileTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void fillsNamesFromSystemPropertiesAndLeavesUnknownOnes() throws Exception
    {
        File template = folder.newFile("template.txt");
        File out = new File(folder.getRoot(),"out.txt");
        Files.write(template.toPath(),"host=%test.host%:%test.port%\nkeep=%test.unknown%\n".getBytes(StandardCharsets.UTF_8));
        // The properties are set only around the call and cleared in finally, so other tests in
        // the same JVM do not see them.
        System.setProperty("test.host","localhost");
        System.setProperty("test.port","8080");
        try
        {
            ProcessConfigFile.main(new String[] {template.getPath(),out.getPath()});
        }
        finally
        {
            System.clearProperty("test.host");
            System.clearProperty("test.port");
        }
        // The template uses \n, but the output ends each line with the platform's separator.
        String expected = "host=localhost:8080" + System.lineSeparator() + "keep=%test.unknown%" + System.lineSeparator();
        assertEquals(expected,new String(Files.readAllBytes(out.toPath()),StandardCharsets.UTF_8));
    }

    @Test
    public void unreadableTemplateOrUnwritableOutputIsReported() throws Exception
    {
        File out = folder.newFile("out.txt");
        Files.write(out.toPath(),"kept\n".getBytes(StandardCharsets.UTF_8));
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        // Messages go to System.out, so it is swapped for a buffer and put back in finally.
        System.setOut(new PrintStream(buffer,true,"UTF-8"));
        try
        {
            // The template is missing, and out.txt must still read kept afterwards, so the output
            // is not opened or emptied before the template is found.
            ProcessConfigFile.main(new String[] {new File(folder.getRoot(),"missing.txt").getPath(),out.getPath()});
            // Here the existing out.txt serves as the template, and the output points into a
            // folder that does not exist.
            ProcessConfigFile.main(new String[] {out.getPath(),new File(folder.getRoot(),"missing/out.txt").getPath()});
        }
        finally
        {
            System.setOut(stdout);
        }
        assertEquals("kept\n",new String(Files.readAllBytes(out.toPath()),StandardCharsets.UTF_8));
        String printed = buffer.toString("UTF-8");
        assertTrue(printed,printed.contains("missing.txt' could not be found."));
        assertTrue(printed,printed.contains("out.txt' could not be written."));
    }
}
