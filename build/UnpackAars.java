// Build helper (JDK only, run by maven-antrun-plugin as a single-file source program in `initialize`).
// 1. Unzips each AAR under aarFiles (Maven repository layout) to aarsOut/<group>.<artifact>/ and extracts its
//    classes.jar and libs/*.jar into classesOut (target/classes), so the AAR classes are on both class paths.
// 2. Runs aapt (app res first, then each AAR's res except androidx.*; every AAR package as --extra-packages),
//    giving R.java sources in rOut and the resource APK apkOut; skipped when apkOut is newer than all inputs.
// 3. Writes com/android/tools/test_config.properties for Robolectric's binary resource mode.
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

public class UnpackAars {
    public static void main(String[] args) throws Exception {
        // Each argument is key=value split at the first '=', so "x=a=b" gives key "x" and value
        // "a=b"; a repeated key keeps its last value, and an argument without '=' makes substring
        // throw.
        Map<String, String> a = new HashMap<>();
        for (String s : args) {
            int i = s.indexOf('=');
            a.put(s.substring(0, i), s.substring(i + 1));
        }
        Path aarFiles = Paths.get(a.get("aarFiles")), aarsOut = Paths.get(a.get("aarsOut"));
        Path classesOut = Paths.get(a.get("classesOut"));
        Files.createDirectories(classesOut);

        List<Path> aars;
        // A missing aarFiles directory gives an empty list instead of an error, so aapt still runs
        // on the app's own resources; sorting fixes the order of packages and -S overlays from run
        // to run.
        try (Stream<Path> s = Files.exists(aarFiles) ? Files.walk(aarFiles) : Stream.empty()) {
            aars = s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
        }
        List<String> packages = new ArrayList<>();
        List<Path> resDirs = new ArrayList<>();
        for (Path aar : aars) {
            // repository layout: <group dirs>/<artifact>/<version>/<file>.aar
            Path rel = aarFiles.relativize(aar);
            int n = rel.getNameCount();
            // Example: "org/foo/bar/2.1/bar-2.1.aar" has n = 5, so artifact is "bar", group is
            // "org.foo" and dir is aarsOut/org.foo.bar; a path with fewer than four parts makes
            // getName or subpath throw.
            String artifact = rel.getName(n - 3).toString();
            String group = rel.subpath(0, n - 3).toString().replace(File.separatorChar, '.');
            Path dir = aarsOut.resolve(group + "." + artifact);
            // the stamp names one class taken from this AAR: skip it while that class is there and the AAR unchanged
            Path stamp = aarsOut.resolve(group + "." + artifact + ".stamp");
            // Re-extraction happens when the stamp is missing, is older than the AAR, or names a
            // class file no longer in classesOut, as after target/classes was cleaned.
            if (!Files.exists(stamp) || Files.getLastModifiedTime(stamp).compareTo(Files.getLastModifiedTime(aar)) < 0
                    || !Files.exists(classesOut.resolve(Files.readString(stamp)))) {
                unzip(aar, dir);
                String sample = "";
                // sample is threaded through the jars: only the first entry written is kept (from
                // classes.jar when that jar writes one), and later calls hand it back unchanged.
                for (Path jar : jarsOf(dir)) sample = unzipClasses(jar, classesOut, sample);
                // Written after extraction, the stamp gets a newer time than the AAR, so the next
                // run's comparison skips this AAR.
                Files.writeString(stamp, sample);
            }

            // The manifest is read on every run, even when extraction was skipped, because
            // packages and resDirs are rebuilt from scratch each time.
            Path manifest = dir.resolve("AndroidManifest.xml");
            if (Files.exists(manifest)) {
                // The package attribute is found with a regex, not an XML parser; only the first
                // match counts, and a package already seen is not added twice.
                Matcher m = Pattern.compile("package\\s*=\\s*\"([^\"]+)\"").matcher(Files.readString(manifest));
                if (m.find() && !packages.contains(m.group(1))) packages.add(m.group(1));
            }
            Path res = dir.resolve("res");
            // androidx res clash with the support library's in aapt v1: only their R classes are generated
            if (!group.startsWith("androidx.") && Files.isDirectory(res) && !isEmpty(res)) resDirs.add(res);
        }
        System.out.println("UnpackAars: " + aars.size() + " AARs; packages: " + String.join(":", packages));

        runAapt(a, aars, packages, resDirs);

        // Rewritten on every run, also when aapt was skipped; the paths are made absolute so they
        // hold from any working directory, and testConfig needs a parent directory or getParent
        // returns null.
        Path testConfig = Paths.get(a.get("testConfig"));
        Files.createDirectories(testConfig.getParent());
        Files.writeString(testConfig,
                "android_merged_manifest=" + Paths.get(a.get("manifest")).toAbsolutePath() + "\n"
                + "android_resource_apk=" + Paths.get(a.get("apkOut")).toAbsolutePath() + "\n"
                + "android_custom_package=" + a.get("package") + "\n");
    }

