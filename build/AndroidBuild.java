// Build step run by exec-maven-plugin in generate-sources: unpacks the classes of each AAR
// dependency (runtime ones into target/classes, test-only ones into target/test-classes), runs
// Debian's aapt over the app's and the AARs' resources to make R and the resource package, and
// writes the config through which Robolectric finds them.
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

/**
 * args[0] is the project directory and args[1] the base package handed to aapt as -I; every input
 * and output below lives under the project's target directory.
 */
public class AndroidBuild {
    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args[0]).toAbsolutePath(), target = base.resolve("target");
        Path work = target.resolve("aar/unpacked");
        // order.txt lists the runtime AAR paths joined by the platform path separator; trim drops
        // a trailing newline, and empty pieces (a trailing separator, or an empty file) are
        // skipped, so the list may be empty.
        String order = new String(Files.readAllBytes(target.resolve("aar/order.txt"))).trim();
        List<Path> mainAars = new ArrayList<>();
        for (String s : order.split(File.pathSeparator)) if (!s.isEmpty()) mainAars.add(Paths.get(s));
        // Runtime AARs are known here only by file name, so an AAR in aar/all with the same file
        // name as a runtime one is never unpacked a second time as test-only.
        Set<String> mainNames = new HashSet<>();
        for (Path p : mainAars) mainNames.add(p.getFileName().toString());

        // -m writes R.java into package folders under the -J directory, and --auto-add-overlay
        // lets later -S directories add resources missing from earlier ones; aapt prefers the
        // first -S match, so the app's own res wins over AAR resources of the same name.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-crunch",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(), "-I", args[1],
                "-S", base.resolve("src/main/res").toString()));
        List<String> packages = new ArrayList<>();
        for (Path aar : mainAars) {
            // Runtime classes go to target/classes so they sit on the main classpath; the returned
            // directory holds the AAR's res, R.txt and manifest.
            Path dir = unpack(aar, work, target.resolve("classes"));
            Path res = dir.resolve("res");
            // A missing or empty res directory adds no -S, since such an AAR has nothing to merge.
            if (Files.isDirectory(res) && Files.list(res).findAny().isPresent()) {
                cmd.add("-S");
                cmd.add(res.toString());
            }
            Path rtxt = dir.resolve("R.txt");
            // Only an AAR with a non-empty R.txt has its package, taken from the first
            // package="..." in its manifest, added to --extra-packages, so aapt also writes an R
            // class in that package; without a match the AAR gets none.
            if (Files.exists(rtxt) && Files.size(rtxt) > 0) {
                Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(dir.resolve("AndroidManifest.xml")));
                if (m.find()) packages.add(m.group(1));
            }
        }
        // Test-only AARs give classes alone: their resources never reach aapt.
        try (DirectoryStream<Path> all = Files.newDirectoryStream(target.resolve("aar/all"), "*.aar")) {
            for (Path aar : all)
                if (!mainNames.contains(aar.getFileName().toString())) unpack(aar, work, target.resolve("test-classes"));
        }
        Path gen = target.resolve("generated-sources/aapt"), apk = target.resolve("ott_play.ap_");
        Files.createDirectories(gen);
        // The packages are joined with ':' as aapt expects, e.g. "a.b:c.d".
        cmd.addAll(List.of("--extra-packages", String.join(":", packages), "-J", gen.toString(), "-F", apk.toString()));
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        // A non-zero exit fails the build and shows the whole command line.
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed: " + cmd);

        // Robolectric reads this file from the test classpath; it is written only after aapt has
        // produced the resource package it points to.
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_resource_apk=" + apk + "\nandroid_merged_manifest="
                + base.resolve("src/main/AndroidManifest.xml") + "\nandroid_custom_package=com.fenvivan.ott_play\n");
    }

    /** Unzips the AAR into work/name and the classes of its jars into classesDir. */
    static Path unpack(Path aar, Path work, Path classesDir) throws IOException {
        // Only a trailing ".aar" is stripped, e.g. "lib-1.0.aar" unpacks into work/lib-1.0.
        String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
        Path dir = work.resolve(name);
        // The whole AAR is unzipped first so that classes.jar and libs exist on disk to be
        // unzipped in turn.
        extract(new FileInputStream(aar.toFile()), dir);
        try (DirectoryStream<Path> jars = Files.newDirectoryStream(dir, "classes.jar")) {
            // Every jar of every AAR lands in the same classesDir, so a later class file with the
            // same path replaces an earlier one.
            for (Path jar : jars) extract(new FileInputStream(jar.toFile()), classesDir);
        }
        Path libs = dir.resolve("libs");
        if (Files.isDirectory(libs))
            try (DirectoryStream<Path> jars = Files.newDirectoryStream(libs, "*.jar")) {
                for (Path jar : jars) extract(new FileInputStream(jar.toFile()), classesDir);
            }
        return dir;
    }

    static void extract(InputStream in, Path dest) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(new BufferedInputStream(in))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                // Entries whose normalized path leaves dest, e.g. "../x", are skipped, and so are
                // jar manifests, which would otherwise overwrite one another in the shared classes
                // directory.
                Path out = dest.resolve(e.getName()).normalize();
                if (!out.startsWith(dest) || e.getName().equals("META-INF/MANIFEST.MF")) continue;
                if (e.isDirectory()) { Files.createDirectories(out); continue; }
                // Parents are made here because a zip need not list its directories as entries.
                Files.createDirectories(out.getParent());
                Files.copy(zip, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
