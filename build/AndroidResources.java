/*
 * Prepares Android resources for a build that packages with aapt v1, driven end to end by main
 * from key=value arguments kept in the shared arg map. unpackAars and unzipClasses extract the
 * dependency archives. copySanitized copies their res trees with textual rewrites and collects
 * @+id/ names along the way. scanNames then records which resource names exist, so entries from
 * the checked-in R.java can be pinned in a generated public.xml. parseRJava reads both the
 * checked-in and the aapt-generated R.java into the same {type, field, decimal id} form, so the
 * ids aapt assigned can be compared with the pinned ones.
 */
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;

/**
 * Build step run by exec-maven-plugin (`java build/AndroidResources.java key=value ...`).
 *
 * 1. copies every unpacked AAR's res/ (order from aars.txt: Maven's resolved order, dependents
 *    first) into work/lib-res/NAME, rewriting the few aapt2-only constructs that Debian's aapt v1
 *    rejects (see SANITIZE below);
 * 2. pins the app's ids: parses the checked-in R.java and writes work/gen-res/values/public.xml
 *    (only for entries some res/ dir defines; the rest are listed in work/unpinned.txt);
 *    writes work/gen-res/values/ids.xml declaring every {@code @+id/} (aapt v1 rejects forward
 *    {@code @id/} references inside one layout);
 * 3. runs aapt v1 once: -S app-res -S gen-res -S lib-res..., --auto-add-overlay, --extra-packages
 *    for every library package; writes R.java files to gen and the resource APK;
 * 4. removes aapt's own com/privelor/R.java from gen (the checked-in R.java is the compiled one),
 *    keeping it as work/aapt-app-R.java, and checks every pinned id against it.
 */
public class AndroidResources {
  /**
   * Filled once by main and only read afterwards; if a key is given twice, its last value wins.
   */
  static Map<String, String> arg = new HashMap<>();