    /**
     * Either returns early because the APK is current, or rebuilds rOut from nothing, runs aapt
     * and saves the input list the next call compares against.
     */
    static void runAapt(Map<String, String> a, List<Path> aars, List<String> packages, List<Path> resDirs)
            throws Exception {
        Path manifest = Paths.get(a.get("manifest")), res = Paths.get(a.get("res")), assets = Paths.get(a.get("assets"));
        Path apk = Paths.get(a.get("apkOut")), rOut = Paths.get(a.get("rOut"));
        if (Files.exists(apk) && Files.isDirectory(rOut)) {
            long built = Files.getLastModifiedTime(apk).toMillis();
            // AAR resource directories are not listed file by file: the AAR file's own time stands
            // for everything extracted from it.
            List<Path> inputs = new ArrayList<>(aars);
            inputs.add(manifest);
            inputs.addAll(files(res));
            inputs.addAll(files(assets));
            boolean stale = false;
            // Only a strictly later time marks the APK stale: with the APK at 1000 ms, an input at
            // 1000 ms keeps it current and one at 1001 ms does not.
            for (Path p : inputs) stale |= Files.getLastModifiedTime(p).toMillis() > built;
            // a deleted input also changes the set of files: compare against the list stored last time
            Path list = apk.resolveSibling("resources.inputs");
            String now = inputs.stream().map(Path::toString).collect(Collectors.joining("\n"));
            if (!stale && Files.exists(list) && Files.readString(list).equals(now)) {
                System.out.println("UnpackAars: resources up to date");
                return;
            }
        }
        deleteTree(rOut);
        Files.createDirectories(rOut);
        // -f overwrites the existing APK, -m writes R.java into package directories under -J, and
        // --auto-add-overlay lets later -S directories add resources the app does not define.
        List<String> cmd = new ArrayList<>(Arrays.asList(a.get("aapt"), "package", "-f", "-m", "--auto-add-overlay",
                "--no-version-vectors", "--min-sdk-version", a.get("minSdk"), "--target-sdk-version", a.get("targetSdk")));
        if (!packages.isEmpty()) {
            cmd.add("--extra-packages");
            cmd.add(String.join(":", packages));
        }
        cmd.addAll(Arrays.asList("-M", manifest.toString()));
        // aapt gives the leftmost -S directory precedence, so the app's res overrides AAR
        // resources of the same name; a missing res or assets directory is simply left out.
        if (Files.isDirectory(res)) cmd.addAll(Arrays.asList("-S", res.toString()));
        for (Path r : resDirs) cmd.addAll(Arrays.asList("-S", r.toString()));
        if (Files.isDirectory(assets)) cmd.addAll(Arrays.asList("-A", assets.toString()));
        cmd.addAll(Arrays.asList("-I", a.get("framework"), "-J", rOut.toString(), "-F", apk.toString()));
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) {
            // Deleting the APK makes the next run's existence check fail, so a half-written APK is
            // never taken as up to date.
            Files.deleteIfExists(apk);
            throw new IllegalStateException("aapt failed: " + String.join(" ", cmd));
        }
        // Built again here because the up-to-date block only builds the list when the APK and rOut
        // already existed.
        List<Path> inputs = new ArrayList<>(aars);
        inputs.add(manifest);
        inputs.addAll(files(res));
        inputs.addAll(files(assets));
        Files.writeString(apk.resolveSibling("resources.inputs"),
                inputs.stream().map(Path::toString).collect(Collectors.joining("\n")));
    }

    static List<Path> jarsOf(Path dir) throws IOException {
        List<Path> jars = new ArrayList<>();
        if (Files.exists(dir.resolve("classes.jar"))) jars.add(dir.resolve("classes.jar"));
        Path libs = dir.resolve("libs");
        if (Files.isDirectory(libs)) {
            try (Stream<Path> s = Files.list(libs)) {
                s.filter(p -> p.toString().endsWith(".jar")).sorted().forEach(jars::add);
            }
        }
        return jars;
    }

    static void unzip(Path zip, Path dir) throws IOException {
        deleteTree(dir);
        try (ZipInputStream in = new ZipInputStream(new BufferedInputStream(Files.newInputStream(zip)))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                // Entry names that normalize to a path outside dir, such as "../x", are skipped.
                Path out = dir.resolve(e.getName()).normalize();
                if (!out.startsWith(dir)) continue;
                if (e.isDirectory()) {
                    Files.createDirectories(out);
                } else {
                    Files.createDirectories(out.getParent());
                    Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /** Extracts the jar's classes and resources into dir; returns sample, or the first file written if sample is "". */
    static String unzipClasses(Path jar, Path dir, String sample) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new BufferedInputStream(Files.newInputStream(jar)))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                String name = e.getName();
                // Module descriptors and signature files lying directly in META-INF are left out
                // of the merged directory: "META-INF/CERT.RSA" matches the pattern,
                // "META-INF/x/CERT.RSA" does not.
                if (e.isDirectory() || name.endsWith("module-info.class") || name.matches("META-INF/[^/]+\\.(SF|RSA|DSA|EC)")) {
                    continue;
                }
                Path out = dir.resolve(name).normalize();
                if (!out.startsWith(dir)) continue;
                Files.createDirectories(out.getParent());
                Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                // The entry name uses '/', and main later resolves it against classesOut to decide
                // whether this extraction still stands.
                if (sample.isEmpty()) sample = name;
            }
        }
        return sample;
    }

    static List<Path> files(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) return new ArrayList<>();
        try (Stream<Path> s = Files.walk(dir)) {
            // Only regular files count, so a res tree holding nothing but folders is empty for
            // isEmpty.
            return s.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
    }

    static boolean isEmpty(Path dir) throws IOException {
        return files(dir).isEmpty();
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            // Reverse order puts each path before its parent, "out/a/b" before "out/a", so every
            // directory is empty by the time it is deleted.
            for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
        }
    }
}
