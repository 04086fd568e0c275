/*
 * Wraps the external Jad executable as a command-line front end: main parses arguments into static
 * fields, process runs the tool, and main may then start a viewer on the result. For an archive
 * source, setDefaultOutput picks a cache folder, unpack extracts the archive's class entries there
 * and swaps that folder in as the source, so the tool sees a plain directory. Output and unpack
 * folders sit under one temp root, named from the source file name plus its modification time, and
 * clean trims them to byte limits, oldest first. The fields are set by init and setDefaultOutput
 * and then changed by unpack, so init must run before process.
 */
package com.dralerix;

import com.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class JadFrontEnd {

    /**
     * Matched against the end of the source name only and case-sensitively, so APP.JAR is not
     * treated as an archive.
     */
    private static final String[] ARCHIVE_EXT = { ".rar", ".zip", ".jar", ".ear", ".war" };

    /**
     * System property names read in init for the default launcher when -l is given without an
     * application.
     */
    private static final String FOLDER_LAUNCHER = "dralerix.folder.launcher";

    private static final String FILE_LAUNCHER = "dralerix.file.launcher";

    /**
     * Property naming the temp root; when unset, setDefaultOutput uses java.io.tmpdir plus a
     * dralerix folder.
     */
    private static final String TEMP = "dralerix.temp";

    /**
     * Byte limit for the folder holding output folders; any negative value, such as the default
     * -1, turns trimming off because callers test for >= 0.
     */
    private static long outputLimit = Long.parseLong(System.getProperty("dralerix.output.limit", "-1"));

    /**
     * Same rule, applied to the folder holding unpacked archives.
     */
    private static long tempoutLimit = Long.parseLong(System.getProperty("dralerix.tempout.limit", "-1"));

    private static String jadExe = System.getProperty("dralerix.jadexe", "Jad.exe");

    /**
     * Passed to the tool verbatim; the -s value here also decides which extension getExtension
     * expects on the result file, java by default.
     */
    private static String params = System.getProperty("dralerix.params",
            "-r -s java -lnc -nocast -safe -o -b -lradix16 -space "
                    + "-dead -ff -noctor -nonlb -t2");

    /**
     * Keys written to the .jcext file by createDotJcext, encoded with the platform default
     * charset.
     */
    private static byte[] TIME_STAMP = "time_stamp".getBytes();

    private static byte[] SOURCE = "source".getBytes();

    private static byte[] UNPACKED = "unpacked".getBytes();

    private static boolean jadDebug = false;

    /**
     * Set by -l; main then starts launchApp with the result path as its last argument.
     */
    private static boolean launch = false;

    /**
     * Set by -r and forced on by unpack, because archive entries keep their package folders.
     */
    private static boolean recursive = false;

    /**
     * Set by -jces; makes unpack keep the archive path in tempoutput and makes process write a
     * .jcext file.
     */
    private static boolean jcextSupport = false;

    private static File source;

    private static File output;

    /**
     * Non-null only while the source is an archive; after unpack it is either null or, with -jces,
     * the archive itself.
     */
    private static File tempoutput;

    private static String launchApp;

    public static void main(String[] args) {
        Log.log("Jad Front End Version = 1.0");
        Log.log("Started in " + new File(".").getAbsolutePath());

        // Padded with spaces so that a -v standing first or last in params is found too.
        jadDebug = (" " + params + " ").indexOf(" -v ") != -1;

        String err = null;
        // With no arguments nothing is run and only the help text is printed.
        if (args.length != 0) {
            try {
                init(args);
                printThis();
            } catch (Exception e) {
                err = e.getMessage();
                // init signals a help request by throwing with the message help, so no error line
                // is printed in that case.
                if ("help".equals(err)) {
                    printHelp(null);
                    return;
                }
                Log.log(e);
            }
            if (err == null) {
                try {
                    String out = process();
                    if (launch) {
                        Log.log("Launching. Executing:\n\t" + launchApp + " " + out);
                        // The launcher is split at white space; the path stays one argument.
                        StringTokenizer app = new StringTokenizer(launchApp);
                        String[] cmd = new String[app.countTokens() + 1];
                        for (int i = 0; app.hasMoreTokens(); i++)
                            cmd[i] = app.nextToken();
                        // The result path, a folder or a single file, goes last.
                        cmd[cmd.length - 1] = out;
                        Runtime.getRuntime().exec(cmd);
                    }
                    return;
                } catch (Exception e) {
                    Log.log(e);
                    err = e.getMessage();
                }
            }
        }
        // Reached on any argument or run failure, and then the error is printed before the help.
        printHelp(err);
    }

    /**
     * Parses flags in any order. -o and -l take their values joined to the flag, as in -oC:\out or
     * -lnotepad.exe. The first other argument becomes the source and must exist, and a second
     * unrecognised argument fails.
     */
    private static void init(String[] args) throws Exception {
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            if ("-h".equals(arg) || "--help".equals(arg) || "?".equals(arg) || "/?".equals(arg)) {
                throw new Exception("help");
            } else if (arg.startsWith("-o")) {
                if (arg.length() <= 2)
                    throw new Exception("Output folder is expected after -o!");
                output = new File(arg.substring(2));
            } else if (arg.startsWith("-l")) {
                launch = true;
                if (arg.length() != 2) {
                    launchApp = arg.substring(2);
                }
            } else if ("-r".equals(arg)) {
                recursive = true;
            } else if ("-jces".equals(arg)) {
                jcextSupport = true;
            } else {
                if (source == null) {
                    source = new File(arg);
                    if (!source.exists()) {
                        throw new Exception("Source file " + source + " doesn't exist!");
                    }
                } else {
                    throw new Exception("\"" + arg + "\" can't be interpreted!");
                }
            }
        }
        // With no source, the current folder is processed.
        if (source == null) {
            source = new File(".");
        }
        // Must run before the launcher choice below because it sets tempoutput for archives, which
        // get unpacked into a folder and so get the folder launcher.
        setDefaultOutput();
        if (launch && launchApp == null) {
            if (source.isDirectory() || tempoutput != null) {
                launchApp = System.getProperty(FOLDER_LAUNCHER, "explorer.exe");
            } else {
                launchApp = System.getProperty(FILE_LAUNCHER, "notepad.exe");
            }
        }
    }

    /**
     * Acts only when the source is an archive. The cache folder name comes from fileUID, so a
     * changed archive gets a new folder and an unchanged one reuses its earlier extraction.
     */
    private static void unpack() throws Exception {
        if (tempoutput != null) {
            // This first trim drops old unpack folders before new data is written.
            if (tempoutLimit >= 0) {
                clean(new File(tempoutput.getParent()), tempoutLimit, null);
            }
            try {
                String tmpName = tempoutput.getAbsolutePath();
                if (!tempoutput.exists()) {
                    tempoutput.mkdirs();
                    ZipInputStream in = new ZipInputStream(new FileInputStream(source));
                    try {
                        byte[] buff = new byte[4096];
                        ZipEntry e;
                        while ((e = in.getNextEntry()) != null) {
                            String cur = tmpName + File.separatorChar + e.getName();
                            FileOutputStream out = null;
                            try {
                                // Only class entries whose canonical path resolves under the temp
                                // folder are written; an entry such as ../x.class is read and
                                // discarded.
                                if (isClass(cur) && isInside(tempoutput, cur)) {
                                    cur = cur.replace('/', File.separatorChar);
                                    Log.log("Extracting " + cur + "...");
                                    // Parent folders are created for each entry, since the archive
                                    // need not list directory entries before the files in them.
                                    File dir = new File(cur.substring(0, cur.lastIndexOf(File.separatorChar)));
                                    if (!dir.exists()) {
                                        dir.mkdirs();
                                    }
                                    out = new FileOutputStream(cur);
                                }
                                // The entry is read to its end either way; out stays null for
                                // skipped entries.
                                for (int l; (l = in.read(buff)) != -1;) {
                                    if (out != null) {
                                        out.write(buff, 0, l);
                                    }
                                }
                                if (out != null) {
                                    Log.log(cur + " extracted.");
                                }
                            } finally {
                                if (out != null) {
                                    out.close();
                                }
                            }
                            in.closeEntry();
                        }
                    } catch (Exception e) {
                        // A partial folder would be taken from the cache as complete later on.
                        Log.log(e);
                        delete(tempoutput);
                        throw e;
                    } finally {
                        in.close();
                    }
                } else {
                    if (!tempoutput.isDirectory()) {
                        // A file standing in the way is flagged with a marker message, which the
                        // catch below turns into a readable error.
                        throw new Exception("_mark");
                    }
                    Log.log("Already Unpacked. Use cashed.");
                }
                // This second trim keeps the folder just used.
                if (tempoutLimit >= 0) {
                    clean(new File(tempoutput.getParent()), tempoutLimit, tempoutput);
                }
                // With -jces the two are swapped, so the archive path survives for createDotJcext;
                // otherwise the archive is forgotten.
                if (jcextSupport) {
                    File tmp = tempoutput;
                    tempoutput = source;
                    source = tmp;
                } else {
                    source = tempoutput;
                    tempoutput = null;
                }
                recursive = true;
            } catch (Throwable t) {
                // Exceptions pass through, while other throwables such as errors are logged and
                // rewrapped as Exception.
                if ("_mark".equals(t.getMessage())) {
                    throw new Exception("Can't create temp directory " + tempoutput + ". It is a file!");
                } else if (t instanceof Exception) {
                    throw (Exception) t;
                }
                Log.log(t);
                throw new Exception(t.getMessage());
            }
        }
    }

    /**
     * Unpacks if needed, builds one command string for the tool, waits for it and trims the output
     * root. Returns the path to hand to a launcher: the output folder for a folder source,
     * otherwise the single result file.
     */
    private static String process() throws Exception {
        unpack();
        if (outputLimit >= 0) {
            // Before the run, the limit is lowered by the size of the source class files to leave
            // room for the new output; a limit of 10000 with 3000 bytes of classes trims the root
            // to 7000, keeping output.
            clean(new File(output.getParent()), outputLimit - getSize(source, ".class"), output);
        }
        String cmd = jadExe + " " + params + " -d \"" + output + "\" \"" + source.getAbsolutePath();
        if (source.isDirectory()) {
            cmd = cmd + (recursive ? "/**" : "") + "/*.class\"";
        } else {
            cmd = cmd + '"';
        }
        // Both slash kinds become the platform separator, which also affects any slashes in jadExe
        // or params.
        cmd = cmd.replace('\\', File.separatorChar).replace('/', File.separatorChar);
        Log.log("Executing ...\n\t" + cmd);
        Process decompiler = Runtime.getRuntime().exec(cmd);

        // The error stream is drained on its own thread, so the child cannot block on a full pipe
        // while waitFor waits.
        new Reader(decompiler.getErrorStream()).start();
        decompiler.waitFor();

        Log.log("Executed. Exit value = " + decompiler.exitValue());

        if (outputLimit >= 0) {
            clean(new File(output.getParent()), outputLimit, output);
        }
        if (jcextSupport)
            createDotJcext();
        if (source.isDirectory()) {
            return output.getAbsolutePath();
        } else {
            String name = source.getName();
            // The expected name swaps the extension; with the default params, Foo.class becomes
            // Foo.java, because getExtension reads the -s value from the full command, params
            // included.
            String clsName = name.substring(0, name.lastIndexOf('.')) + '.' + getExtension(cmd);
            String found = getDecompiledClass(output.getAbsolutePath(), clsName);
            if (found == null)
                throw new Exception("Output file " + clsName + " not found in " + output.getAbsolutePath());
            return found;
        }
    }

    /**
     * Depth-first search that visits children from last to first in list order and returns the
     * first path whose file name equals clsName.
     */
    private static String getDecompiledClass(String root, String clsName) throws Exception {
        File out = new File(root);
        // A missing path throws; a folder with no match and a non-matching file return null.
        if (!out.exists()) {
            throw new Exception("Output file " + clsName + " doesn't exists!");
        } else if (out.isDirectory()) {
            String[] s = out.list();
            if (s != null)
                for (int i = s.length; i-- > 0;) {
                    String val = getDecompiledClass(root + File.separatorChar + s[i], clsName);
                    if (val != null) {
                        return val;
                    }
                }
        } else if (out.getName().equals(clsName)) {
            return root;
        }
        return null;
    }

    /**
     * Builds the temp root, a fresh output folder when -o was not given, and the unpack folder
     * path for archives.
     */
    private static void setDefaultOutput() throws Exception {
        String temp = System.getProperty(TEMP);
        if (temp == null) {
            temp = System.getProperty("java.io.tmpdir", ".") + File.separator + "dralerix";
        }
        File temporary = new File(temp);
        if (temporary.exists() && temporary.isFile()) {
            throw new Exception("\"" + temp + "\" is file but not directory!");
        }
        if (!temporary.exists()) {
            temporary.mkdirs();
        }

        // A trailing separator is added once, so later names can be concatenated directly.
        if (File.separatorChar != temp.charAt(temp.length() - 1)) {
            temp = temp + File.separatorChar;
        }
        if (output == null) {
            String decompiled = temp + "decompiled" + File.separatorChar;
            output = new File(decompiled + fileUID(source));
            // An earlier output for the same source and timestamp is removed, so files from that
            // run do not mix into this one.
            if (output.exists()) {
                delete(output);
            }
            output.mkdirs();
        }

        if (isArchive(source.getName())) {
            tempoutput = new File(temp + "unpacked" + File.separatorChar + fileUID(source));
            if (!tempoutput.exists()) {
                delete(tempoutput);
            }
        }
    }

    private static boolean isArchive(String n) {
        for (int i = ARCHIVE_EXT.length; i-- > 0;) {
            if (n.endsWith(ARCHIVE_EXT[i]))
                return true;
        }
        return false;
    }

    /**
     * Finds the output extension in a command string: the token after a bare -s, or the rest of a
     * joined token such as -sjava, skipping -space, -safe and -stat, which share the prefix. If no
     * -s value is found, including when there is no " -s" at all, it returns jad.
     */
    private static String getExtension(String exe) {
        if (exe.indexOf(" -s") != -1) {
            StringTokenizer stt = new StringTokenizer(exe, " ");
            while (stt.hasMoreTokens()) {
                String cur = stt.nextToken();
                if (cur.equals("-s")) {
                    // A bare -s as the last token has no next token, and nextToken then throws
                    // NoSuchElementException.
                    return stt.nextToken();
                } else if (cur.startsWith("-s")) {
                    if (!"-space".equals(cur) && !"-safe".equals(cur) && !"-stat".equals(cur))
                        return cur.substring(2);
                }
            }
        }
        return "jad";
    }

    /**
     * Example: app.jar last modified at 1500 gives app.jar_1500; a missing file has lastModified
     * 0.
     */
    private static String fileUID(File f) {
        return f.getName() + "_" + f.lastModified();
    }

    /**
     * The short .cla suffix is accepted as well.
     */
    private static boolean isClass(String n) {
        return n.endsWith(".class") || n.endsWith(".cla");
    }

    /**
     * Compares canonical paths with a separator appended, so a sibling such as tmp2 does not count
     * as inside tmp, and base itself does not count either.
     */
    private static boolean isInside(File base, String path) throws IOException {
        String b = base.getCanonicalPath();
        String p = new File(path).getCanonicalPath();
        return p.startsWith(b.endsWith(File.separator) ? b : b + File.separator);
    }

    /**
     * Cleans folder to value limit. And keeps keepFile file.
     * 
     * @param dir
     *            clean folder
     * @param limit
     *            in Bytes
     * @param keepFile
     *            keeped file
     */

    private static void clean(File dir, long limit, File keepFile) {
        Log.log("Cleans folder = " + dir + ", limit = " + limit + "B, keeps " + keepFile);
        long size = getSize(dir, null);
        Log.log("Folder size = " + size);
        // Deletes children oldest first, never keepFile, and stops as soon as the remaining size
        // is at or below the limit.
        if (size > limit) {
            File[] c = sortChilds(dir);
            String keeps = keepFile == null ? null : keepFile.getAbsolutePath();
            for (int i = 0; i < c.length; i++) {
                // keepFile is matched by absolute path, so it is skipped only when it is a direct
                // child of dir.
                if (!c[i].getAbsolutePath().equals(keeps)) {
                    // The child's counted size is subtracted before deletion, whatever delete then
                    // returns.
                    size -= getSize(c[i], null);
                    Log.log("Deleting " + c[i].getAbsolutePath() + " ...");
                    Log.log(delete(c[i]) ? "Success" : "Failed to delete");
                    // Example: limit 100 with children of 60, 50 and 40 bytes, oldest first,
                    // totalling 150; deleting the 60-byte child leaves 90, so the loop stops.
                    if (size <= limit)
                        break;
                }
            }
        }
    }

    /**
     * Searches files by extension of current file. Warning: if extension is null every
     * file will be included.
     * 
     * @param f
     *            current file
     * @param extension
     *            file tail. can be null
     * @return size of file in bytes or sum of all files size if f is directory.
     */

    private static long getSize(File f, String extension) {
        if (f.isFile()) {
            if (extension == null || f.getName().endsWith(extension))
                return f.length();
            return 0;
        }
        // A path that is neither a file nor a listable folder, including a missing one, adds 0.
        String[] s = f.list();
        if (s == null)
            return 0;
        long rslt = 0;
        String root = f.getAbsolutePath();
        for (int j = s.length; j-- > 0;) {
            rslt += getSize(new File(root, s[j]), extension);
        }
        return rslt;
    }

    /**
     * Insertion sort by lastModified, oldest first; each child goes before the first
     * already-placed child that is strictly newer, so children with equal times keep their list
     * order.
     */
    private static File[] sortChilds(File dir) {
        String[] s = dir.list();
        if (s == null || s.length == 0)
            return new File[0];
        String root = dir.getAbsolutePath();
        Vector v = new Vector();
        v.addElement(new File(root, s[0]));
        FILE: for (int i = 1; i < s.length; i++) {
            File cur = new File(root, s[i]);
            long lstm = cur.lastModified();
            for (int j = 0; j < i; j++) {
                if (lstm < ((File) v.elementAt(j)).lastModified()) {
                    v.insertElementAt(cur, j);
                    continue FILE;
                }
            }
            // Reached only when no newer child was found; the vector then holds exactly i entries,
            // and cur goes last.
            if (v.size() == i) {
                v.addElement(cur);
            }
        }
        File[] rslt = new File[s.length];
        v.copyInto(rslt);
        return rslt;
    }

    /**
     * Deletes children from last to first, then f itself. The result reflects only whether f went
     * away, so a child that fails to delete makes the result false for its folder.
     */
    private static boolean delete(File f) {
        if (f.isFile())
            return f.delete();
        String[] s = f.list();
        if (s != null) {
            String root = f.getAbsolutePath();
            for (int i = s.length; i-- > 0;) {
                delete(new File(root, s[i]));
            }
        }
        return f.delete();
    }

    /**
     * Copies /help.txt from the class path to standard output; when it is absent and no error was
     * printed, a fallback line says help is unavailable.
     */
    private static void printHelp(String err) {
        if (err != null)
            System.out.println("Error: " + err);
        try {
            InputStream hlp = JadFrontEnd.class.getResourceAsStream("/help.txt");
            if (hlp != null) {
                byte[] buff = new byte[128];
                for (int i = 0; (i = hlp.read(buff)) != -1;) {
                    System.out.write(buff, 0, i);
                }
                return;
            }
        } catch (Exception e) {
            Log.log(e);
        }
        if (err == null)
            System.out.println("Help is unavailable!");
    }

    /**
     * Prints the parsed settings only when Log.debug is on.
     */
    private static void printThis() {
        if (Log.debug) {
            System.out.println("Output folder = " + output);
            System.out.println("Source is     = " + source);
            System.out.println("Options : ");
            System.out.println("  Verbose    -> " + Log.debug);
            System.out.println("  Launch     -> " + launch);
            System.out.println("  Reqursivly -> " + recursive);
            if (launch)
                Log.log("LaunchApp  -> " + launchApp);
        }
    }

    /**
     * Writes key=value lines into the output folder: time_stamp with the current milliseconds,
     * then source, plus unpacked when -jces left the archive in tempoutput after the swap in
     * unpack. Failures are only logged.
     */
    private static void createDotJcext() {
        try {
            FileOutputStream out = new FileOutputStream(new File(output, ".jcext"));
            out.write(TIME_STAMP);
            out.write('=');
            out.write(String.valueOf(System.currentTimeMillis()).getBytes());
            out.write('\n');
            if (tempoutput != null) {
                out.write(SOURCE);
                out.write('=');
                out.write(tempoutput.getAbsolutePath().getBytes());
                out.write('\n');
                out.write(UNPACKED);
                out.write('=');
                out.write(source.getAbsolutePath().getBytes());
            } else {
                out.write(SOURCE);
                out.write('=');
                out.write(source.getAbsolutePath().getBytes());
            }
            out.close();
        } catch (Exception e) {
            Log.log(e);
        }
    }

    /**
     * Drains a process stream, echoing it to the console when Jad runs verbose.
     */

    private static class Reader extends Thread {

        private InputStream in;

        private Reader(InputStream i) {
            in = i;
        }

        /**
         * Reads until end of stream; the bytes are discarded unless jadDebug is set.
         */
        public void run() {
            try {
                byte[] b = new byte[256];
                for (int c = 0; (c = in.read(b)) != -1;) {
                    if (jadDebug)
                        System.out.print(new String(b, 0, c));
                }
            } catch (Exception e) {
                Log.log(e);
            }
        }
    }
}
