import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * The project's build step before javac (run by exec-maven-plugin as `java Prep.java basedir framework-res.apk`):
 * unpacks the AARs Maven resolved (target/aars.txt, target/aars-test.txt) onto the class path, jetifies the
 * support-library ones, runs Debian's aapt over the app's, the stand-ins' (stubs/res, stubs/assets) and the libraries'
 * res, writes R for the app and for each library package, and the test_config.properties that tells Robolectric where
 * the resources are.
 */
public class Prep {
    static Path base, target;

    public static void main(String[] args) throws Exception {
        base = Paths.get(args[0]);
        frameworkRes = args[1];
        target = base.resolve("target");
        List<Path> main = read("aars.txt"), all = read("aars-test.txt");
        List<Path> testOnly = new ArrayList<>(all);
        testOnly.removeAll(main);
        Path stamp = target.resolve("prep.stamp");
        String key = main + "|" + testOnly;
        boolean unpacked = Files.exists(stamp) && Files.readString(stamp).equals(key);
        List<Lib> libs = new ArrayList<>();
        for (Path p : main) libs.add(new Lib(p, false));
        for (Path p : testOnly) libs.add(new Lib(p, true));
        if (!unpacked) {
            jetify(libs);
            for (Lib l : libs) l.unpack();
            Files.writeString(stamp, key);
        } else {
            for (Lib l : libs) l.readInfo();
        }
        aapt(libs.stream().filter(l -> !l.test).collect(Collectors.toList()));
        Path cfg = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(cfg.getParent());
        Files.writeString(cfg, "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml")
                + "\nandroid_merged_assets=" + target.resolve("assets")
                + "\nandroid_resource_apk=" + target.resolve("resources.ap_")
                + "\nandroid_custom_package=com.dorvano.myfuellog2\n");
    }

    static List<Path> read(String name) throws IOException {
        String s = Files.readString(target.resolve(name)).trim();
        if (s.isEmpty()) return new ArrayList<>();
        return Arrays.stream(s.split(File.pathSeparator)).map(Paths::get).collect(Collectors.toList());
    }

    static class Lib {
        Path aar, dir;
        boolean test;
        String pkg;
        String group;

        Lib(Path aar, boolean test) {
            this.aar = aar;
            this.test = test;
            String name = aar.getFileName().toString().replace(".aar", "");
            // ~/.m2/repository/<group path>/<artifact>/<version>/<file>
            Path g = aar.getParent().getParent().getParent();
            Path repo = g;
            while (repo != null && !repo.getFileName().toString().equals("repository")) repo = repo.getParent();
            group = repo == null ? "" : repo.relativize(g).toString().replace(File.separatorChar, '.');
            dir = target.resolve("aar").resolve(group + "-" + name);
        }

        boolean needsJetifier() {
            return !group.startsWith("androidx") && !group.startsWith("com.google.android.material")
                    && !group.startsWith("com.google.android.gms") && !group.startsWith("com.google.firebase");
        }

        void unpack() throws IOException {
            Path out = target.resolve(test ? "test-classes" : "classes");
            deleteTree(dir);
            Files.createDirectories(dir);
            try (ZipFile z = new ZipFile(aar.toFile())) {
                for (ZipEntry e : Collections.list(z.entries())) {
                    String n = e.getName();
                    if (e.isDirectory()) continue;
                    if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                        try (ZipInputStream jin = new ZipInputStream(z.getInputStream(e))) {
                            for (ZipEntry c; (c = jin.getNextEntry()) != null; ) {
                                if (c.isDirectory() || c.getName().startsWith("META-INF/")) continue;
                                Path t = out.resolve(c.getName());
                                Files.createDirectories(t.getParent());
                                Files.copy(jin, t, StandardCopyOption.REPLACE_EXISTING);
                            }
                        }
                    } else if (n.startsWith("res/") || n.startsWith("assets/") || n.equals("R.txt") || n.equals("AndroidManifest.xml")) {
                        Path t = (n.startsWith("assets/") ? target : dir).resolve(n);
                        Files.createDirectories(t.getParent());
                        byte[] b = z.getInputStream(e).readAllBytes();
                        if (n.startsWith("res/") && n.endsWith(".xml")) b = fixRes(n, b);
                        Files.write(t, b);
                    }
                }
            }
            readInfo();
        }

        void readInfo() throws IOException {
            Path m = dir.resolve("AndroidManifest.xml");
            if (Files.exists(m)) {
                Matcher mm = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(m));
                if (mm.find()) pkg = mm.group(1);
            }
        }
    }

    /** The three constructs of the libraries' res that aapt v1 rejects. */
    static byte[] fixRes(String name, byte[] b) {
        String s = new String(b, StandardCharsets.UTF_8);
        if (name.startsWith("res/values")) {
            s = s.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
            s = s.replaceAll("(<attr name=\"android:[^\"]+\")\\s+format=\"[^\"]*\"", "$1")
                    .replaceAll("<attr format=\"[^\"]*\" name=\"android:", "<attr name=\"android:");
        } else {
            s = s.replace("\"@id/", "\"@+id/");
        }
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /** Rewrites the support-library AARs to androidx, as Gradle's Jetifier does. */
    static void jetify(List<Lib> libs) throws Exception {
        Path dir = target.resolve("jetified");
        Files.createDirectories(dir);
        Class<?> fm = Class.forName("com.android.tools.build.jetifier.processor.FileMapping");
        Set<Object> maps = new HashSet<>();
        for (Lib l : libs) {
            if (!l.needsJetifier()) continue;
            Path out = dir.resolve(l.aar.getFileName());
            maps.add(fm.getConstructor(File.class, File.class).newInstance(l.aar.toFile(), out.toFile()));
            l.aar = out;
        }
        if (maps.isEmpty()) return;
        Class<?> cp = Class.forName("com.android.tools.build.jetifier.core.config.ConfigParser");
        Object config = cp.getMethod("loadDefaultConfig").invoke(cp.getField("INSTANCE").get(null));
        Class<?> pc = Class.forName("com.android.tools.build.jetifier.processor.Processor");
        Object companion = pc.getField("Companion").get(null);
        Object proc = companion.getClass().getMethod("createProcessor3", Class.forName("com.android.tools.build.jetifier.core.config.Config"),
                boolean.class, boolean.class, boolean.class, boolean.class, boolean.class, String.class)
                .invoke(companion, config, false, false, true, false, false, null);
        pc.getMethod("transform2", Set.class, boolean.class, boolean.class).invoke(proc, maps, true, false);
    }

    static void aapt(List<Lib> libs) throws Exception {
        Path gen = target.resolve("generated-sources/r"), sym = target.resolve("r-txt");
        deleteTree(gen);
        Files.createDirectories(gen);
        Files.createDirectories(sym);
        Files.createDirectories(target.resolve("assets"));
        // the stand-ins' assets (stubs/assets) join the libraries' ones
        try (Stream<Path> st = Files.walk(base.resolve("stubs/assets"))) {
            for (Path a : st.filter(Files::isRegularFile).collect(Collectors.toList())) {
                Path t = target.resolve("assets").resolve(base.resolve("stubs/assets").relativize(a).toString());
                Files.createDirectories(t.getParent());
                Files.copy(a, t, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(), "-I", frameworkRes(),
                "-J", gen.toString(), "-F", target.resolve("resources.ap_").toString(),
                "-A", target.resolve("assets").toString(), "--output-text-symbols", sym.toString(),
                "-S", base.resolve("src/main/res").toString(), "-S", base.resolve("stubs/res").toString()));
        for (Lib l : libs) {
            if (Files.isDirectory(l.dir.resolve("res"))) {
                cmd.add("-S");
                cmd.add(l.dir.resolve("res").toString());
            }
        }
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new RuntimeException("aapt failed");
        // R of each library package, with the values aapt gave to the merged resources
        Map<String, String> values = new HashMap<>();
        for (String line : Files.readAllLines(sym.resolve("R.txt"))) {
            String[] f = line.split(" ", 4);
            if (f.length == 4) values.put(f[1] + " " + f[2], f[0] + " " + f[2] + " " + f[3]);
        }
        Set<String> done = new HashSet<>(List.of("com.dorvano.myfuellog2", "com.android.billingclient"));
        for (Lib l : libs) {
            Path rtxt = l.dir.resolve("R.txt");
            if (l.pkg == null || !done.add(l.pkg) || !Files.exists(rtxt)) continue;
            Map<String, List<String>> byType = new TreeMap<>();
            for (String line : Files.readAllLines(rtxt)) {
                String[] f = line.split(" ", 4);
                if (f.length < 4) continue;
                String v = values.get(f[1] + " " + f[2]);
                if (v == null) continue;
                String[] vf = v.split(" ", 3);
                byType.computeIfAbsent(f[1], k -> new ArrayList<>())
                        .add("public static final " + vf[0] + " " + vf[1] + " = " + vf[2] + ";");
            }
            if (byType.isEmpty()) continue;
            StringBuilder sb = new StringBuilder("package " + l.pkg + ";\npublic final class R {\n");
            byType.forEach((t, fs) -> sb.append("public static final class ").append(t).append(" {\n")
                    .append(String.join("\n", fs)).append("\n}\n"));
            Path out = gen.resolve(l.pkg.replace('.', '/')).resolve("R.java");
            Files.createDirectories(out.getParent());
            Files.writeString(out, sb.append("}\n").toString());
        }
    }

    static String frameworkRes;

    static String frameworkRes() {
        return frameworkRes;
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            for (Path x : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(x);
        }
    }
}
