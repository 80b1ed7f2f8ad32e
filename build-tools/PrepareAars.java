// Build step, run from pom.xml by antrun: java PrepareAars.java <basedir> <build dir> <framework-res.apk>
// (JDK only). Maven puts no AAR on a class path and compiles no resources, so this step:
// 1. unpacks each AAR's classes.jar and libs/*.jar: those of aars/main into classes/, the test-only
//    ones (aars/test less aars/main) into test-classes/;
// 2. copies each main AAR's res/ to aars/res/<aar>/ for aapt 1: aapt2's <id name="x"/> becomes
//    <item type="id" name="x"/>, and framework attributes newer than framework-res.apk (API 29)
//    leave the declare-styleables;
// 3. runs aapt over src/main/res and those folders into aapt/resources.apk (read by Robolectric) and
//    aapt/R.txt; the manifest given to aapt lacks android:dataExtractionRules (API 31 too);
// 4. fails when an id of the given R.java differs from aapt's;
// 5. writes one R class per library package into generated-sources/r, with the symbols of that
//    library's R.txt and aapt's final ids (symbols aapt lacks are left out).
// It does nothing while aars/.stamp is newer than all its inputs.
import java.io.IOException;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

public class PrepareAars {
    // framework attributes that framework-res.apk lacks, with their ids on newer platforms
    static final Map<String, Integer> NEWER_ATTRS = Map.of("lStar", 0x01010647);

    /**
     * args[2] is first read when the aapt command is built, so a call with only two arguments
     * still unpacks every AAR before it stops with an exception.
     */
    public static void main(String[] args) throws Exception {
        Path base = Path.of(args[0]), build = Path.of(args[1]), aars = build.resolve("aars");
        Path stamp = aars.resolve(".stamp"), aapt = build.resolve("aapt"), rDir = build.resolve("generated-sources/r");
        Path res = base.resolve("src/main/res"), manifest = base.resolve("src/main/AndroidManifest.xml");
        Path rJava = base.resolve("src/main/java/com/galvoro/shop/R.java");
        List<Path> main = list(aars.resolve("main")), test = list(aars.resolve("test"));
        Set<Path> mainNames = main.stream().map(Path::getFileName).collect(Collectors.toSet());
        // AARs are matched by file name alone: a foo.aar in both main and test is unpacked once,
        // into classes/ only.
        test.removeIf(p -> mainNames.contains(p.getFileName()));

        List<Path> inputs = new ArrayList<>(main);
        inputs.addAll(test);
        inputs.addAll(List.of(manifest, rJava, base.resolve("build-tools/PrepareAars.java")));
        // Files.walk yields the res folder and its subfolders as well as files, so an added or
        // removed resource also counts through its folder's modification time; a missing
        // src/main/res throws here.
        try (Stream<Path> s = Files.walk(res)) { s.forEach(inputs::add); }
        if (Files.exists(stamp)) {
            long t = Files.getLastModifiedTime(stamp).toMillis();
            boolean fresh = true;
            // An input whose time equals the stamp's still counts as fresh; a single newer file
            // makes every step run again.
            for (Path p : inputs) fresh &= Files.getLastModifiedTime(p).toMillis() <= t;
            if (fresh) { System.out.println("AARs, resources and R classes up to date"); return; }
        }
        // Output of earlier runs is removed so that resources or R classes of a dropped AAR cannot
        // survive; classes/ and test-classes/ are not cleared, only overwritten entry by entry.
        for (Path d : List.of(aars.resolve("res"), aapt, rDir)) deleteTree(d);

        // 1, 2
        List<String> resDirs = new ArrayList<>();
        // The LinkedHashMap keeps the sorted order of main, which step 5 relies on when two AARs
        // define the same symbol.
        Map<String, String> rTxtByAar = new LinkedHashMap<>(), pkgByAar = new HashMap<>();
        for (Path aar : test) unpackClasses(aar, build.resolve("test-classes"));
        for (Path aar : main) {
            // foo.aar becomes foo, the folder name under aars/res and the key of both maps.
            String name = aar.getFileName().toString().replaceFirst("\\.aar$", "");
            Path out = aars.resolve("res").resolve(name);
            unpackClasses(aar, build.resolve("classes"));
            try (ZipFile z = new ZipFile(aar.toFile())) {
                for (ZipEntry e : Collections.list(z.entries())) {
                    String n = e.getName();
                    if (n.equals("R.txt")) rTxtByAar.put(name, new String(z.getInputStream(e).readAllBytes()));
                    if (n.equals("AndroidManifest.xml")) {
                        // The first package attribute in the manifest text is taken; without a
                        // match the AAR has no package, and step 5 skips all its symbols.
                        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(new String(z.getInputStream(e).readAllBytes()));
                        if (m.find()) pkgByAar.put(name, m.group(1));
                    }
                    if (!n.startsWith("res/") || e.isDirectory()) continue;
                    // Dropping the four characters of res/ maps res/values/values.xml to
                    // aars/res/foo/values/values.xml.
                    Path p = out.resolve(n.substring(4));
                    Files.createDirectories(p.getParent());
                    byte[] b = z.getInputStream(e).readAllBytes();
                    // Only XML directly under a values folder with any qualifier, such as values
                    // or values-v21, is rewritten; layouts, drawables and other files are copied
                    // byte for byte.
                    if (n.matches("res/values[^/]*/.*\\.xml")) {
                        // Only the self-closing id element with name as its sole attribute is
                        // matched; an id element with a body or other attributes is left
                        // unchanged.
                        String x = new String(b).replaceAll("<id\\s+name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
                        // Only self-closing references with nothing but the name are deleted; the
                        // library's R.txt still lists them, and step 5 uses those lines to restore
                        // their indexes.
                        for (String attr : NEWER_ATTRS.keySet()) x = x.replaceAll("<attr\\s+name=\"android:" + attr + "\"\\s*/>", "");
                        b = x.getBytes();
                    }
                    Files.write(p, b);
                }
            }
            // An AAR with no res/ entries creates no folder and so adds no -S option to the aapt
            // call.
            if (Files.exists(out)) resDirs.add(out.toString());
        }

        // 3
        Files.createDirectories(aapt.resolve("gen"));
        Path aaptManifest = aapt.resolve("AndroidManifest.xml");
        // The regex also removes the whitespace before the attribute, so the tag stays well
        // formed; the project's manifest is only read, and this copy under aapt/ is what aapt
        // gets.
        Files.writeString(aaptManifest, Files.readString(manifest).replaceAll("\\s+android:dataExtractionRules=\"[^\"]*\"", ""));
        // With several -S folders aapt 1 gives priority to the first, here src/main/res, and
        // --auto-add-overlay lets later library folders add resources the first lacks instead of
        // failing.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "--auto-add-overlay", "--no-version-vectors",
                "-M", aaptManifest.toString(), "-S", res.toString()));
        for (String d : resDirs) cmd.addAll(List.of("-S", d));
        cmd.addAll(List.of("-I", args[2], "-F", aapt.resolve("resources.apk").toString(),
                "-J", aapt.resolve("gen").toString(), "--output-text-symbols", aapt.toString()));
        // inheritIO sends aapt's output to the build log; a non-zero exit stops here, before any
        // R.txt from a failed run could be read.
        if (new ProcessBuilder(cmd).inheritIO().start().waitFor() != 0) throw new IllegalStateException("aapt failed");
        Map<String, String> ids = new HashMap<>(); // "type name" -> value, as in R.txt
        for (String l : Files.readAllLines(aapt.resolve("R.txt"))) {
            // Lines look like int attr foo 0x7f010000 or int[] styleable Bar { 0x0101031f,
            // 0x7f040025 }; the limit of 4 keeps an array value whole, and the keys become attr
            // foo and styleable Bar.
            String[] f = l.split(" ", 4);
            ids.put(f[1] + " " + f[2], f[3]);
        }

