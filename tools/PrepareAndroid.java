/*
 * Prepares the Android inputs Robolectric needs for a Maven build. main first extracts only the
 * jars of the test-scope AARs. It then unpacks the compile-scope AARs, collecting their res
 * folders and the packages whose classes read their own R into one aapt command. aapt runs only
 * after every AAR is unpacked, and the config file is written only once aapt succeeds, so a
 * failure leaves no config pointing at a bad apk.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

/**
 * Android build step for Maven, run by exec-maven-plugin from the project directory (Java 11+ source launcher):
 *
 *   java -Daars=MAIN_AARS -DtestAars=TEST_AARS -DbuildDir=target tools/PrepareAndroid.java [extra aapt args]
 *
 * (optional: -Daapt=/path/to/aapt -DframeworkRes=/path/to/framework-res.apk)
 * MAIN_AARS / TEST_AARS are path lists of .aar files (compile scope / test scope) from dependency:build-classpath.
 *  1. unpacks each AAR to BUILD_DIR/aar/NAME/ and its classes.jar (+ libs/*.jar) into BUILD_DIR/classes;
 *     test-scope AARs (androidx.test:monitor, which Robolectric needs) into BUILD_DIR/test-classes;
 *  2. runs aapt once: R.java (-J BUILD_DIR/generated-sources/r) for the app package and for every library
 *     package whose classes read their own R, and the binary resource apk BUILD_DIR/resources.ap_;
 *  3. writes BUILD_DIR/test-classes/com/android/tools/test_config.properties, Robolectric's build-system config.
 */
public class PrepareAndroid {
  static final String INSTALL_HINT = "install with: apt-get update && apt-get install -y aapt android-framework-res";
  /**
   * Path of the aapt executable, set with -Daapt; without it, aapt is looked up on the PATH.
   */
  static final String AAPT = System.getProperty("aapt", "aapt");
  static final String FRAMEWORK_RES =
      System.getProperty("frameworkRes", "/usr/share/android-framework-res/framework-res.apk");