  public static void main(String[] a) throws Exception {
    // Each argument is split at its first '=', so a value may itself contain '='. An argument
    // without '=' makes indexOf return -1, and substring then throws, stopping the build.
    for (String s : a) { int i = s.indexOf('='); arg.put(s.substring(0, i), s.substring(i + 1)); }
    Path aarDir = Paths.get(arg.get("aarDir"));
    Path appRes = Paths.get(arg.get("appRes"));
    Path manifest = Paths.get(arg.get("manifest"));
    Path rJava = Paths.get(arg.get("rJava"));
    Path gen = Paths.get(arg.get("gen"));
    Path apk = Paths.get(arg.get("apk"));
    Path work = Paths.get(arg.get("work"));
    // Only package has a default. Paths.get throws on a missing (null) value, so aarDir, appRes,
    // manifest, rJava, gen, apk and work must all be supplied.
    String appPkg = arg.getOrDefault("package", "com.privelor");
    long t0 = System.currentTimeMillis();

    // Both output trees are wiped first, so a stale R.java or the copy of a library that is no
    // longer a dependency cannot reach aapt.
    deleteTree(work); deleteTree(gen);
    Files.createDirectories(work); Files.createDirectories(gen);

    // ---- 0. unpack AARs (list from dependency:build-classpath, Maven order) ----
    List<Path> libDirs = unpackAars(Paths.get(arg.get("aars")), aarDir, Paths.get(arg.get("classes")));
    // Test archives are unpacked only for their classes; the returned directory list is discarded,
    // so their resources are never packaged.
    if (arg.containsKey("testAars")) unpackAars(Paths.get(arg.get("testAars")), aarDir, Paths.get(arg.get("testClasses")));

    // ---- 1. library res, in Maven order ----
    List<String> sDirs = new ArrayList<>();
    // A TreeSet keeps the library packages sorted and free of duplicates, so the --extra-packages
    // value depends only on the set of packages.
    Set<String> pkgs = new TreeSet<>();
    // Collects every name written as @+id/ in library XML here and in app XML later. It feeds
    // ids.xml and also counts as a defined id when pinning.
    Set<String> plusIds = new TreeSet<>();
    for (Path lib : libDirs) {
      String m = Files.readString(lib.resolve("AndroidManifest.xml"));
      Matcher pm = Pattern.compile("package=\"([^\"]+)\"").matcher(m);
      // This check runs before the res/ test, so a library without a package attribute stops the
      // build even if it has no resources.
      if (!pm.find()) throw new IllegalStateException("no package in " + lib);
      Path res = lib.resolve("res");
      if (!Files.isDirectory(res)) continue;     // no resources: no R class needed
      pkgs.add(pm.group(1));
      // The target is named after the unpacked directory, which is the archive file name without
      // .aar.
      Path out = work.resolve("lib-res").resolve(lib.getFileName());
      copySanitized(res, out, plusIds);
      sDirs.add(out.toString());
    }
    // aapt writes the app's R class from the manifest package, so only other packages are listed
    // as extra.
    pkgs.remove(appPkg);

    // ---- 2. public.xml from R.java, ids.xml ----
    Map<String, Set<String>> defined = new HashMap<>();   // type -> real names (app + libs)
    // Only the app tree contributes @+id/ names here; the library trees were scanned in
    // copySanitized, so the calls below pass null.
    if (Files.isDirectory(appRes)) { scanNames(appRes, defined, plusIds); }
    for (String d : sDirs) scanNames(Paths.get(d), defined, null);
    // @+id/ names join the defined ids, so R.java id fields backed only by such references can
    // still be pinned.
    defined.computeIfAbsent("id", k -> new HashSet<>()).addAll(plusIds);

    List<String[]> rEntries = parseRJava(Files.readString(rJava));  // {type, field, id}
    StringBuilder pub = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
    List<String> unpinned = new ArrayList<>();
    Map<String, String> pinned = new LinkedHashMap<>();
    for (String[] e : rEntries) {
      String real = null;
      // R.java field names replace '.', '-' and ':' with '_', so each defined name is mangled
      // before comparing; a style Theme.App matches field Theme_App, and public.xml gets
      // Theme.App. If two names mangle alike, the first in HashSet order wins.
      for (String n : defined.getOrDefault(e[0], Set.of())) if (mangle(n).equals(e[1])) { real = n; break; }
      // An entry with no defined resource gets no public line, so aapt numbers it freely and step
      // 4 does not check it.
      if (real == null) { unpinned.add(e[0] + "/" + e[1]); continue; }
      pub.append("  <public type=\"").append(e[0]).append("\" name=\"").append(real)
          .append("\" id=\"0x").append(Integer.toHexString(Integer.parseInt(e[2]))).append("\"/>\n");
      // Keys use the mangled field name, the same form step 4 builds from aapt's R.java.
      pinned.put(e[0] + "/" + e[1], e[2]);
    }
    pub.append("</resources>\n");
    Path genValues = work.resolve("gen-res/values");
    Files.createDirectories(genValues);
    // public.xml goes into the generated tree, which aapt receives as its own -S directory,
    // leaving app-res untouched.
    Files.writeString(genValues.resolve("public.xml"), pub);
    StringBuilder ids = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
    // Every @+id/ name gets a declaration in values, so a layout can refer to an id before the
    // layout that creates it.
    for (String id : plusIds) ids.append("  <item type=\"id\" name=\"").append(id).append("\"/>\n");
    Files.writeString(genValues.resolve("ids.xml"), ids.append("</resources>\n"));
    Files.write(work.resolve("unpinned.txt"), unpinned);

    // ---- 3. aapt ----
    List<String> cmd = new ArrayList<>(List.of(arg.getOrDefault("aapt", "aapt"), "package", "-f", "-m",
        "--auto-add-overlay", "--no-version-vectors",
        "-M", manifest.toString(), "-I", arg.get("framework"),
        "-J", gen.toString(), "-F", apk.toString(), "--output-text-symbols", work.toString()));
    if ("true".equals(arg.get("noCrunch"))) cmd.add("--no-crunch");   // crunching compiles 9-patches; costs ~nothing
    // Robolectric 4.18.1 reads no android_merged_assets key: assets must be inside the resource APK
    if (arg.containsKey("assets") && Files.isDirectory(Paths.get(arg.get("assets")))) { cmd.add("-A"); cmd.add(arg.get("assets")); }
    // Packages are joined with ':'; aapt writes an R class for each one, carrying the same ids as
    // the app's R.
    if (!pkgs.isEmpty()) { cmd.add("--extra-packages"); cmd.add(String.join(":", pkgs)); }
    // aapt gives the first -S directory that defines a resource precedence. App resources
    // therefore override library ones, and with libraries in Maven order (dependents first) a
    // library overrides those it depends on.
    if (Files.isDirectory(appRes)) { cmd.add("-S"); cmd.add(appRes.toString()); }
    cmd.add("-S"); cmd.add(work.resolve("gen-res").toString());
    for (String d : sDirs) { cmd.add("-S"); cmd.add(d); }
    // The joined command line is kept in work for inspection.
    Files.write(work.resolve("aapt-command.txt"), List.of(String.join(" ", cmd)));
    // stderr is merged into stdout and read to the end before waitFor, so aapt cannot block on a
    // full, unread pipe.
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    String outText = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    int rc = p.waitFor();
    // The output is written before the exit code is checked, so a failed run still leaves
    // aapt-output.txt.
    Files.writeString(work.resolve("aapt-output.txt"), outText);
    if (rc != 0) { System.err.println(outText); throw new IllegalStateException("aapt failed rc=" + rc); }

    // ---- 4. drop aapt's app R, verify pinned ids ----
    Path appR = gen.resolve(appPkg.replace('.', '/')).resolve("R.java");
    Map<String, String> got = new HashMap<>();
    for (String[] e : parseRJava(Files.readString(appR))) got.put(e[0] + "/" + e[1], e[2]);
    // Moving the file out of gen leaves only the library R classes there, while the copy in work
    // still records aapt's numbering.
    Files.move(appR, work.resolve("aapt-app-R.java"), StandardCopyOption.REPLACE_EXISTING);
    int bad = 0;
    for (Map.Entry<String, String> e : pinned.entrySet()) {
      // got.get returns null for a field aapt did not generate; this counts as a mismatch and
      // prints as "got null".
      if (!e.getValue().equals(got.get(e.getKey()))) {
        bad++; System.err.println("id not honoured: " + e.getKey() + " want " + e.getValue() + " got " + got.get(e.getKey()));
      }
    }
    // Every mismatch is printed before the single failure, so one run reports them all.
    if (bad > 0) throw new IllegalStateException(bad + " pinned ids not honoured by aapt");
    System.out.printf("[android-res] %d libraries with res, %d R packages, %d/%d R.java ids pinned and verified, "
        + "%d not defined in any res/ (see %s), %d ms%n", sDirs.size(), pkgs.size(), pinned.size(), rEntries.size(),
        unpinned.size(), work.resolve("unpinned.txt"), System.currentTimeMillis() - t0);
  }

