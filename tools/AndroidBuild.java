// The Android resource step of the Maven build (run by exec-maven-plugin in generate-sources):
// unpacks the library AARs (classes onto the class path, res for aapt), merges the manifests,
// links src/main/res and every AAR's res with Debian's aapt (v1) into the resource APK that
// Robolectric loads, and writes the R classes of the app and of each library.
import java.io.*;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.*;

/**
 * Static fields carry state between steps: main sets the paths, and mergeManifests sets
 * appPackage. find and writeLibraryR read appPackage, so main runs mergeManifests before the aapt
 * link and before writeLibraryR.
 */
public class AndroidBuild {
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
    // Old support-library class names still called by refresh-header-material 2.1.0.
    static final String[][] SUPPORT_NAMES = {
        {"android/support/annotation/", "androidx/annotation/"},
        {"android/support/v4/content/ContextCompat", "androidx/core/content/ContextCompat"},
        {"android/support/v4/view/animation/FastOutSlowInInterpolator", "androidx/interpolator/view/animation/FastOutSlowInInterpolator"},
    };

    /**
     * These paths are assigned once at the start of main; the other methods read them instead of
     * taking them as parameters.
     */
    static Path out, classes, testClasses, gen;
    /**
     * The package attribute of the app manifest. find resolves existing names against it, and
     * writeLibraryR skips any library that declares the same package.
     */
    static String appPackage;

