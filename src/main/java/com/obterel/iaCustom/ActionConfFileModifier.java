package com.obterel.iaCustom;

import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Rewrites the file named by $USER_CONF_FILE$ in place. Comment and blank lines are dropped,
 * installer variables are resolved, and every backslash gets a slash after it.
 */
public class ActionConfFileModifier extends CustomCodeAction {

    public void install(InstallerProxy ip) throws InstallException {

        String pathConf;
        final String IA_USER_CONF_FILE = "$USER_CONF_FILE$";

        pathConf = ip.substitute(IA_USER_CONF_FILE);
        
        try {
            // Phase 1. Read installed file
            String[] contents = readContents(ip, pathConf);

            // Phase 2. Write modified content to installed file; a file of only comment and blank
            // lines (no entries read) is left as it is
            if (contents != null)
                writeContents(contents, pathConf);

        } catch (java.io.IOException ex) {
            // Failures are only logged, so installation continues. A read failure leaves the file
            // untouched, but a write failure can leave it truncated, since writeContents empties
            // it on open.
            Logger.getLogger(ActionConfFileModifier.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public void uninstall(UninstallerProxy up) throws InstallException {
    }

    public String getInstallStatusMessage() {
        return "My Action";
    }

    public String getUninstallStatusMessage() {
        return "My Action";
    }

    /**
     * Reads lines from the passed Resource file and returns an array of String, where each entry in the array contains a single line from the Resource file.
     *
     * @param resourceFile -
     *            The name of the Resource file to be read.
     * @return A contents of the Resource file (String array)
     * @exception java.io.IOException
     *                If a read error occurs
     */
    public static String[] readContents(InstallerProxy ip, String resourceFile) throws java.io.IOException {

        String[] result = null;
        BufferedReader resourceReader = new BufferedReader(new FileReader(resourceFile));
        try {
            result = readEntries(ip, resourceReader);
        } finally {
            resourceReader.close();
        }
        return result;
    }

    /**
     * Read each entry from the passed BufferedReader, and store those entries in a String array. This method is declared private because it should only be called from within this class.
     *
     * @param resourceReader -
     *            A BufferedReader wrapped around a Reader for the Resource file.
     * @return A String array containing the contents of the Resource file
     * @exception java.io.IOException
     *                If a read error occurs
     */
    private static String[] readEntries(InstallerProxy ip, BufferedReader resourceReader) throws java.io.IOException {

        String resourceEntry;
        ArrayList<String> resourceContents = new ArrayList<String>();
        String[] returnArray = null;

        try {
            // Lines are trimmed before the test, so indented "#" lines are dropped too.
            // Substitution runs before the backslash step, so backslashes from resolved values are
            // changed as well: "dir=$USER_INSTALL_DIR$" resolving to C:\App becomes "dir=C:\/App".
            while ((resourceEntry = resourceReader.readLine()) != null) {
                
                 // trim text
                resourceEntry = resourceEntry.trim();
               
                // skip comments and empty lines
                if (!(resourceEntry.startsWith("#") || resourceEntry.equals(""))) { 
                    
                    // replace the variable
                    resourceEntry = ip.substitute(resourceEntry);
                    
                    // replace each backslash with backslash-slash
                    resourceEntry = resourceEntry.replace("\\", "\\/");

                    // accept all entries
                    resourceContents.add(resourceEntry);
                }
            }
        }
        catch (java.io.IOException ioe) {
            // Only the message is carried over; the caught exception is not chained as the cause.
            throw new java.io.IOException(ioe.getMessage());
        }

        // Don't want to create a zero-length array if we're unable to read any entries
        if (!resourceContents.isEmpty()) {
            // Returns null, not an empty array, when every line is a comment or blank; install
            // then leaves the file unwritten.
            returnArray = new String[resourceContents.size()];
            returnArray = resourceContents.toArray(returnArray);
        }

        return returnArray;
    }

    /**
     * Writes the passed String array to the file specified by the second argument.
     *
     * @param contents -
     *            The contents that should be written to the Resource file
     * @param resourceFile -
     *            The name of the Resource file to be written
     * @exception java.io.IOException
     *                If a write error occurs
     */
    public static void writeContents(String[] contents, String resourceFile) throws java.io.IOException {

        // Append false empties the file as it opens, so the earlier contents are gone before any
        // line is written.
        BufferedWriter resourceWriter = new BufferedWriter(new FileWriter(resourceFile, false));

        for (String resourceEntry : contents) {
            resourceWriter.write(resourceEntry);
            // Every line, the last included, ends with "\n" whatever the platform's separator.
            resourceWriter.write("\n");
        }

        resourceWriter.close();
    }
}
