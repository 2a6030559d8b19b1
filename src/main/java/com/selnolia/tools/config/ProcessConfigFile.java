/*
 * Copies the template file named by the first argument to the file named by the second, replacing
 * each %name% token with the value of the JVM system property of that name. getProps copies all
 * system properties into a vAssociationSet, and StringReplacer reads that set.
 */
package com.selnolia.tools.config;

import java.util.Enumeration;
import java.util.Properties;

public class ProcessConfigFile
{

//-----------------------------------------------------------------------
 private static vAssociationSet getProps()
{
	Properties systemProps = System.getProperties();
	vAssociationSet props = new vAssociationSet();

	Enumeration e = systemProps.propertyNames();

	while(e.hasMoreElements())
	{
		String name = (String) e.nextElement();

		props.setProperty(
			name, 
			(String)systemProps.get(name)
		);
	}

	return props;
}

//-----------------------------------------------------------------------
   public static void main(String[] args)
{
   	   // Any other argument count does nothing.
   	   if (args.length == 2)
   	   {
   	      StringReplacer sr = new StringReplacer(args[0]);

	   	  sr.replaceStrings(getProps());
	   	  sr.updateFile(args[1]);
   	   }
}

}
