// Build step (run by exec-maven-plugin): Maven puts no AAR on a class path, so this puts the
// AARs' classes where kotlinc, javac and surefire look, packages the app's resources with
// Debian's aapt for Robolectric, and gives the libraries the R classes that classes.jar lacks.
// Usage: java tools/AarPrep.java main|test <basedir> <local repository> <android-all version>
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;
import javax.tools.ToolProvider;

public class AarPrep {
    // Libraries whose resources are packaged with the app's (their strings are read at run time).
    static final Map<String, String> RES_LIBS = Map.of(
            "ui-android", "androidx.compose.ui",
            "foundation-android", "androidx.compose.foundation",
            "material3-android", "androidx.compose.material3");
    /**
     * Advanced once for each non-styleable entry of every library in one run, so the made-up ids
     * never repeat between libraries: the first two such entries get 0x7e000001 and 0x7e000002.
     */
    static int nextId = 0x7e000001; // tag ids of libraries whose resources are not packaged

    public static void main(String[] a) throws Exception {
        Path base = Paths.get(a[1]), target = base.resolve("target");
        // Any first argument other than "main" is taken as the test phase, which writes to
        // test-classes and the Robolectric property files instead of running aapt.
        boolean main = a[0].equals("main");
        Path out = target.resolve(main ? "classes" : "test-classes");
        // Generated R sources are kept per phase, so one phase never compiles the other's sources.
        Path gen = target.resolve("aar-r-" + a[0]);
        List<String> resDirs = new ArrayList<>();
        try (DirectoryStream<Path> aars = Files.newDirectoryStream(target.resolve("aars/" + a[0]), "*.aar")) {
            for (Path aar : aars) {
                // Drops the version suffix so the name can be looked up in RES_LIBS: in
                // "material3-android-1.2.0.aar" the regex matches "-1.2.0.aar", a dash then a
                // digit, leaving "material3-android".
                String name = aar.getFileName().toString().replaceAll("-[0-9][^-]*\\.aar$", "");
                try (ZipFile zip = new ZipFile(aar.toFile())) {
                    for (ZipEntry e : Collections.list(zip.entries())) {
                        // A library's own classes.jar and any jars bundled under libs/ are all
                        // unpacked into the phase's class directory, and a later entry with the
                        // same path replaces an earlier one.
                        if (e.getName().equals("classes.jar") || e.getName().matches("libs/.*\\.jar")) {
                            unzip(zip.getInputStream(e), out);
                        }
                    }
                    // The manifest's package attribute gives the package of the R class written
                    // for this library.
                    String pkg = attr(read(zip, "AndroidManifest.xml"), "package");
                    // A library either has its res/ tree extracted for aapt, which then writes its
                    // R, or gets an R built from R.txt with made-up ids, never both.
                    if (RES_LIBS.containsKey(name)) {
                        Path res = target.resolve("aar-res/" + name);
                        for (ZipEntry e : Collections.list(zip.entries())) {
                            if (e.getName().startsWith("res/") && !e.isDirectory()) {
                                copy(zip.getInputStream(e), res.resolve(e.getName()));
                            }
                        }
                        resDirs.add(res.resolve("res").toString());
                    } else if (zip.getEntry("R.txt") != null && !read(zip, "R.txt").isBlank()) {
                        writeR(gen, pkg, read(zip, "R.txt"));
                    }
                }
            }
        }
        // The test phase runs no aapt; its config points Robolectric at the app.apk that the main
        // phase's aapt call writes, so the main phase has to run first.
        if (main) {
            aapt(base, target, resDirs, gen);
        } else {
            Path tools = out.resolve("com/android/tools");
            Files.createDirectories(tools);
            Files.writeString(tools.resolve("test_config.properties"),
                    "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml") + "\n"
                            + "android_resource_apk=" + target.resolve("app.apk") + "\n"
                            + "android_custom_package=date.barhan.vpnportal\n");
            // The path follows the Maven repository layout, so Robolectric is given the
            // android-all jar already in the local repository.
            String jar = a[2] + "/org/robolectric/android-all/" + a[3] + "/android-all-" + a[3] + ".jar";
            Files.writeString(out.resolve("robolectric-deps.properties"),
                    "org.robolectric\\:android-all\\:" + a[3] + "=" + jar + "\n");
        }
        // Both phases compile the R sources gathered in gen into that phase's output directory.
        compile(gen, out);
    }

    // aapt v1 knows API-29 attributes only, so it is given the manifest without dataExtractionRules.
    static void aapt(Path base, Path target, List<String> resDirs, Path gen) throws Exception {
        Path dir = target.resolve("aapt");
        Files.createDirectories(dir.resolve("r"));
        String manifest = Files.readString(base.resolve("src/main/AndroidManifest.xml"));
        Files.writeString(dir.resolve("AndroidManifest.xml"),
                manifest.replaceAll("\\s*android:dataExtractionRules=\"[^\"]*\"", ""));
        // -m puts each R.java under its package directories in -J, and --extra-packages makes aapt
        // also write R classes for the three packaged libraries, using the same merged ids.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "--non-constant-id", "-M", dir.resolve("AndroidManifest.xml").toString(),
                "-S", base.resolve("src/main/res").toString(),
                "-I", "/usr/share/android-framework-res/framework-res.apk",
                "--extra-packages", String.join(":", RES_LIBS.values()),
                "-J", dir.resolve("r").toString(), "-F", target.resolve("app.apk").toString()));
        for (String res : resDirs) {
            cmd.add("-S");
            cmd.add(res);
        }
        if (new ProcessBuilder(cmd).inheritIO().start().waitFor() != 0) {
            throw new IllegalStateException("aapt failed");
        }
        // The committed R.java fixes the app's ids; res/values/public.xml must keep them.
        String appR = Files.readString(dir.resolve("r/date/barhan/vpnportal/R.java")).replace(" ", "");
        Matcher m = Pattern.compile("int(\\w+)=(0x\\w+);")
                .matcher(Files.readString(base.resolve("src/main/java/date/barhan/vpnportal/R.java")).replace(" ", ""));
        // Every id in the committed R.java must appear in aapt's output with the same value, or
        // the build stops; ids that aapt adds and R.java lacks are not checked.
        while (m.find()) {
            if (!appR.contains("int" + m.group(1) + "=" + m.group(2) + ";")) {
                throw new IllegalStateException("resource id differs from R.java: " + m.group(1));
            }
        }
        // Copies aapt's R for each packaged library into gen, so compile builds these alongside
        // the R classes made from R.txt.
        for (String pkg : RES_LIBS.values()) {
            Path r = dir.resolve("r/" + pkg.replace('.', '/') + "/R.java");
            copy(Files.newInputStream(r), gen.resolve(pkg.replace('.', '/') + "/R.java"));
        }
    }

    // R.txt lines read "int id name 0x7f0b0001" or "int[] styleable Name { 0x..., ... }".
    static void writeR(Path gen, String pkg, String rTxt) throws IOException {
        // The TreeMap sorts the nested classes by resource type, so the generated source comes out
        // in a fixed order.
        Map<String, StringBuilder> types = new TreeMap<>();
        for (String line : rTxt.split("\n")) {
            // A limit of 4 keeps a styleable array's "{ 0x..., ... }" whole in the fourth field;
            // lines with fewer fields are skipped.
            String[] f = line.trim().split(" ", 4);
            if (f.length < 4) continue;
            // Arrays and styleable entries keep their R.txt value, and every other int takes the
            // next nextId: if it is the first, "int id name 0x7f0b0001" becomes "public static int
            // name = 0x7e000001;".
            String value = f[0].equals("int[]") || f[1].equals("styleable") ? f[3] : "0x" + Integer.toHexString(nextId++);
            types.computeIfAbsent(f[1], k -> new StringBuilder())
                    .append("    public static ").append(f[0]).append(' ').append(f[2]).append(" = ")
                    .append(value).append(";\n");
        }
        StringBuilder src = new StringBuilder("package " + pkg + ";\npublic final class R {\n");
        types.forEach((type, body) -> src.append("  public static final class ").append(type).append(" {\n")
                .append(body).append("  }\n"));
        Path file = gen.resolve(pkg.replace('.', '/') + "/R.java");
        Files.createDirectories(file.getParent());
        Files.writeString(file, src.append("}\n"));
    }

    static void compile(Path gen, Path out) throws IOException {
        // gen exists only if writeR or aapt wrote an R source; without one there is nothing to
        // compile.
        if (!Files.exists(gen)) return;
        List<String> args = new ArrayList<>(List.of("-nowarn", "-d", out.toString()));
        try (var files = Files.walk(gen)) {
            files.filter(p -> p.toString().endsWith(".java")).forEach(p -> args.add(p.toString()));
        }
        // Runs the JDK's compiler in the same process; the null arguments leave its input and
        // output streams at their defaults.
        if (ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])) != 0) {
            throw new IllegalStateException("R classes did not compile");
        }
    }

    static void unzip(InputStream in, Path out) throws IOException {
        try (ZipInputStream jar = new ZipInputStream(in)) {
            for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
                // Each jar's manifest sits at the same path and would only overwrite the others,
                // so it is skipped.
                if (!e.isDirectory() && !e.getName().equals("META-INF/MANIFEST.MF")) {
                    Path p = out.resolve(e.getName());
                    Files.createDirectories(p.getParent());
                    Files.copy(jar, p, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    static void copy(InputStream in, Path p) throws IOException {
        Files.createDirectories(p.getParent());
        // try (in) closes the stream passed in once it is copied.
        try (in) {
            Files.copy(in, p, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    static String read(ZipFile zip, String name) throws IOException {
        try (InputStream in = zip.getInputStream(zip.getEntry(name))) {
            // Decodes the entry's bytes with the platform's default charset.
            return new String(in.readAllBytes());
        }
    }

    static String attr(String xml, String name) {
        Matcher m = Pattern.compile(name + "=\"([^\"]+)\"").matcher(xml);
        // Only the first match counts, and a missing attribute gives an empty string.
        return m.find() ? m.group(1) : "";
    }
}
