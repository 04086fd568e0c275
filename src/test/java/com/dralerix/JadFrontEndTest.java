package com.dralerix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the program as a user does, in a new JVM each time, with the Jad replacement in stubs/jad.
 */
public class JadFrontEndTest {

    /**
     * Class files of the project itself serve as input, so the main sources must be compiled
     * before these tests run.
     */
    private static final File UTIL = new File("target/classes/com/util/Util.class");

    private static final File LOG = new File("target/classes/com/util/Log.class");

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File temp;

    private String help;

    @Before
    public void setUp() throws Exception {
        temp = new File(tmp.getRoot(), "temp");
        // Read from the built resource so that comparisons match exactly what the program prints.
        help = read(new File("target/classes/help.txt"));
    }

    /** Words starting with -D are system properties; the others are the program's arguments. */
    private String run(String... words) throws Exception {
        // The -D words must come before the main class, or java would pass them to the program as
        // arguments; the two loops split them while keeping their order, e.g. run("-Ddebug=true",
        // "x.class") gives java, the two fixed properties, -Ddebug=true, -cp target/classes,
        // com.dralerix.JadFrontEnd, x.class.
        List<String> cmd = new ArrayList<>();
        cmd.add(System.getProperty("java.home") + "/bin/java");
        cmd.add("-Ddralerix.jadexe=stubs/jad/jad");
        cmd.add("-Ddralerix.temp=" + temp);
        for (String w : words)
            if (w.startsWith("-D"))
                cmd.add(w);
        cmd.add("-cp");
        cmd.add("target/classes");
        cmd.add("com.dralerix.JadFrontEnd");
        for (String w : words)
            if (!w.startsWith("-D"))
                cmd.add(w);
        File out = new File(tmp.getRoot(), "run.txt");
        // Merging stderr keeps error lines and help in printed order in one string, and waitFor
        // makes sure every file the child wrote exists before the assertions; the output file is
        // truncated on each run.
        new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(out).start().waitFor();
        return read(out);
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()));
    }

    private File decompiled(File source) {
        return new File(temp, "decompiled/" + source.getName() + "_" + source.lastModified());
    }

    private File unpacked(File source) {
        return new File(temp, "unpacked/" + source.getName() + "_" + source.lastModified());
    }

    /** A folder with Util.class and, in a subfolder, Log.class. */
    private File folder() throws Exception {
        // TemporaryFolder refuses a second folder of the same name, so this can be called only
        // once per test.
        File dir = tmp.newFolder("classes");
        new File(dir, "sub").mkdir();
        Files.copy(UTIL.toPath(), new File(dir, "Util.class").toPath());
        Files.copy(LOG.toPath(), new File(dir, "sub/Log.class").toPath());
        return dir;
    }

    /** A jar with two classes, a text entry and a class entry that points outside. */
    private File archive() throws Exception {
        File jar = new File(tmp.getRoot(), "app.jar");
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(jar));
        // The text and ../ entries reuse Util's bytes; only their names matter, checking that
        // non-class entries are skipped and nothing is written outside the unpacked folder.
        String[] names = { "com/util/Util.class", "com/util/Log.class", "readme.txt", "../evil.class" };
        File[] files = { UTIL, LOG, UTIL, UTIL };
        for (int i = 0; i < names.length; i++) {
            zip.putNextEntry(new ZipEntry(names[i]));
            zip.write(Files.readAllBytes(files[i].toPath()));
        }
        zip.close();
        return jar;
    }

    private static String launched(File record) throws Exception {
        // The record may not exist yet when run returns, so this waits up to about ten seconds for
        // it.
        for (int i = 0; i < 100 && !record.exists(); i++)
            Thread.sleep(100);
        // The shell creates the file before echo writes into it, so a short extra wait keeps the
        // read from seeing it empty.
        Thread.sleep(100);
        String s = read(record).trim();
        // Deleting the record makes the next call wait for a fresh one instead of reading the old
        // one.
        record.delete();
        return s;
    }

    @Test
    public void helpOptionAndNoArgumentsPrintHelp() throws Exception {
        assertEquals(help, run("-h"));
        assertEquals(help, run());
    }

    @Test
    public void missingSourcePrintsErrorAndHelp() throws Exception {
        assertEquals("Error: Source file nothing.class doesn't exist!\n" + help, run("nothing.class"));
    }

    @Test
    public void classFileIsDecompiledIntoItsPackageFolder() throws Exception {
        assertEquals("", run(UTIL.getPath()));
        assertTrue(read(new File(decompiled(UTIL), "com/util/Util.java")).contains("class Util"));
    }

    @Test
    public void folderTakesSubfoldersOnlyWithR() throws Exception {
        File dir = folder();
        File out = new File(decompiled(dir), "com/util");
        // Log.class lies in sub but its package is com.util, so with -r its source lands beside
        // Util.java in the same cache folder, which keeps its name because the folder's time does
        // not change.
        run(dir.getPath());
        assertTrue(new File(out, "Util.java").exists());
        assertFalse(new File(out, "Log.java").exists());
        run(dir.getPath(), "-r");
        assertTrue(new File(out, "Log.java").exists());
    }

    @Test
    public void archiveClassesAreUnpackedOnceThenDecompiled() throws Exception {
        File jar = archive();
        File unpacked = unpacked(jar);
        run(jar.getPath());
        assertTrue(new File(unpacked, "com/util/Util.class").exists());
        assertFalse(new File(unpacked, "readme.txt").exists());
        assertFalse(new File(unpacked.getParentFile(), "evil.class").exists());
        assertTrue(new File(decompiled(jar), "com/util/Log.java").exists());
        new File(unpacked, "com/util/Log.class").delete();
        run(jar.getPath());
        assertTrue(new File(decompiled(jar), "com/util/Util.java").exists());
        assertFalse(new File(decompiled(jar), "com/util/Log.java").exists());
        File broken = new File(tmp.getRoot(), "broken.jar");
        byte[] bytes = Files.readAllBytes(jar.toPath());
        // Half a jar cannot be read as a zip: the run must end with the help text and leave no
        // unpacked folder behind.
        Files.write(broken.toPath(), Arrays.copyOf(bytes, bytes.length / 2));
        assertTrue(run(broken.getPath()).endsWith(help));
        assertFalse(unpacked(broken).exists());
    }

    /** The output folder's other subfolders hold no match; the search goes on past them. */
    @Test
    public void outputOptionKeepsTheFolderAndFindsTheClassBesideOthers() throws Exception {
        File out = tmp.newFolder("out");
        for (String name : new String[] { "a", "b", "c", "d", "org", "zz" })
            new File(out, name).mkdir();
        // The -o value follows the option with no space; zz must survive, so the program writes
        // into the folder without clearing its other contents.
        assertEquals("", run(UTIL.getPath(), "-o" + out));
        assertTrue(new File(out, "com/util/Util.java").exists());
        assertTrue(new File(out, "zz").exists());
    }

    @Test
    public void launcherGetsTheFileOrTheOutputFolder() throws Exception {
        File record = new File(tmp.getRoot(), "launched");
        File app = new File(tmp.getRoot(), "app.sh");
        // Quoting $1 keeps a path with spaces as one value, as the last case checks.
        Files.write(app.toPath(), ("#!/bin/sh\necho \"$1\" > " + record + "\n").getBytes());
        app.setExecutable(true);
        File dir = folder();
        File jar = archive();
        run(dir.getPath(), "-l" + app);
        assertEquals(decompiled(dir).getAbsolutePath(), launched(record));
        run("-Ddralerix.file.launcher=" + app, UTIL.getPath(), "-l");
        assertEquals(new File(decompiled(UTIL), "com/util/Util.java").getAbsolutePath(), launched(record));
        run("-Ddralerix.folder.launcher=" + app, jar.getPath(), "-l");
        assertEquals(decompiled(jar).getAbsolutePath(), launched(record));
        File spaced = new File(tmp.getRoot(), "my out");
        run(dir.getPath(), "-l" + app, "-o" + spaced);
        assertEquals(spaced.getAbsolutePath(), launched(record));
    }

    @Test
    public void jcextNamesTheSourceAndTheUnpackedFolder() throws Exception {
        File jar = archive();
        run(UTIL.getPath(), "-jces");
        assertEquals("time_stamp=\nsource=" + UTIL.getAbsolutePath(),
                read(new File(decompiled(UTIL), ".jcext")).replaceFirst("=\\d+", "="));
        run(jar.getPath(), "-jces");
        assertEquals("time_stamp=\nsource=" + jar.getAbsolutePath() + "\nunpacked=" + unpacked(jar).getAbsolutePath(),
                read(new File(decompiled(jar), ".jcext")).replaceFirst("=\\d+", "="));
    }

    private static File sized(File dir, String name, long size, long time) throws Exception {
        // setLength gives the file its size without writing data, and setLastModified fixes the
        // age order the cleaner uses.
        dir.mkdirs();
        File f = new File(dir, name);
        RandomAccessFile r = new RandomAccessFile(f, "rw");
        r.setLength(size);
        r.close();
        f.setLastModified(time);
        return f;
    }

    @Test
    public void limitsDeleteTheOldestSiblingsAndKeepTheCurrent() throws Exception {
        File jar = archive();
        File oldest = sized(new File(temp, "decompiled"), "oldest", 1000000, 1000000);
        File older = sized(new File(temp, "decompiled"), "older", 1000000, 2000000);
        File unpackedOld = sized(new File(temp, "unpacked"), "old", 1000, 1000000);
        // With two 1 MB siblings plus the new output above 1.5 MB, deleting the oldest brings the
        // folder to about 1 MB and stops, so older stays; a tempout limit of 0 removes every
        // unpacked sibling but the current one.
        run("-Ddralerix.output.limit=1500000", "-Ddralerix.tempout.limit=0", jar.getPath());
        assertFalse(oldest.exists());
        assertTrue(older.exists());
        assertTrue(new File(decompiled(jar), "com/util/Util.java").exists());
        assertFalse(unpackedOld.exists());
        assertTrue(new File(unpacked(jar), "com/util/Util.class").exists());
    }

    /** -v standing last in dralerix.params echoes the Jad replacement's error stream. */
    @Test
    public void debugPrintsSettingsCommandAndJadMessages() throws Exception {
        String out = run("-Ddebug=true", "-Ddralerix.params=-r -s java -o -v", UTIL.getPath());
        assertTrue(out, out.contains("Source is     = " + UTIL.getPath()));
        assertTrue(out, out.contains("stubs/jad/jad -r -s java -o -v -d \"" + decompiled(UTIL).getAbsolutePath()));
        assertTrue(out, out.contains("Decompiled com.util.Util"));
    }

    private static void clean(File dir, long limit, File keep) throws Exception {
        // clean is private and static, so it is looked up by its exact parameter types and invoked
        // with a null receiver.
        Method m = JadFrontEnd.class.getDeclaredMethod("clean", File.class, long.class, File.class);
        m.setAccessible(true);
        m.invoke(null, dir, limit, keep);
    }

    /** Cleaning starts above the limit and stops once the folder is at or below it. */
    @Test
    public void cleanStopsAtTheLimit() throws Exception {
        File dir = tmp.newFolder("clean");
        File a = sized(dir, "a", 100, 1000000);
        File b = sized(dir, "b", 100, 2000000);
        sized(dir, "c", 100, 3000000);
        // Three 100-byte files make 300, not above 300, so nothing goes; at 200 only the oldest,
        // a, is deleted, which brings the total down to 200.
        clean(dir, 300, null);
        assertTrue(a.exists());
        clean(dir, 200, null);
        assertFalse(a.exists());
        assertTrue(b.exists());
    }
}
