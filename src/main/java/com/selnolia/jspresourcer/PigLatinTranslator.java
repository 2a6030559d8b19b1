package com.selnolia.jspresourcer;

import java.util.StringTokenizer;

/**
 * This class provides a pigLatinTranslate which translates words into pig-latin.
 * Pig Latin, also known as Pig Latin, is a simple coded language which moves the first letter of a word to the back
 * and appends "ay", in the following fashion:
 * <p/>
 * boat = oatbay apple = appleyay also = alsoyay
 * <p/>
 * words that beginn with a vowel get a "y" appended to them.
 */
class PigLatinTranslator {
    /**
     * Translates the text outside of <...> tags and copies each tag as it is. A "<" with no
     * matching ">" makes substring throw. Each fragment before a tag gets a leading space, and the
     * fragments keep their trailing spaces.
     */
    public static String translate(String phrase) {
        String translatedResult = "";
        String curPhrase = phrase;

        // first we must search for html, and translate plain text.
        int openTag = curPhrase.indexOf("<");

        while (openTag >= 0) {
            int closeTag = curPhrase.indexOf(">", openTag);
            String translatable = curPhrase.substring(0, openTag);
            String remaining = curPhrase.substring(closeTag + 1);

            translatedResult += " " + translateFragment(translatable) + curPhrase.substring(openTag, closeTag + 1);
            curPhrase = remaining;
            openTag = curPhrase.indexOf("<");
        }

        // only translate what we have left.
        translatedResult += translateFragment(curPhrase);

        return translatedResult;
    }

    /**
     * An empty string counts as a word.
     */
    private static boolean isWord(String stub) {
        for (int i = 0; i < stub.length(); i++) {
            char ch = stub.charAt(i);
            if (!((ch >= 'a' && ch <= 'z') ||
                    (ch >= 'A' && ch <= 'Z') ||
                    (ch == '-') ||
                    (ch == '\''))) {
                return false;
            }
        }

        return true;
    }

    /**
     * This method translates the passed phrase into pig-latin.
     *
     * @param phrase a String to be translated
     * @return the pig-latin equivilent of the passed phrase
     */
    public static String translateFragment(String phrase) {
        // Splits on whitespace, so the original spacing is lost and each output word ends with one
        // space. Output is all lowercase.
        phrase = phrase.toLowerCase();
        StringTokenizer pigLatinTokenizer = new StringTokenizer(phrase);
        String translatedPhrase = "";

        while (pigLatinTokenizer.hasMoreTokens()) {
            String currentWord = (String) pigLatinTokenizer.nextElement();

            if (isWord(currentWord)) {
                translatedPhrase += translateWord(currentWord) + " ";
            } else if ((currentWord.length() > 1) && (isWord(currentWord.substring(1)))) {
                translatedPhrase += currentWord.substring(0, 1) + translateWord(currentWord.substring(1)) + " ";
            } else if ((currentWord.length() > 1) && (isWord(currentWord.substring(0, currentWord.length() - 1)))) {
                translatedPhrase += translateWord(currentWord.substring(0, currentWord.length() - 1)) + currentWord.substring(currentWord.length() - 1) + " ";
            } else if ((currentWord.length() > 2) && (isWord(currentWord.substring(1, currentWord.length() - 1)))) {
                translatedPhrase += currentWord.substring(0, 1) + translateWord(currentWord.substring(1, currentWord.length() - 1)) + currentWord.substring(currentWord.length() - 1) + " ";
            } else {
                translatedPhrase += currentWord + " ";   //dont translate
            }
        }

        return translatedPhrase;
    }

    /**
     * This method translates the passed word into pig-latin.
     *
     * @param input a word that is to be translated.
     * @return the pig-latin equivilent of the passed word.
     */
    private static String translateWord(String input) {
        String translatedWord = "";

        if (beginsWithVowel(input)) {
            translatedWord = input + "y";
        } else if (beginsWithPrefix(input) && (input.length() > 3)) {
            translatedWord = input.substring(2) + input.substring(0, 2);
        } else {
            translatedWord = input.substring(1) + input.charAt(0);
        }

        return translatedWord + "ay";
    } //translateWord


    private static boolean beginsWithVowel(String input) {
        return ((input.charAt(0) == 'a') ||
                (input.charAt(0) == 'e') ||
                (input.charAt(0) == 'i') ||
                (input.charAt(0) == 'o') ||
                (input.charAt(0) == 'u'));
    }


    private static boolean beginsWithPrefix(String input) {
        String lowerCaseInput = input.toLowerCase();

        return (lowerCaseInput.startsWith("bl") ||
                lowerCaseInput.startsWith("pl") ||
                lowerCaseInput.startsWith("br") ||
                lowerCaseInput.startsWith("pr") ||
                lowerCaseInput.startsWith("ch") ||
                lowerCaseInput.startsWith("sh") ||
                lowerCaseInput.startsWith("cl") ||
                lowerCaseInput.startsWith("sl") ||
                lowerCaseInput.startsWith("cr") ||
                lowerCaseInput.startsWith("sp") ||
                lowerCaseInput.startsWith("dr") ||
                lowerCaseInput.startsWith("sr") ||
                lowerCaseInput.startsWith("fl") ||
                lowerCaseInput.startsWith("st") ||
                lowerCaseInput.startsWith("fr") ||
                lowerCaseInput.startsWith("th") ||
                lowerCaseInput.startsWith("gl") ||
                lowerCaseInput.startsWith("tr") ||
                lowerCaseInput.startsWith("gr") ||
                lowerCaseInput.startsWith("wh") ||
                lowerCaseInput.startsWith("kl") ||
                lowerCaseInput.startsWith("wr") ||
                lowerCaseInput.startsWith("ph"));
    }
}