  public static void main(String[] extraAaptArgs) throws Exception {
    // Made absolute because these paths end up in the config that Robolectric reads later, from
    // another working directory.
    Path build = Paths.get(System.getProperty("buildDir", "target")).toAbsolutePath();
    Path manifest = Paths.get("src/main/AndroidManifest.xml").toAbsolutePath();
    Path apk = build.resolve("resources.ap_");
    Path rDir = build.resolve("generated-sources/r");
    Files.createDirectories(rDir);

    // Only the jars of test-scope AARs are extracted; their resources are not compiled.
    for (Path aar : paths(System.getProperty("testAars"))) {
      Path dir = unpackAar(aar, build);
      for (Path jar : jarsOf(dir)) unzip(jar, build.resolve("test-classes"), null);
    }

    // The framework apk is checked before aapt runs, since -I needs it to resolve android:
    // resources.
    if (!Files.exists(Paths.get(FRAMEWORK_RES))) throw new IllegalStateException(FRAMEWORK_RES + " missing; " + INSTALL_HINT);
    // -m creates package folders for R.java under -J, -f overwrites earlier output, and
    // --auto-add-overlay lets later -S folders add resources as well as override them.
    List<String> cmd = new ArrayList<>(Arrays.asList(AAPT, "package", "-f", "-m", "--auto-add-overlay",
        "-M", manifest.toString(), "-I", FRAMEWORK_RES, "-S", "src/main/res"));
    // A sorted set drops duplicates and keeps the --extra-packages value in the same order on
    // every run.
    Set<String> libPackages = new TreeSet<>();
    for (Path aar : paths(System.getProperty("aars"))) {
      Path dir = unpackAar(aar, build);
      String pkg = packageOf(dir.resolve("AndroidManifest.xml"));
      boolean usesR = false;
      // For package a.b the needle is "a/b/R$", which is found in classes that refer to that
      // package's R inner classes; every jar is still extracted.
      for (Path jar : jarsOf(dir)) usesR |= unzip(jar, build.resolve("classes"), pkg.replace('.', '/') + "/R$");
      if (usesR) libPackages.add(pkg);
      if (Files.isDirectory(dir.resolve("res"))) { cmd.add("-S"); cmd.add(dir.resolve("res").toString()); }
    }
    if (Files.isDirectory(Paths.get("src/main/assets"))) { cmd.add("-A"); cmd.add("src/main/assets"); }
    cmd.addAll(Arrays.asList("-J", rDir.toString(), "-F", apk.toString()));
    // Joined with ':', for example "a.b:c.d"; aapt then writes an R.java for each of these
    // packages as well.
    if (!libPackages.isEmpty()) { cmd.add("--extra-packages"); cmd.add(String.join(":", libPackages)); }
    cmd.addAll(Arrays.asList(extraAaptArgs));
    // The exact command is saved so it can be rerun by hand.
    Files.write(build.resolve("aapt-command.txt"), (String.join(" ", cmd) + "\n").getBytes(StandardCharsets.UTF_8));
    Process aapt;
    try {
      aapt = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    } catch (IOException e) {
      throw new IllegalStateException("cannot run " + AAPT + "; " + INSTALL_HINT, e);
    }
    // Reading all output before waitFor keeps aapt from blocking on a full pipe; stderr is merged
    // into the same stream.
    String out = new String(aapt.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    if (aapt.waitFor() != 0) {
      throw new IllegalStateException("aapt failed:\n" + String.join(" ", cmd) + "\n" + out);
    }

    Path config = build.resolve("test-classes/com/android/tools/test_config.properties");
    Files.createDirectories(config.getParent());
    Properties p = new Properties();
    p.setProperty("android_merged_manifest", manifest.toString());
    p.setProperty("android_resource_apk", apk.toString());
    p.setProperty("android_custom_package", packageOf(manifest));
    try (OutputStream o = Files.newOutputStream(config)) { p.store(o, "written by tools/PrepareAndroid.java"); }
  }

  /**
   * Splits on the platform path separator and drops empty entries; a null list gives an empty
   * result, so an unset property means no AARs.
   */
  static List<Path> paths(String pathList) {
    List<Path> result = new ArrayList<>();
    if (pathList != null)
      for (String s : pathList.split(File.pathSeparator)) if (!s.isEmpty()) result.add(Paths.get(s));
    return result;
  }

  static Path unpackAar(Path aar, Path build) throws IOException {
    // Folder named after the file without .aar, so foo-1.0.aar unpacks to aar/foo-1.0; two AARs
    // with the same file name would share one folder.
    Path dir = build.resolve("aar").resolve(aar.getFileName().toString().replaceFirst("\\.aar$", ""));
    unzip(aar, dir, null);
    return dir;
  }

  static List<Path> jarsOf(Path dir) throws IOException {
    List<Path> jars = new ArrayList<>();
    if (Files.exists(dir.resolve("classes.jar"))) jars.add(dir.resolve("classes.jar"));
    if (Files.isDirectory(dir.resolve("libs")))
      try (DirectoryStream<Path> s = Files.newDirectoryStream(dir.resolve("libs"), "*.jar")) { s.forEach(jars::add); }
    return jars;
  }

  static String packageOf(Path manifest) throws IOException {
    // A regex reads the first package="..." attribute, without parsing the XML.
    Matcher m = Pattern.compile("package\\s*=\\s*\"([^\"]+)\"")
        .matcher(new String(Files.readAllBytes(manifest), StandardCharsets.UTF_8));
    if (!m.find()) throw new IllegalStateException("no package attribute in " + manifest);
    return m.group(1);
  }

  /** Extracts zip into dest (skipping the jar manifest); returns whether any .class entry contains needle. */
  static boolean unzip(Path zip, Path dest, String needle) throws IOException {
    boolean found = false;
    try (ZipInputStream in = new ZipInputStream(new BufferedInputStream(Files.newInputStream(zip)))) {
      for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
        Path out = dest.resolve(e.getName()).normalize();
        // After normalizing, an entry such as ../x would resolve outside dest and is rejected.
        if (!out.startsWith(dest)) throw new IOException("bad zip entry " + e.getName() + " in " + zip);
        if (e.isDirectory()) { Files.createDirectories(out); continue; }
        // Skips jar manifests, which would otherwise overwrite each other in the shared classes
        // folder.
        if (e.getName().equals("META-INF/MANIFEST.MF")) continue;
        byte[] bytes = in.readAllBytes();
        Files.createDirectories(out.getParent());
        Files.write(out, bytes);
        // ISO-8859-1 maps each byte to one char, so the ASCII needle can be found in the binary
        // class file; the search stops after the first hit.
        if (needle != null && !found && e.getName().endsWith(".class"))
          found = new String(bytes, StandardCharsets.ISO_8859_1).contains(needle);
      }
    }
    return found;
  }
}