  /** Unzips each AAR's manifest, res/ and jars to aarDir/NAME and the classes of its jars to classesDir. */
  static List<Path> unpackAars(Path listFile, Path aarDir, Path classesDir) throws IOException {
    List<Path> dirs = new ArrayList<>();
    // A missing list file counts as an empty classpath, which gives no libraries.
    String cp = Files.isRegularFile(listFile) ? Files.readString(listFile).trim() : "";
    // The list is a classpath string, split on the platform path separator (':' on Unix, ';' on
    // Windows).
    for (String f : cp.split(java.io.File.pathSeparator)) {
      if (f.isBlank()) continue;
      Path aar = Paths.get(f);
      // Only a trailing .aar is stripped. The directory is cleared first, so files dropped from a
      // newer archive do not linger.
      Path d = aarDir.resolve(aar.getFileName().toString().replaceAll("\\.aar$", ""));
      deleteTree(d);
      try (java.util.zip.ZipFile z = new java.util.zip.ZipFile(aar.toFile())) {
        for (java.util.zip.ZipEntry e : Collections.list(z.entries())) {
          String n = e.getName();
          if (e.isDirectory()) continue;
          boolean jar = n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"));
          // Only classes.jar, jars under libs/, the manifest and res/ entries are extracted;
          // everything else in the archive is ignored.
          if (!(jar || n.equals("AndroidManifest.xml") || n.startsWith("res/"))) continue;
          Path o = d.resolve(n);
          Files.createDirectories(o.getParent());
          try (var in = z.getInputStream(e)) { Files.copy(in, o, StandardCopyOption.REPLACE_EXISTING); }
          // Each jar is expanded as soon as it is written, so a later jar overwrites classes of
          // the same name from an earlier one.
          if (jar) unzipClasses(o, classesDir);
        }
      }
      // Directories are returned in list order, which step 1 keeps as the -S order.
      dirs.add(d);
    }
    return dirs;
  }

