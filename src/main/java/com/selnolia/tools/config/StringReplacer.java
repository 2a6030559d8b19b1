/*
 * Loads a text file into a vList, one vObject per line with the line held as its name, expands
 * %name% tokens in each line from a vAssociationSet, and writes the lines to another file. The
 * calls go constructor, then replaceStrings, then updateFile; ProcessString expands a single
 * string with no file at all. A failed load sets fileContents to null, which turns processFile and
 * updateFile into no-ops.
 */
package com.selnolia.tools.config;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;

public class StringReplacer
{
  /**
   * Null after a failed load or when the no-argument constructor is used.
   */
  private vList fileContents = null;
  private vAssociationSet props = null;

//-----------------------------------------------------------------------
   public StringReplacer(String fileName)
{
   	  fileContents = new vList();
      loadFile(fileName);
}

//-----------------------------------------------------------------------
   public StringReplacer()
{
}

//-----------------------------------------------------------------------
   public void replaceStrings(vAssociationSet sList)
{
   	  props = sList;
   	  processFile();
}

//-----------------------------------------------------------------------
   public String ProcessString(
   	vAssociationSet sList, 
   	String tmpStr)
{
   	  props = sList;
   	  return(processLine(tmpStr));
}

//-----------------------------------------------------------------------
   public void updateFile(String fileName)
{
	// A template that could not be read leaves the output file as it was.
	if (fileContents == null)
		return;
	try {
   	  FileOutputStream fos = 
   	  	new FileOutputStream(fileName);

	  // PrintStream records write errors instead of throwing, so the catch below mainly sees the
	  // output file failing to open.
	  PrintStream ps = 
	  	new PrintStream(fos);

   	  for (int i = 0 ; i < fileContents.count() ; i++)
   	  {
   	  	  ps.println(fileContents.find(i).Name());
   	  }

   	  ps.close();
   	  fos.close();
	} catch (IOException e) {
		System.out.println(
			"File: '" + 
			fileName + 
			"' could not be written.");
	}
}

//-----------------------------------------------------------------------
   private void readInput(InputStream is)
{
	try {
		boolean done = false;
		String line;

		// Decodes with the platform default charset; a read error ends reading and keeps the lines
		// already read.
		InputStreamReader isr = 
	  		new InputStreamReader(is);

		BufferedReader br = 
	  		new BufferedReader(isr);
	  		
	  	while (!done)
	  	{
	  		if ((line = br.readLine()) != null)
	  		{
	  			vObject obj = new vObject(line);
    		    // Each insert leaves the cursor on the new last line, so insertAfter appends in
    		    // file order.
    		    fileContents.insertAfter(obj);
	  		}
	  		else
			{
  				done = true;
	  		}
	  	}
	} catch (IOException e) {
	}
}

//-----------------------------------------------------------------------
   private void loadFile(String fileName)
{
	try {
      FileInputStream fis = 
      new FileInputStream(fileName);

	  readInput(fis);

		fis.close();
	} catch (FileNotFoundException e) {
		// Both a missing file and any other failure print the same message and drop fileContents,
		// so updateFile writes nothing.
		System.out.println(
			"File: '" + 
			fileName + 
			"' could not be found.");
		fileContents = null;
	} catch (Exception e) {
		System.out.println(
			"File: '" + 
			fileName + 
			"' could not be found.");
		fileContents = null;
	}
}

//-----------------------------------------------------------------------
   private String processLine(String tmpStr)
{
   	boolean notDone;
   	int i = 0;

	// Replace %name% occurrences one at a time until none are left.
	do {
		notDone = false;
		i = 0;

		// Each pass restarts at the first property and stops at the first token it replaces; the
		// outer loop ends after a pass replaces nothing. With A=x and the line %A%-%A%, the passes
		// give x-%A%, then x-x, then no change.
		while (i < props.getPropertyCount() && 
			!notDone)
		{
			// A value that is not a string makes getStringProperty throw vException, and that
			// property is skipped.
			try {
				String oldStr = 
					new String(
						"%" + 
						props.getPropertyName(i) + 
						"%"
					);

				String newStr = 
					props.getStringProperty(i);

				int loc;
										
				// Replaced text is scanned again on later passes, so a value that holds another
				// token is expanded too.
				if ((loc = tmpStr.indexOf(oldStr)) >= 0)
				{
				    String beforeToken = 
				    	tmpStr.substring(0, loc);

					String afterToken = 
						tmpStr.substring(
							loc + 
							oldStr.length()
						);

					tmpStr = beforeToken + 
							newStr + 
							afterToken;

 					notDone = true;	
				}
			} catch (vException e) {
			}

			i++;
		}
	} while (notDone == true);

	return(tmpStr);
}

//-----------------------------------------------------------------------
   private void processFile()
{
   	  String tmpStr;

   	  for (int j = 0 ; (fileContents != null) && (j < fileContents.count()) ; j++)
   	  {
   	  	  vObject tmpObj = 
   	  	  	fileContents.find(j);

   	  	  tmpStr = tmpObj.Name();

   	  	  tmpObj.SetName(
   	  	  	processLine(tmpStr)
   	  	  );
   	  }
}

}