    public static void main(String[] a) throws Exception {
        // args: mainAars allAars android-all.jar outDir classesDir testClassesDir genSrcDir manifest res assets extraPackages
        Path mainAars = Paths.get(a[0]), allAars = Paths.get(a[1]);
        Path androidAll = Paths.get(a[2]);
        out = Paths.get(a[3]); classes = Paths.get(a[4]); testClasses = Paths.get(a[5]); gen = Paths.get(a[6]);
        Path manifest = Paths.get(a[7]), appRes = Paths.get(a[8]), assets = Paths.get(a[9]);
        String extraPackages = a[10];
        Files.createDirectories(out);
        // Only file names are compared. An AAR in allAars whose name also appears in mainAars is a
        // main library: its classes go to classes, and its res and manifest are merged. Any other
        // AAR only has its classes unpacked into testClasses.
        Set<String> mainNames = list(mainAars).stream().map(p -> p.getFileName().toString()).collect(Collectors.toSet());
        List<Path> aars = new ArrayList<>();
        for (Path aar : list(allAars)) {
            // For example, foo-1.0.aar is unpacked to out/aar/foo-1.0.
            String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
            Path dir = out.resolve("aar").resolve(name);
            unpackAar(aar, dir, mainNames.contains(aar.getFileName().toString()) ? classes : testClasses);
            if (mainNames.contains(aar.getFileName().toString())) aars.add(dir);
        }
        List<Path> libRes = new ArrayList<>();
        for (Path dir : aars) if (Files.isDirectory(dir.resolve("res"))) libRes.add(dir.resolve("res"));
        Map<String, String> macros = new HashMap<>();
        // Macros from every library are gathered before any rewrite, so one library can use a
        // macro defined in another. When two libraries define the same name, the later one in
        // sorted order wins.
        for (Path r : libRes) collectMacros(r, macros);
        List<Path> rewritten = new ArrayList<>();
        for (Path r : libRes) {
            // r's parent is the unpacked AAR directory, so each library's rewritten res goes to
            // out/res/<aar name>.
            Path dest = out.resolve("res").resolve(r.getParent().getFileName().toString());
            rewriteRes(r, dest, macros);
            rewritten.add(dest);
        }
        Path merged = out.resolve("AndroidManifest.xml");
        mergeManifests(manifest, aars, merged);
        List<Path> allRes = new ArrayList<>();
        // The app res comes first in the -S order, followed by the libraries in sorted order.
        if (Files.isDirectory(appRes)) allRes.add(appRes);
        allRes.addAll(rewritten);
        Path ext = buildFrameworkExtension(allRes, androidAll);
        Path rDir = out.resolve("r");
        // Both directories are wiped so that R files of libraries that were removed do not linger.
        deleteTree(rDir); deleteTree(gen);
        Files.createDirectories(rDir); Files.createDirectories(gen);
        // -m writes R.java into package directories under -J, and --auto-add-overlay lets later -S
        // directories add new names. The extension APK is included before the framework.
        // --output-text-symbols writes the R.txt that writeLibraryR reads.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
            "-M", merged.toString(), "-I", ext.toString(), "-I", FRAMEWORK,
            "-F", out.resolve("resources.ap_").toString(), "-J", gen.toString(),
            "--output-text-symbols", rDir.toString()));
        if (!extraPackages.isEmpty()) { cmd.add("--extra-packages"); cmd.add(extraPackages); }
        if (Files.isDirectory(assets)) { cmd.add("-A"); cmd.add(assets.toString()); }
        for (Path r : allRes) { cmd.add("-S"); cmd.add(r.toString()); }
        run(cmd);
        writeLibraryR(rDir.resolve("R.txt"), aars);
    }

    // ---- AARs ----
    static void unpackAar(Path aar, Path dir, Path classTarget) throws IOException {
        Path done = dir.resolve(".unpacked");
        // The marker is written last, so an interrupted unpack is redone. An unchanged AAR whose
        // marker is at least as new as the archive is skipped.
        if (Files.exists(done) && Files.getLastModifiedTime(done).compareTo(Files.getLastModifiedTime(aar)) >= 0) return;
        deleteTree(dir);
        // The whole archive is extracted without renaming, keeping res, R.txt, the manifest and
        // classes.jar for later steps.
        unzip(Files.newInputStream(aar), dir, false);
        List<Path> jars = new ArrayList<>();
        if (Files.exists(dir.resolve("classes.jar"))) jars.add(dir.resolve("classes.jar"));
        if (Files.isDirectory(dir.resolve("libs"))) jars.addAll(list(dir.resolve("libs")));
        // Only .jar files from libs are merged, together with classes.jar, into the shared class
        // directory.
        for (Path jar : jars) if (jar.toString().endsWith(".jar")) unzip(Files.newInputStream(jar), classTarget, true);
        Files.writeString(done, "");
    }

    static void unzip(InputStream in, Path dest, boolean classes) throws IOException {
        try (ZipInputStream z = new ZipInputStream(in)) {
            for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
                String n = e.getName();
                // The jar manifest and the .SF/.RSA/.DSA signature files directly under META-INF
                // are dropped. Other META-INF entries are kept.
                if (classes && (n.equals("META-INF/MANIFEST.MF") || n.matches("META-INF/[^/]*\\.(SF|RSA|DSA)"))) continue;
                Path p = dest.resolve(n).normalize();
                // An entry whose normalized path leaves dest, such as "../x", is skipped.
                if (!p.startsWith(dest)) continue;
                if (e.isDirectory()) { Files.createDirectories(p); continue; }
                Files.createDirectories(p.getParent());
                // This reads only the current entry, up to its end.
                byte[] b = z.readAllBytes();
                if (classes && n.endsWith(".class")) b = renameSupportClasses(b);
                Files.write(p, b);
            }
        }
    }

    // Rewrites the UTF8 constants of a class file that name old support-library classes.
    static byte[] renameSupportClasses(byte[] b) throws IOException {
        // ISO-8859-1 maps each byte to one char, so this is a cheap byte-level search. Class files
        // without the prefix are returned unchanged.
        if (!new String(b, StandardCharsets.ISO_8859_1).contains("android/support/")) return b;
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(b));
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bos);
        // These copy the magic number, the minor version and the major version.
        o.writeInt(in.readInt()); o.writeShort(in.readUnsignedShort()); o.writeShort(in.readUnsignedShort());
        // constant_pool_count is one more than the number of slots used, and indexes start at 1.
        int count = in.readUnsignedShort();
        o.writeShort(count);
        for (int i = 1; i < count; i++) {
            int tag = in.readUnsignedByte();
            o.writeByte(tag);
            switch (tag) {
                // Tag 1 is a Utf8 constant. readUTF and writeUTF use the same two-byte length and
                // modified UTF-8 as class files, so the length is recomputed after a replacement.
                // For example, android/support/annotation/NonNull becomes
                // androidx/annotation/NonNull.
                case 1 -> {
                    String s = in.readUTF();
                    for (String[] m : SUPPORT_NAMES) s = s.replace(m[0], m[1]);
                    o.writeUTF(s);
                }
                // These are the four-byte entries: Integer, Float, the three member references,
                // NameAndType, Dynamic and InvokeDynamic.
                case 3, 4, 9, 10, 11, 12, 17, 18 -> o.writeInt(in.readInt());
                // Long and Double occupy two pool slots, hence the extra i++.
                case 5, 6 -> { o.writeLong(in.readLong()); i++; }
                // Class, String, MethodType, Module and Package each hold a single two-byte index.
                case 7, 8, 16, 19, 20 -> o.writeShort(in.readUnsignedShort());
                // MethodHandle holds a reference-kind byte plus a two-byte index.
                case 15 -> { o.writeByte(in.readUnsignedByte()); o.writeShort(in.readUnsignedShort()); }
                // An unknown tag leaves the entry size unknown, so the end of the pool cannot be
                // found.
                default -> throw new IOException("constant tag " + tag);
            }
        }
        // The rest of the class is copied byte for byte. The entry count and indexes are
        // unchanged, so all references stay valid.
        in.transferTo(o);
        return bos.toByteArray();
    }

    // ---- library res: the rewrites that aapt v1 needs ----
    static final Pattern MACRO = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>");

    /**
     * Only macros whose body contains no element are matched, and each value is trimmed.
     */
    static void collectMacros(Path res, Map<String, String> macros) throws IOException {
        for (Path f : xmlFiles(res)) {
            Matcher m = MACRO.matcher(Files.readString(f));
            while (m.find()) macros.put(m.group(1), m.group(2).trim());
        }
    }

    static void rewriteRes(Path res, Path dest, Map<String, String> macros) throws IOException {
        deleteTree(dest);
        try (Stream<Path> s = Files.walk(res)) {
            for (Path f : s.filter(Files::isRegularFile).collect(Collectors.toList())) {
                Path t = dest.resolve(res.relativize(f).toString());
                Files.createDirectories(t.getParent());
                // Non-XML files, such as images, are copied unchanged.
                if (!f.toString().endsWith(".xml")) { Files.copy(f, t); continue; }
                String x = Files.readString(f);
                // This covers values and qualified variants such as values-v21.
                boolean values = f.getParent().getFileName().toString().startsWith("values");
                // Macro definitions are removed first. Each @macro/name is then replaced by its
                // collected value, and unknown names stay as written. quoteReplacement keeps any $
                // or \ in a value literal.
                x = MACRO.matcher(x).replaceAll("");
                Matcher m = Pattern.compile("@macro/([A-Za-z0-9_.]+)").matcher(x);
                StringBuilder sb = new StringBuilder();
                while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(macros.getOrDefault(m.group(1), m.group())));
                m.appendTail(sb);
                x = sb.toString();
                if (values) {
                    // For example, <id name="x"/> becomes <item type="id" name="x"/>.
                    x = x.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
                    // A plain number or percentage dimen becomes a fraction item, so <dimen
                    // name="a">50%p</dimen> becomes <item type="dimen" name="a"
                    // format="fraction">50%p</item>.
                    x = x.replaceAll("<dimen name=\"([^\"]+)\">([0-9.]+%p?)</dimen>", "<item type=\"dimen\" name=\"$1\" format=\"fraction\">$2</item>");
                    // Redeclared android: attrs lose their format in either attribute order, so
                    // they only reference the framework attr.
                    x = x.replaceAll("(<attr name=\"android:[^\"]+\")\\s+format=\"[^\"]*\"", "$1")
                        .replaceAll("<attr format=\"[^\"]*\"\\s+(name=\"android:)", "<attr $1");
                    x = x.replaceAll("<item name=\"android:fitSystemWindows\"", "<item name=\"android:fitsSystemWindows\"");
                } else {
                    // Outside values, every id reference becomes a declaration, so an id first
                    // named in this file is still created.
                    x = x.replaceAll("=\"@id/", "=\"@+id/");
                }
                Files.writeString(t, x);
            }
        }
    }

    // ---- API 30+ framework names that framework-res.apk (API 29) lacks: a small "android" package ----
    static Path buildFrameworkExtension(List<Path> res, Path androidAll) throws Exception {
        Set<String> present = new HashSet<>();
        // The framework's names are stored as type/name with dots turned into underscores, for
        // example style/Theme.Material becomes style/Theme_Material.
        Matcher dm = Pattern.compile("spec resource 0x[0-9a-f]+ android:(\\w+)/([\\w.]+)").matcher(runOut(List.of("aapt", "dump", "resources", FRAMEWORK)));
        while (dm.find()) present.add(dm.group(1) + "/" + dm.group(2).replace('.', '_'));
        Set<String> used = new TreeSet<>();
        // Groups 1 and 2 match @android:type/name, group 3 matches ?android:attr/x or ?android:x,
        // group 4 matches an android:x= attribute, and group 5 matches name="android:x" in items
        // and attrs.
        Pattern ref = Pattern.compile("@android:(\\w+)/([\\w.]+)|\\?android:(?:attr/)?(\\w+)|\\bandroid:(\\w+)\\s*=|name=\"android:(\\w+)\"");
        for (Path r : res) for (Path f : xmlFiles(r)) {
            Matcher m = ref.matcher(Files.readString(f));
            while (m.find()) {
                if (m.group(1) != null) used.add(m.group(1) + "/" + m.group(2));
                else used.add("attr/" + (m.group(3) != null ? m.group(3) : m.group(4) != null ? m.group(4) : m.group(5)));
            }
        }
        // Both sides are compared in underscore form, leaving only names the framework APK lacks.
        used.removeIf(u -> present.contains(u.replace('.', '_')));
        Path dir = out.resolve("android-ext");
        deleteTree(dir);
        Files.createDirectories(dir.resolve("res/values"));
        StringBuilder pub = new StringBuilder("<resources>\n"), defs = new StringBuilder("<resources>\n");
        // The null parent means android.R is loaded from the given android-all jar alone, not from
        // this tool's class path.
        try (URLClassLoader cl = new URLClassLoader(new URL[]{androidAll.toUri().toURL()}, null)) {
            for (String u : used) {
                String type = u.substring(0, u.indexOf('/')), name = u.substring(u.indexOf('/') + 1);
                int id;
                try {
                    // Field names use underscores and types are nested classes such as
                    // android.R$attr. A name without a field is dropped from both files.
                    Field f = cl.loadClass("android.R$" + type).getField(name.replace('.', '_'));
                    id = f.getInt(null);
                } catch (ReflectiveOperationException e) { continue; }
                // Each name is declared public with its android-all id, so references compile to
                // that number.
                pub.append(String.format("  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>\n", type, name, id));
                // Each type gets a fixed value: black for colors, 0dp, the name itself for
                // strings, false, 0, or a style with no parent. Other types become bare items.
                defs.append(switch (type) {
                    case "attr" -> "  <attr name=\"" + name + "\"/>\n";
                    case "color" -> "  <color name=\"" + name + "\">#ff000000</color>\n";
                    case "dimen" -> "  <dimen name=\"" + name + "\">0dp</dimen>\n";
                    case "string" -> "  <string name=\"" + name + "\">" + name + "</string>\n";
                    case "bool" -> "  <bool name=\"" + name + "\">false</bool>\n";
                    case "integer" -> "  <integer name=\"" + name + "\">0</integer>\n";
                    case "style" -> "  <style name=\"" + name + "\" parent=\"\"/>\n";
                    case "drawable" -> "  <drawable name=\"" + name + "\">#00000000</drawable>\n";
                    default -> "  <item type=\"" + type + "\" name=\"" + name + "\"/>\n";
                });
            }
        }
        Files.writeString(dir.resolve("res/values/public.xml"), pub + "</resources>\n");
        Files.writeString(dir.resolve("res/values/values.xml"), defs + "</resources>\n");
        // The package is named android so that @android: references resolve into it.
        Files.writeString(dir.resolve("AndroidManifest.xml"),
            "<manifest xmlns:android=\"" + ANDROID_NS + "\" package=\"android\"/>\n");
        Path apk = out.resolve("android-ext.apk");
        // -x selects extending (non-application) resource ids, which the public ids from
        // android.R, in the framework range, need.
        run(List.of("aapt", "package", "-f", "-x", "-M", dir.resolve("AndroidManifest.xml").toString(),
            "-S", dir.resolve("res").toString(), "-I", FRAMEWORK, "-F", apk.toString()));
        return apk;
    }

    // ---- manifests ----
    static void mergeManifests(Path app, List<Path> aars, Path dest) throws Exception {
        var dbf = DocumentBuilderFactory.newInstance();
        // Namespace awareness is required for the getAttributeNS lookups of android:name and
        // tools:node.
        dbf.setNamespaceAware(true);
        Document doc = dbf.newDocumentBuilder().parse(app.toFile());
        Element root = doc.getDocumentElement();
        appPackage = root.getAttribute("package");
        Element application = first(root, "application");
        for (Path aar : aars) {
            Path mf = aar.resolve("AndroidManifest.xml");
            if (!Files.exists(mf)) continue;
            Element lib = dbf.newDocumentBuilder().parse(mf.toFile()).getDocumentElement();
            String libPackage = lib.getAttribute("package");
            for (Element e : children(lib)) {
                // A library permission is inserted before <application> unless the app already has
                // one with the same resolved name.
                if (Set.of("uses-permission", "permission").contains(e.getTagName()) && find(root, e.getTagName(), name(e, libPackage)) == null)
                    root.insertBefore(doc.importNode(e, true), application);
            }
            Element libApp = first(lib, "application");
            // If either manifest has no <application>, no components are merged for that library.
            if (libApp == null || application == null) continue;
            for (Element e : children(libApp)) {
                // Entries marked tools:node="remove" are not copied.
                if ("remove".equals(e.getAttributeNS("http://schemas.android.com/tools", "node"))) continue;
                // Names are resolved against the library package, so ".Foo" in com.lib matches
                // com.lib.Foo.
                Element have = find(application, e.getTagName(), name(e, libPackage));
                if (have == null) {
                    Element n = (Element) doc.importNode(e, true);
                    // The name is rewritten in absolute form so that a relative name is not later
                    // resolved against the app package.
                    n.setAttributeNS(ANDROID_NS, "android:name", name(e, libPackage));
                    application.appendChild(n);
                } else {
                    // Children without android:name resolve to "", so such a child is added only
                    // when have has no child with that tag.
                    for (Element c : children(e)) if (find(have, c.getTagName(), name(c, libPackage)) == null) have.appendChild(doc.importNode(c, true));
                }
            }
        }
        var t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.INDENT, "yes");
        StringWriter w = new StringWriter();
        t.transform(new DOMSource(doc), new StreamResult(w));
        // Substitution happens on the serialized text, and every tools: attribute is then
        // stripped.
        String x = w.toString().replace("${applicationId}", appPackage)
            .replaceAll("\\s+tools:[\\w]+=\"[^\"]*\"", "");
        Files.createDirectories(dest.getParent());
        Files.writeString(dest, x);
    }

    /**
     * A missing attribute reads as "". Only names starting with a dot are prefixed: ".Foo" with
     * com.lib gives com.lib.Foo, and "Foo" stays as it is.
     */
    static String name(Element e, String pkg) {
        String n = e.getAttributeNS(ANDROID_NS, "name");
        return n.startsWith(".") ? pkg + n : n;
    }

    /**
     * Each child's name is resolved against appPackage, so this relies on mergeManifests having
     * set it.
     */
    static Element find(Element parent, String tag, String name) {
        for (Element e : children(parent)) if (e.getTagName().equals(tag) && name(e, appPackage).equals(name)) return e;
        return null;
    }

    static Element first(Element parent, String tag) {
        for (Element e : children(parent)) if (e.getTagName().equals(tag)) return e;
        return null;
    }

    /**
     * Only element nodes are returned, in document order; text and comment nodes are skipped.
     */
    static List<Element> children(Element p) {
        List<Element> l = new ArrayList<>();
        for (Node n = p.getFirstChild(); n != null; n = n.getNextSibling()) if (n instanceof Element e) l.add(e);
        return l;
    }

    // ---- R classes of the libraries, with the final ids ----
    static void writeLibraryR(Path finalR, List<Path> aars) throws Exception {
        Map<String, String> ids = new HashMap<>();
        for (String line : Files.readAllLines(finalR)) {
            // R.txt lines look like "int attr foo 0x7f010000" or "int[] styleable Bar { 0x1, 0x2
            // }". Splitting into four keeps an array value whole, and the key is type plus name.
            String[] p = line.split(" ", 4);
            if (p.length == 4) ids.put(p[1] + " " + p[2], line);
        }
        Map<String, Map<String, Set<String>>> byPackage = new TreeMap<>();
        for (Path aar : aars) {
            Path r = aar.resolve("R.txt");
            // Libraries with no R.txt or an empty one get no R class.
            if (!Files.exists(r) || Files.size(r) == 0) continue;
            String pkg = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(aar.resolve("AndroidManifest.xml").toFile())
                .getDocumentElement().getAttribute("package");
            // The app's own R is written by aapt through -J.
            if (pkg.equals(appPackage)) continue;
            // TreeMaps sort packages and types. The LinkedHashSet keeps R.txt order and drops
            // duplicates when two libraries share a package.
            var types = byPackage.computeIfAbsent(pkg, k -> new TreeMap<>());
            for (String line : Files.readAllLines(r)) {
                String[] p = line.split(" ", 4);
                if (p.length < 4) continue;
                String fin = ids.get(p[1] + " " + p[2]);
                // Only names present in the final R.txt are kept, taking its line so the ids match
                // the linked resources.
                if (fin != null) types.computeIfAbsent(p[1], k -> new LinkedHashSet<>()).add(fin);
            }
        }
        for (var e : byPackage.entrySet()) {
            StringBuilder sb = new StringBuilder("package " + e.getKey() + ";\n\npublic final class R {\n");
            for (var t : e.getValue().entrySet()) {
                sb.append("  public static final class ").append(t.getKey()).append(" {\n");
                for (String line : t.getValue()) {
                    String[] p = line.split(" ", 4);
                    sb.append("    public static final ").append(p[0]).append(' ').append(p[2]).append(" = ")
                        .append(p[0].equals("int[]") ? p[3].replace("{", "new int[] {") : p[3]).append(";\n");
                }
                sb.append("  }\n");
            }
            // For example, package com.lib produces gen/com/lib/R.java.
            Path f = gen.resolve(e.getKey().replace('.', '/')).resolve("R.java");
            Files.createDirectories(f.getParent());
            Files.writeString(f, sb.append("}\n").toString());
        }
    }

    // ---- helpers ----
    static List<Path> list(Path dir) throws IOException {
        // A missing directory yields an empty list, and sorting gives a fixed processing order.
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> s = Files.list(dir)) { return s.sorted().collect(Collectors.toList()); }
    }

    static List<Path> xmlFiles(Path dir) throws IOException {
        // The walk includes XML files at any depth below dir.
        try (Stream<Path> s = Files.walk(dir)) { return s.filter(p -> p.toString().endsWith(".xml")).collect(Collectors.toList()); }
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            // Reverse order visits children before their parents, so each directory is already
            // empty when it is deleted.
            for (Path f : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(f);
        }
    }

    static void run(List<String> cmd) throws Exception {
        String o = runOut(cmd);
        // Warning lines from aapt with these two prefixes are dropped, and anything else is
        // printed.
        o = o.replaceAll("(?m)^(ResourceType W|warning: Package not found).*\\R", "");
        if (!o.isBlank()) System.out.print(o);
    }

    static String runOut(List<String> cmd) throws Exception {
        // stderr is merged, so a single read drains all output before waitFor.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String o = new String(p.getInputStream().readAllBytes());
        // A non-zero exit throws with the first two words, such as "aapt package failed:",
        // followed by the output.
        if (p.waitFor() != 0) throw new IOException(String.join(" ", cmd.subList(0, 2)) + " failed:\n" + o);
        return o;
    }
}