  /**
   * META-INF entries and module-info.class are skipped; every other file overwrites any earlier
   * file with the same relative path in dest.
   */
  static void unzipClasses(Path jar, Path dest) throws IOException {
    try (java.util.zip.ZipFile z = new java.util.zip.ZipFile(jar.toFile())) {
      for (java.util.zip.ZipEntry e : Collections.list(z.entries())) {
        String n = e.getName();
        if (e.isDirectory() || n.startsWith("META-INF/") || n.equals("module-info.class")) continue;
        Path o = dest.resolve(n);
        Files.createDirectories(o.getParent());
        try (var in = z.getInputStream(e)) { Files.copy(in, o, StandardCopyOption.REPLACE_EXISTING); }
      }
    }
  }

  // ---------------------------------------------------------------------------------------------
  // SANITIZE: aapt2-only constructs found in the pinned libraries, rewritten to aapt v1 equivalents
  static final Pattern PLUS_ID = Pattern.compile("@\\+id/([A-Za-z0-9_.]+)");
  /**
   * Group 1 is the trailing tone number, so system_accent1_600 gives 600.
   */
  static final Pattern SYS_COLOR = Pattern.compile("@android:color/system_[a-z]+[0-9]*_([0-9]+)");

  /**
   * Works on the whole file text with regexes, so only the attribute orders these patterns match
   * are rewritten.
   */
  static String sanitizeValues(String t) {
    // (a) constraintlayout 2.x: <attr format="dimension" name="android:translationX"/> inside a
    //     declare-styleable: aapt v1 reads it as a redefinition of a framework attr.
    t = t.replaceAll("(<attr\\b[^>]*?)\\s+format=\"[^\"]*\"([^>]*?name=\"android:)", "$1$2");
    // Two passes are needed because format can come before or after name; both remove format only
    // from attr elements that name an android: attribute, so <attr format="dimension"
    // name="android:translationX"/> becomes <attr name="android:translationX"/>.
    t = t.replaceAll("(<attr\\b[^>]*?name=\"android:[^\"]*\"[^>]*?)\\s+format=\"[^\"]*\"", "$1");
    // (b) lifecycle/savedstate: <id name="x"/> shorthand
    t = t.replaceAll("<id\\s+name=\"([^\"]+)\"\\s*(/>|>\\s*</id>)", "<item type=\"id\" name=\"$1\"/>");
    // (c) material >= 1.6: <dimen name="x">30%</dimen> (fraction in a dimen)
    t = t.replaceAll("<dimen\\s+name=\"([^\"]+)\">\\s*(-?[0-9.]+%p?)\\s*</dimen>",
        "<item name=\"$1\" type=\"dimen\" format=\"fraction\">$2</item>");
    return t;
  }

  static String sysColors(String t) {
    // (d) material values-v31/color-v31: @android:color/system_* (API 31) -> grey of the same tone
    Matcher m = SYS_COLOR.matcher(t);
    StringBuilder sb = new StringBuilder();
    while (m.find()) {
      int tone = Integer.parseInt(m.group(1));
      // Tone is treated as darkness out of 1000: 600 gives round(255 × 0.4) = 102 = 0x66, so
      // #ff666666. Tone 0 gives #ffffffff, and anything from 1000 up is clamped to #ff000000.
      String g = String.format("%02x", Math.round(255 * (1 - Math.min(tone, 1000) / 1000.0)));
      m.appendReplacement(sb, "#ff" + g + g + g);
    }
    m.appendTail(sb);
    return sb.toString();
  }

  static void copySanitized(Path src, Path dst, Set<String> plusIds) throws IOException {
    try (Stream<Path> s = Files.walk(src)) {
      for (Path f : (Iterable<Path>) s::iterator) {
        // Files.walk visits a directory before its contents, so the directory is created before
        // any file is written into it.
        Path o = dst.resolve(src.relativize(f).toString());
        if (Files.isDirectory(f)) { Files.createDirectories(o); continue; }
        String dir = f.getParent().getFileName().toString();
        if (f.toString().endsWith(".xml")) {
          String t = Files.readString(f, StandardCharsets.UTF_8);
          Matcher m = PLUS_ID.matcher(t);
          while (m.find()) plusIds.add(m.group(1));
          String t2 = t;
          // Values rewrites apply only in values* directories; system colour rewrites apply
          // anywhere, such as color-v31 selectors.
          if (dir.startsWith("values")) t2 = sanitizeValues(t2);
          if (t2.contains("@android:color/system_")) t2 = sysColors(t2);
          // Only files whose text changed are rewritten. All others, including non-XML files, are
          // byte-copied unchanged.
          if (!t2.equals(t)) { Files.writeString(o, t2, StandardCharsets.UTF_8); continue; }
        }
        Files.copy(f, o, StandardCopyOption.REPLACE_EXISTING);
      }
    }
  }

