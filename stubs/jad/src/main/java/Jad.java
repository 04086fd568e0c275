// Stands in for the Jad decompiler, which this machine lacks: it takes the command line that
// JadFrontEnd builds and hands the decompiling to CFR.

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import org.benf.cfr.reader.api.CfrDriver;
import org.benf.cfr.reader.api.OutputSinkFactory;
import org.benf.cfr.reader.api.SinkReturns;

public class Jad implements OutputSinkFactory {

    private File dir = new File(".");

    private String ext = "jad";

    private boolean packages;

    private boolean overwrite;

    private boolean verbose;

    public static void main(String[] args) throws Exception {
        Jad jad = new Jad();
        List<String> sources = new ArrayList<>();
        List<String> words = split(String.join(" ", args));
        for (int i = 0; i < words.size(); i++) {
            String w = words.get(i);
            if (w.startsWith("-d") && !"-dead".equals(w) && !"-disass".equals(w)) {
                jad.dir = new File(w.length() > 2 ? w.substring(2) : words.get(++i));
            } else if (w.startsWith("-s") && !Arrays.asList("-safe", "-space", "-stat").contains(w)
                    && !w.startsWith("-split")) {
                jad.ext = w.length() > 2 ? w.substring(2) : words.get(++i);
            } else if ("-r".equals(w)) {
                jad.packages = true;
            } else if ("-o".equals(w)) {
                jad.overwrite = true;
            } else if ("-v".equals(w)) {
                jad.verbose = true;
            } else if (!w.startsWith("-")) {
                // Other dashed options such as -dead or -safe are dropped here, whereas Jad
                // applies them.
                sources.add(w);
            }
        }
        int exit = 0;
        List<String> classes = new ArrayList<>();
        for (String source : sources) {
            List<String> found = find(source);
            if (found.isEmpty()) {
                System.err.println(source + ": no class file found");
                exit = 1;
            }
            classes.addAll(found);
        }
        if (!classes.isEmpty()) {
            jad.dir.mkdirs();
            new CfrDriver.Builder().withOutputSink(jad).build().analyse(classes);
        }
        System.exit(exit);
    }

    /**
     * Runtime.exec splits at spaces and keeps double quotes; this splits again, honouring them.
     */
    private static List<String> split(String line) {
        List<String> words = new ArrayList<>();
        StringBuilder word = null;
        boolean quoted = false;
        for (char c : line.toCharArray()) {
            if (c == ' ' && !quoted) {
                if (word != null)
                    words.add(word.toString());
                word = null;
                continue;
            }
            if (word == null)
                word = new StringBuilder();
            if (c == '"')
                quoted = !quoted;
            else
                word.append(c);
        }
        if (word != null)
            words.add(word.toString());
        return words;
    }

    /**
     * A class file path, or a pattern whose last part is a wildcard; "/**" before it takes the
     * subfolders too.
     */
    private static List<String> find(String source) {
        List<String> found = new ArrayList<>();
        File file = new File(source);
        String name = file.getName();
        if (name.indexOf('*') == -1 && name.indexOf('?') == -1) {
            if (file.isFile())
                found.add(file.getPath());
            return found;
        }
        File folder = file.getParentFile();
        boolean all = "**".equals(folder.getName());
        if (all)
            folder = folder.getParentFile();
        String regex = ("\\Q" + name + "\\E").replace("*", "\\E.*\\Q").replace("?", "\\E.\\Q");
        find(folder, Pattern.compile(regex), all, found);
        return found;
    }

    private static void find(File folder, Pattern name, boolean all, List<String> found) {
        File[] files = folder.listFiles();
        if (files == null)
            return;
        for (File f : files) {
            if (f.isDirectory()) {
                if (all)
                    find(f, name, true, found);
            } else if (name.matcher(f.getName()).matches()) {
                found.add(f.getPath());
            }
        }
    }

    public List<SinkClass> getSupportedSinks(SinkType type, Collection<SinkClass> available) {
        return Collections.singletonList(type == SinkType.JAVA ? SinkClass.DECOMPILED : SinkClass.STRING);
    }

    public <T> Sink<T> getSink(SinkType type, SinkClass sinkClass) {
        if (type == SinkType.JAVA)
            return d -> write((SinkReturns.Decompiled) d);
        if (type == SinkType.EXCEPTION)
            return s -> System.err.println(s);
        return s -> {
        };
    }

    private void write(SinkReturns.Decompiled d) {
        File folder = packages ? new File(dir, d.getPackageName().replace('.', File.separatorChar)) : dir;
        File file = new File(folder, d.getClassName() + "." + ext);
        try {
            // Without -o an existing file is skipped silently, whereas Jad asks on the console
            // before overwriting it.
            if (overwrite || !file.exists()) {
                folder.mkdirs();
                Files.write(file.toPath(), d.getJava().getBytes(StandardCharsets.UTF_8));
            }
            if (verbose)
                System.err.println("Decompiled " + d.getPackageName() + "." + d.getClassName() + " to " + file);
        } catch (Exception e) {
            System.err.println(file + ": " + e);
        }
    }
}