        // 4
        List<String> bad = new ArrayList<>();
        // Only decimal int fields match, so int[] arrays and hex values in R.java are skipped;
        // each class header, the outer R included, sets the type for the fields after it.
        Matcher m = Pattern.compile("class (\\w+) \\{|int (\\w+) = (\\d+);").matcher(Files.readString(rJava));
        for (String type = null; m.find(); ) {
            if (m.group(1) != null) { type = m.group(1); continue; }
            String v = ids.get(type + " " + m.group(2));
            // decode reads aapt's hex, for example 0x7f0a0012, to compare it with R.java's decimal
            // 2131361810; a field aapt lacks is listed with aapt: null.
            if (v == null || Integer.decode(v) != Integer.parseInt(m.group(3))) bad.add(type + "." + m.group(2) + " (aapt: " + v + ")");
        }
        // Every mismatch is collected first, so one failed run lists them all.
        if (!bad.isEmpty()) throw new IllegalStateException("R.java ids differ from aapt's (res/values/public.xml): " + bad);

        // 5: first put the attributes aapt left out back into their styleables, in id order
        Map<String, Map<String, Integer>> extra = new HashMap<>(); // styleable -> child -> attr id
        for (String txt : rTxtByAar.values())
            for (String l : txt.split("\n")) {
                String[] f = l.split(" ");
                // Without a split limit, a child line such as int styleable Foo_android_lStar 3
                // has exactly four fields; children and arrays that aapt already knows are skipped
                // by the containsKey test.
                if (f.length < 4 || !f[1].equals("styleable") || ids.containsKey("styleable " + f[2])) continue;
                for (var a : NEWER_ATTRS.entrySet())
                    if (f[2].endsWith("_android_" + a.getKey()))
                        extra.computeIfAbsent(f[2].substring(0, f[2].length() - a.getKey().length() - 9), k -> new HashMap<>())
                                .put(f[2], a.getValue());
            }
        for (var e : extra.entrySet()) {
            String s = "styleable " + e.getKey();
            // Turns { 0x0101031f, 0x7f040025 } into a list of ints; an empty { } leaves one empty
            // string, which the filter drops.
            List<Integer> old = Arrays.stream(ids.get(s).replaceAll("[{} ]", "").split(",")).filter(x -> !x.isEmpty())
                    .map(Integer::decode).collect(Collectors.toList());
            List<Integer> arr = new ArrayList<>(old);
            arr.addAll(e.getValue().values());
            // Sorting keeps the array in ascending id order: adding 0x01010647 to the list above
            // gives { 0x0101031f, 0x01010647, 0x7f040025 }.
            Collections.sort(arr);
            ids.put(s, arr.stream().map(i -> String.format("0x%08x", i)).collect(Collectors.joining(", ", "{ ", " }")));
            for (var id : ids.entrySet())
                if (id.getKey().startsWith(s + "_") && !id.getValue().startsWith("{"))
                    id.setValue(String.valueOf(arr.indexOf(old.get(Integer.parseInt(id.getValue())))));
            // The restored children get their positions in the merged array, 1 for 0x01010647 in
            // the example.
            e.getValue().forEach((child, attr) -> ids.put("styleable " + child, String.valueOf(arr.indexOf(attr))));
        }
        // TreeMaps sort packages, types and fields by name, so the same inputs always give the
        // same files.
        Map<String, Map<String, Map<String, String>>> classes = new TreeMap<>(); // package -> type -> name -> field
        int left = 0;
        for (var t : rTxtByAar.entrySet()) {
            String pkg = pkgByAar.get(t.getKey());
            for (String l : t.getValue().split("\n")) {
                // The limit of 4 keeps an array value whole, so int[] styleable Foo { 0x1, 0x2 }
                // becomes public static final int[] Foo = { 0x1, 0x2 };, a valid array
                // initializer.
                String[] f = l.split(" ", 4);
                if (f.length < 4 || pkg == null) continue;
                String v = ids.get(f[1] + " " + f[2]);
                // Symbols with no id in aapt's table, even after the merge above, are counted
                // rather than written, and reported at the end.
                if (v == null) { left++; continue; }
                // AARs that share a package fill one R class; for a symbol both define, the later
                // AAR's line replaces the earlier one.
                classes.computeIfAbsent(pkg, k -> new TreeMap<>()).computeIfAbsent(f[1], k -> new TreeMap<>())
                        .put(f[2], "public static final " + f[0] + " " + f[2] + " = " + v + ";");
            }
        }
        for (var c : classes.entrySet()) {
            StringBuilder b = new StringBuilder("package " + c.getKey() + ";\n\npublic final class R {\n");
            c.getValue().forEach((type, fields) -> {
                b.append("    public static final class ").append(type).append(" {\n");
                fields.values().forEach(x -> b.append("        ").append(x).append('\n'));
                b.append("    }\n");
            });
            // Package a.b.c is written to generated-sources/r/a/b/c/R.java.
            Path p = rDir.resolve(c.getKey().replace('.', '/')).resolve("R.java");
            Files.createDirectories(p.getParent());
            Files.writeString(p, b.append("}\n"));
        }
        System.out.printf("%d AARs (%d test only), %d library R classes, %d library symbols not in aapt's R.txt left out%n",
                main.size() + test.size(), test.size(), classes.size(), left);
        // The stamp is written last, so a run that throws anywhere above leaves the stamp older
        // than its inputs, and the next build repeats every step.
        Files.write(stamp, new byte[0]);
    }

    /**
     * A missing folder gives a new ArrayList, which main can call removeIf on; entries are sorted
     * by path so the order of unpacking stays fixed.
     */
    static List<Path> list(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) return new ArrayList<>();
        try (Stream<Path> s = Files.list(dir)) { return s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList()); }
    }

    /**
     * Each nested jar is read as a stream straight from the AAR; entries of later jars overwrite
     * files at the same path from earlier ones, and module-info classes and jar manifests are
     * never copied.
     */
    static void unpackClasses(Path aar, Path out) throws IOException {
        try (ZipFile z = new ZipFile(aar.toFile())) {
            for (ZipEntry e : Collections.list(z.entries())) {
                String n = e.getName();
                if (!n.equals("classes.jar") && !(n.startsWith("libs/") && n.endsWith(".jar"))) continue;
                try (ZipInputStream j = new ZipInputStream(z.getInputStream(e))) {
                    for (ZipEntry c; (c = j.getNextEntry()) != null; ) {
                        String cn = c.getName();
                        if (c.isDirectory() || cn.endsWith("module-info.class") || cn.equals("META-INF/MANIFEST.MF")) continue;
                        Path p = out.resolve(cn);
                        Files.createDirectories(p.getParent());
                        Files.copy(j, p, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        }
    }

    /**
     * Reverse order puts every file before its parent folder, so each folder is already empty when
     * it is deleted.
     */
    static void deleteTree(Path d) throws IOException {
        if (!Files.exists(d)) return;
        try (Stream<Path> s = Files.walk(d)) {
            for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
        }
    }
}