  // ---------------------------------------------------------------------------------------------
  static final Pattern VALUE_EL = Pattern.compile("<(\\w[\\w-]*)\\s+([^>]*?)name=\"([^\"]+)\"([^>]*)>");
  static final Pattern TYPE_ATTR = Pattern.compile("type=\"([^\"]+)\"");

  /**
   * A depth of 2 covers res/DIR/file; files directly in res are skipped.
   */
  static void scanNames(Path res, Map<String, Set<String>> out, Set<String> plusIds) throws IOException {
    try (Stream<Path> s = Files.walk(res, 2)) {
      for (Path f : (Iterable<Path>) s::iterator) {
        if (Files.isDirectory(f) || f.getParent().equals(res)) continue;
        String dir = f.getParent().getFileName().toString();
        // Qualifiers are dropped, so drawable-hdpi gives drawable and values-v31 gives values.
        String type = dir.contains("-") ? dir.substring(0, dir.indexOf('-')) : dir;
        String fn = f.getFileName().toString();
        boolean xml = fn.endsWith(".xml");
        if (xml && plusIds != null) {
          Matcher m = PLUS_ID.matcher(Files.readString(f));
          while (m.find()) plusIds.add(m.group(1));
        }
        if (!type.equals("values")) {
          // A file resource is named up to the first dot, so icon.9.png gives icon.
          String name = fn.contains(".") ? fn.substring(0, fn.indexOf('.')) : fn;
          out.computeIfAbsent(type, k -> new HashSet<>()).add(name);
          continue;
        }
        if (!xml) continue;
        Matcher m = VALUE_EL.matcher(Files.readString(f));
        while (m.find()) {
          String tag = m.group(1), rest = m.group(2) + m.group(4), t;
          switch (tag) {
            // An item without a type attribute names no resource type and is skipped.
            case "item": { Matcher tm = TYPE_ATTR.matcher(rest); if (!tm.find()) continue; t = tm.group(1); break; }
            case "string-array": case "integer-array": case "array": t = "array"; break;
            // None of these declares an entry that can be pinned: parseRJava ignores styleable,
            // enum and flag are values of an attr, and public and eat-comment are directives.
            case "declare-styleable": case "enum": case "flag": case "public": case "eat-comment": continue;
            // Any other tag is its own type, so <string name="a"> records string/a.
            default: t = tag;
          }
          out.computeIfAbsent(t, k -> new HashSet<>()).add(m.group(3));
        }
      }
    }
  }

  /**
   * Maps a resource name to its R field name, as aapt does.
   */
  static String mangle(String n) { return n.replace('.', '_').replace('-', '_').replace(':', '_'); }

  static List<String[]> parseRJava(String src) {
    List<String[]> out = new ArrayList<>();
    // One regex with two alternatives: a class header sets the current type, and an int field adds
    // an entry under it.
    Matcher cls = Pattern.compile("class\\s+(\\w+)\\s*\\{|static\\s+(?:final\\s+)?int\\s+(\\w+)\\s*=\\s*(0x[0-9a-fA-F]+|\\d+)\\s*;").matcher(src);
    String type = null;
    while (cls.find()) {
      if (cls.group(1) != null) { type = cls.group(1); continue; }
      // Skips fields before any nested class, fields directly in R, and styleable index ints.
      if (type == null || type.equals("R") || type.equals("styleable")) continue;
      String v = cls.group(3);
      // Hex is parsed as a long and then cast, so values with the high bit set fit. Both R.java
      // files are normalised to decimal, so 0x7f050000 and 2131034112 compare equal.
      int id = v.startsWith("0x") ? (int) Long.parseLong(v.substring(2), 16) : Integer.parseInt(v);
      out.add(new String[] {type, cls.group(2), Integer.toString(id)});
    }
    return out;
  }

  static void deleteTree(Path p) throws IOException {
    if (!Files.exists(p)) return;
    try (Stream<Path> s = Files.walk(p)) {
      // Reverse path order puts children before their parent, so each directory is empty when it
      // is deleted.
      for (Path f : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(f);
    }
  }
}
