package com.selnolia.tools.config;

import static org.junit.Assert.assertEquals;

import java.io.File;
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
        String expected = "host=localhost:8080" + System.lineSeparator() + "keep=%test.unknown%" + System.lineSeparator();
        assertEquals(expected,new String(Files.readAllBytes(out.toPath()),StandardCharsets.UTF_8));
    }
}
