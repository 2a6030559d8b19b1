/*
 * Reads the pixel size of every image in one directory, then rewrites the WIDTH and HEIGHT
 * attributes of <img> tags in the named JSP or HTML files whose SRC points at one of those images.
 * main turns switches into static flags and loads the static image list once, then builds a new
 * ImageFixer for each file so that each file gets its own token list. processFile runs
 * loadJspFile, fixupTokens and writeNewJspFile in that order, and all three share m_tokens. A file
 * is written back only when the joined token text differs from what is on disk.
 */
package com.selnolia.jspresourcer;

import com.selnolia.tools.config.vException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class ImageFixer {
    /**
     * Set by -images:; while it stays null, main prints usage and processes no file.
     */
    protected static String m_imagePath       = null;
    protected static boolean m_verbose        = false;
    protected static boolean m_debugging      = false;
    /**
     * With -update, mismatched sizes are rewritten or added; without it, fixImg removes both WIDTH
     * and HEIGHT from any mismatched tag.
     */
    protected static boolean m_update         = false;
    /**
     * With -report, writeNewJspFile still prints "Updating" for changed files but writes no file
     * and makes no backup.
     */
    protected static boolean m_report         = false;
    protected static boolean m_skipped        = false;

    /**
     * Stays null unless -filelist: is given; a second -filelist: replaces the first list rather
     * than adding to it.
     */
    protected static ArrayList m_fileList     = null;
    /**
     * Static and filled once by loadImages, so every per-file instance matches against the same
     * images in the same order.
     */
    protected static ArrayList m_imageList    = new ArrayList();
    /**
     * Per instance, which is why main creates a new ImageFixer for each file; reusing one would
     * write the earlier files' tokens out again.
     */
    protected ArrayList m_tokens              = new ArrayList();
    protected static File m_currentLocation   = new File(".");

    public static void usage() {
        System.out.println("Usage: java -jar ImageFixer -images:<directory name> [fileNamesList] [@<responseFile>");
        System.out.println("  -images:<name>        path to a directory that contains new image files");
        System.out.println("                        with potentially different widths and /heights");
        System.out.println("                        this program will find all references to these");
        System.out.println("                        images and fix any specified widths and heights");
        System.out.println(" ");
        System.out.println("  -update               update the sizes; if this switch is absent, then");
        System.out.println("                        width and height attributes are REMOVED; if this");
        System.out.println("                        switch is present, the then WIDTH and HEIGHT");
        System.out.println("                        attributes are updated (or added if they don't");
        System.out.println("                        exist");
        System.out.println(" ");
        System.out.println("  -report               report the files that would be changed, but don't");
        System.out.println("                        acually make any changes.");
        System.out.println(" ");
        System.out.println("  -skipped              report the files that were not changed as they occur");
        System.out.println(" ");
        System.out.println("  fileNamesList         one or more filenames");
        System.out.println(" ");
        System.out.println("  <responseFile>        the name of a file that contains filenams that");
        System.out.println("                        should be resourced, e.g @arf where arf is a file");
        System.out.println("                        containing the names of other files where each");
        System.out.println("                        line in the file is a single filename.");
    }

    /**
     * Returns true only for an unrecognised switch, after printing usage, and main then stops
     * reading switches and processes no files. Matching is by prefix, so "-verbose" also counts as
     * -v, and "-help" falls through to usage.
     */
    public static boolean processArguments(String argument) {
        boolean error = false;

        if (argument.startsWith("-images:")) {
            // Drops exactly the 8 characters of "-images:", so "-images:img" gives "img".
            m_imagePath = argument.substring(8);
        }
        else if (argument.startsWith("-report")) {
            m_report = true;
        }
        else if (argument.startsWith("-skipped")) {
            m_skipped = true;
        }
        else if (argument.startsWith("-update")) {
            m_update = true;
        }
        else if (argument.startsWith("-v")) {
            m_verbose = true;
        }
        else if (argument.startsWith("-debugging")) {
            m_debugging = true;
            m_verbose = true;
        }
        else if (argument.startsWith("-filelist:")) {
            String list = argument.substring(10);
            // Names are split on the platform path separator, so on Unix "-filelist:a.jsp:b.jsp"
            // yields a.jsp and b.jsp.
            StringTokenizer tokenizer = new StringTokenizer(list, System.getProperty("path.separator"));
            m_fileList = new ArrayList();
            while(tokenizer.hasMoreTokens()) {
                m_fileList.add(tokenizer.nextToken());
            }
        }
        else {
            usage();
            error = true;
        }

        return error;
    }

    /**
     * Appends tokens until getToken returns null. On an exception the stack trace is printed and
     * the tokens read so far stay in m_tokens, so the file is still written from that partial
     * list.
     */
    protected void loadJspFile(String fileName) {
        HtmlTokenizer tokenizer = new HtmlTokenizer();
        Token token;

        try {
            FileReader reader = new FileReader(fileName);
            BufferedReader bufferedReader = new BufferedReader(reader);

            token = null;
            while ((token = tokenizer.getToken(bufferedReader)) != null) {
                m_tokens.add(token);
            }
            bufferedReader.close();
            reader.close();
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Strips any run of quote characters from both ends of the SRC value, then returns the first
     * image whose stored name, which begins with "/", occurs anywhere in it. For example,
     * "'img/logo.gif'" becomes img/logo.gif, which contains "/logo.gif". List order decides which
     * image wins when several names match, and null means the tag is left alone.
     */
    protected ImageReference getUpdatedFile(String fileName) {
        String  name;
        int     index;

        name = fileName;
        while ((name.startsWith("\"")) || (name.startsWith("'")))
            name = name.substring(1);
        while ((name.endsWith("\"")) || (name.endsWith("'")))
            name = name.substring(0, name.length() - 1);
        for (index = 0; index < m_imageList.size(); index++) {
            ImageReference    image = (ImageReference)m_imageList.get(index);
            String            imageName = image.getName();

            if (name.endsWith(imageName))
                return image;
            if (name.indexOf(imageName) >= 0)
                return image;
        }

        return null;
    }

    /**
     * Trims non-digit characters from both ends, so "\"120px\"" gives 120 and "-5" gives 5. Null
     * returns defaultValue, but a value with no digits at all returns 0. Non-digits in the middle,
     * as in "12.5", reach Integer.parseInt and throw NumberFormatException.
     */
    protected int parseNumber(String number, int defaultValue) {
        String  value = number;

        if (value == null)
            return defaultValue;

        while ((value.length() > 0) && ((value.charAt(0) < '0') || (value.charAt(0) > '9')))
            value = value.substring(1);
        while ((value.length() > 0) && ((value.charAt(value.length() - 1) < '0') || (value.charAt(value.length() - 1) > '9')))
            value = value.substring(0, value.length() - 1);

        /* see if we got anything of use */
        if (value.length() > 0) {
            return Integer.parseInt(value);
        }
        else {
            return 0;
        }
    }

    protected void fixImg(Token token) throws vException {
        String        tag;
        ArrayList     attributes;
        String        widthString;
        String        heightString;
        ImageReference    image;

        /* see if we got all our attributes... */
        tag = token.getHtmlTagName();
        attributes = token.getHtmlAttributes();
        if ((tag == null) || (attributes == null)) {
            System.err.println("IMAGE TAG ERROR: no attribute in '" + token.getText() + "'");
            return;
        }

        /* get the desired file name */
        String srcFileName = token.getHtmlAttribute("SRC");
        // A SRC that matches no loaded image is skipped without a message; only a missing SRC is
        // reported.
        if ((srcFileName == null) || ((image = getUpdatedFile(srcFileName)) == null)) {
            if (srcFileName == null) {
                System.err.println("IMAGE TAG ERROR: no SRC attribute in '" + token.getText() + "'");
            }
            return;
        }

        /* get both the widghts */
        widthString = token.getHtmlAttribute("WIDTH");
        heightString = token.getHtmlAttribute("HEIGHT");
        // A missing attribute defaults to the image's real size, so it never causes a change on
        // its own. An empty or non-numeric one gives 0, which differs from the real size and does
        // cause a change.
        int width = parseNumber(widthString, image.getWidth());
        int height = parseNumber(heightString, image.getHeight());
        // Example: the image is 100x50 and the tag has WIDTH="120" and no HEIGHT. Width 120
        // differs from 100, so -update writes WIDTH="100" and adds HEIGHT="50", while without
        // -update both attributes are removed.
        if ((width != image.getWidth()) || (height != image.getHeight())) {
            if (m_update) {
                // Keeps the quote style: double quotes when the attribute was absent or
                // double-quoted, and single quotes otherwise, which includes unquoted values.
                if ((widthString == null) || (widthString.startsWith("\"")))
        	       token.setHtmlAttribute("WIDTH", "\"" + image.getWidth() + "\"");
                else
        	       token.setHtmlAttribute("WIDTH", "'" + image.getWidth() + "'");

                if ((heightString == null) || (heightString.startsWith("\"")))
        	        token.setHtmlAttribute("HEIGHT", "\"" + image.getHeight() + "\"");
                else
        	        token.setHtmlAttribute("HEIGHT", "'" + image.getHeight() + "'");
            }
            else {
                token.removeHtmlAttribute("WIDTH");
                token.removeHtmlAttribute("HEIGHT");
            }
            // writeNewJspFile emits token.getText(), so the rewritten text must end up in the
            // token. The debugging branch prints the old and new tag and then stores the new text
            // with setText.
            if (m_debugging) {
                String newText = token.getUpdatedHtmlText(false);
                System.out.println("< " + token.getText());
                System.out.println("> " + newText);
                token.setText(newText);
            }
            else {
                token.getUpdatedHtmlText(true);
            }
        }
    }

    /**
     * A vException from fixImg stops the loop at that tag. processFile catches it and still writes
     * the file, so tags fixed before it keep their changes.
     */
    protected void fixupTokens() throws vException {
        int           index;
        Token         token;
        String        tag;

        // Only TOK_HTML tokens whose text starts with "<img " are fixed. The test is
        // case-insensitive, but it needs a single space right after "img".
        for (index = 0; index < m_tokens.size(); index++) {
            token = (Token)m_tokens.get(index);
            tag = token.getText().toLowerCase();
            if (token.getType() == Token.TOK_HTML) {
                if (tag.startsWith("<img ")) {
                    /* we got an image tag!!! */
                    fixImg(token);
                }
            }
        }
    }

    /**
     * Returns null on any failure, such as a missing file; writeNewJspFile reports that as "does
     * not exist". The text is read in chunks of 8192 characters until read returns -1.
     */
    private String readFile(String filename) {
        StringBuffer    buffer = new StringBuffer();
        FileReader      reader;
        char[]          charBuffer;
        int             charsRead;
        String          results = null;

        try {
            reader = new FileReader(filename);
            charBuffer = new char[8192];

            while((charsRead = reader.read(charBuffer)) > 0) {
                buffer.append(charBuffer, 0, charsRead);
            }
            reader.close();
            results = buffer.toString();
        } catch(Exception ex) {
        }

        return results;
    }

    /**
     * Failures are only printed and are not passed to the caller, so writeNewJspFile carries on as
     * if the write succeeded.
     */
    private void writeFile(String filename, String contents) {
        FileWriter writer;

        try {
            writer = new FileWriter(filename);
            writer.write(contents);
            writer.flush();
            writer.close();
        } catch(Exception ex) {
            System.out.println("ERROR: Bean generator unable to write to file '" + filename + "'");
        }
    }

    /* wirte the contents of the tokens to a new jsp file */
    protected void writeNewJspFile(String fileName) {
        PrintWriter writer;
        StringWriter    stringWriter;
        String          newFile;
        String          oldFileName = fileName + ".bak";

        File backupFile = new File(oldFileName);
        File originalFile = new File(fileName);

        // The original text is used both to check that the file exists and to decide whether
        // anything changed.
        String originalFileContents = readFile(originalFile.getPath());
        FileWriter originalFileWriter = null;

        try {
            if (originalFileContents != null) {
                stringWriter = new StringWriter(8192);
                writer = new PrintWriter(stringWriter);
                for (int index = 0; index < m_tokens.size(); index++) {
                    Token token = (Token)m_tokens.get(index);
                    writer.write(token.getText());
                }
                writer.close();

                newFile = stringWriter.getBuffer().toString();

                // Identical text means no backup and no write; the file's timestamp stays as it
                // was.
                if ((originalFileContents.length() == newFile.length()) && originalFileContents.equals(newFile)) {
                    if (m_skipped) {
                        System.out.println("Skipping " + originalFile.getPath());
                    }
                    return;
                } else {
                    System.out.println("Updating " + originalFile.getPath());
                }

                // -report stops here after printing "Updating". Otherwise the old .bak is deleted
                // and the original is renamed to .bak before the new text is written. In debugging
                // mode the original is left alone and the new text goes to a fresh .bak.
                if (!m_report) {
                    if (!m_debugging) {
                        backupFile.delete();
                        originalFile.renameTo(backupFile);
                        // This opens and truncates the file, and the stream is closed below.
                        // writeFile then opens the same path a second time to write the content.
                        originalFileWriter = new FileWriter(fileName);
                    } else {
                        backupFile.delete();
                        originalFileWriter = new FileWriter(fileName + ".bak");
                    }
                    originalFileWriter.close();
                    // In debugging mode backupFile's path is fileName + ".bak", the same file
                    // opened just above.
                    writeFile(m_debugging ? backupFile.getPath() : originalFile.getPath(), newFile);
                }
            } else {
                System.err.println("ERROR: " + fileName + " does not exist");
            }
        } catch(Exception ex) {
            // Any exception during the backup or rename step is printed, and main goes on to the
            // next file.
            System.out.println("failed!");
            ex.printStackTrace();
            System.out.println();
        }
    }

    /* load all the images and determine width and height */
    protected static void loadImages() {
        // list() returns null when the path is missing or not a directory; that is reported and
        // no image is loaded. Images that fail to load are skipped without a message.
        File imageDirectory = new File(m_imagePath);
        String []imageFiles = imageDirectory.list();
        int index;
        if (imageFiles == null) {
            System.err.println("ERROR: " + m_imagePath + " is not a directory");
            return;
        }
        for (index = 0; index < imageFiles.length; index++) {
            String imageName = imageFiles[index];

            // The suffix test is case-sensitive, so a file named LOGO.GIF is not loaded. Each path
            // is built by joining the directory and the name with "/".
            if ((imageName.endsWith(".gif") || imageName.endsWith(".jpg") ||
                    imageName.endsWith(".jpeg") || imageName.endsWith(".png"))) {
                try {
                    /* create an instance of each image */
                    m_imageList.add(new ImageReference(m_imagePath + "/" + imageFiles[index]));
                } catch(Exception innerEx) {
                }
            }
        }
    }

    /**
     * Writing runs even after a vException, so the tokens seen up to that point are still compared
     * with the file and saved.
     */
    public void processFile(String fileName) {
        try {
            loadJspFile(fileName);
            fixupTokens();
        } catch(vException ex) {
        }

        writeNewJspFile(fileName);
    }

    public static void main(String []args) {
        int     index;
        boolean done;

        done = false;
        if ((args == null) || (args.length == 0)) {
            // With no arguments the program only prints usage and exits.
            ImageFixer.processArguments("-help");
        }
        else {
            /* first we have to check for command line options */
            for (index = 0; (index < args.length) && (!done); index++) {
                // An empty argument makes charAt(0) throw StringIndexOutOfBoundsException.
                if (args[index].charAt(0) == '-') {
                    /* we have processing instructions */
                    done = ImageFixer.processArguments(args[index]);
                }
            }

            // Checked after all switches have been read, so -images: may come anywhere on the
            // command line.
            if (m_imagePath == null) {
                System.out.println("ERROR: please specify and images directory!");
                ImageFixer.usage();
            }
            else {
                /* load all the image sizes */
                ImageFixer.loadImages();

                /* process the files given with -filelist, unless a switch was unknown */
                if ((m_fileList != null) && (!done)) {
                    for (index = 0; index < m_fileList.size(); index++) {
                        (new ImageFixer()).processFile((String)m_fileList.get(index));
                    }
                }

                // This loop shares the done flag with the switch pass and with response-file
                // reading. An unknown switch therefore stops all files, although the images have
                // already been loaded.
                for (index = 0; (index < args.length) && (!done); index++) {
                    if (args[index].charAt(0) != '-') {
                        if (args[index].charAt(0) != '@') {
                            (new ImageFixer()).processFile(args[index]);
                        }
                        else {
                            // Drops the "@", so "@arf" reads file names from arf, one per line.
                            String fileName = args[index].substring(1);

                            /* we got file containing the file names */
                            try {
                                FileReader reader = new FileReader(fileName);
                                BufferedReader breader = new BufferedReader(reader);
                                String line = null;
                                while((!done) && ((line = breader.readLine()) != null)) {
                                    // A blank line ends this response file and, because done is
                                    // shared, also skips every later command-line argument.
                                    if (line.trim().length() == 0) {
                                        done = true;
                                    }
                                    else {
                                        ImageFixer imageFixer = new ImageFixer();
                                        // Verbose mode prints each name to both stderr and stdout.
                                        if (m_verbose) {
                                            System.err.println("Processing " + line);
                                            System.out.println("Processing " + line);
                                        }
                                        imageFixer.processFile(line);
                                    }
                                }
                                breader.close();
                            } catch(FileNotFoundException ex) {
                                System.err.println("Could not process response file '" + fileName + "'");
                            } catch(IOException ex) {
                                System.err.println("Could not process response file '" + fileName + "'");
                            }
                        }
                    }
                }
            }
        }

        // The exit status is 0 on every path, errors included. System.exit also ends the JVM while
        // AWT threads started by image loading are still running.
        System.exit(0);
    }
}
