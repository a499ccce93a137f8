/*
 * Build tool: Maven can't unpack an AAR. Unzips each AAR's classes.jar (and libs/*.jar) from
 * target/aars into target/classes (androidx.test's into target/test-classes) and writes each
 * library's R class from its R.txt, with unique non-zero ids (0x7eTTEEEE).
 * It also makes target/generated-sources/r, where aapt writes the app's R next.
 * Run: java build/Aars.java <target dir>
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Aars {
    private static final Map<String, Map<String, List<String>>> rByPackage = new TreeMap<>();

    public static void main(String[] args) throws IOException {
        Path target = Path.of(args[0]);
        Files.createDirectories(target.resolve("generated-sources/r"));
        Path aars = target.resolve("aars");
        if (!Files.isDirectory(aars)) return;
        try (var files = Files.list(aars)) {
            for (Path aar : files.filter(p -> p.toString().endsWith(".aar")).sorted().toList()) {
                String name = aar.getFileName().toString();
                boolean forTests = name.startsWith("monitor-") || name.startsWith("espresso-");
                unpack(aar, target.resolve(forTests ? "test-classes" : "classes"), !forTests);
            }
        }
        writeR(target.resolve("generated-sources/aar-r"));
    }

    private static void unpack(Path aar, Path out, boolean withR) throws IOException {
        String pkg = null;
        String rTxt = null;
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(aar))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                String n = e.getName();
                if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                    unzipJar(new ByteArrayInputStream(zip.readAllBytes()), out);
                } else if (n.equals("AndroidManifest.xml")) {
                    Matcher m = Pattern.compile("package=\"([^\"]+)\"")
                            .matcher(new String(zip.readAllBytes(), StandardCharsets.UTF_8));
                    if (m.find()) pkg = m.group(1);
                } else if (n.equals("R.txt")) {
                    rTxt = new String(zip.readAllBytes(), StandardCharsets.UTF_8);
                }
            }
        }
        if (withR && pkg != null && rTxt != null && !rTxt.isBlank()) {
            Map<String, List<String>> types = rByPackage.computeIfAbsent(pkg, k -> new TreeMap<>());
            for (String line : rTxt.split("\n")) {
                String[] p = line.trim().split("\\s+", 4);
                if (p.length < 3) continue;
                List<String> entries = types.computeIfAbsent(p[1], k -> new ArrayList<>());
                String entry = p[0] + " " + p[2] + " " + (p.length > 3 ? p[3] : "");
                if (!entries.contains(entry)) entries.add(entry);
            }
        }
    }

    private static void unzipJar(InputStream in, Path out) throws IOException {
        try (ZipInputStream jar = new ZipInputStream(in)) {
            for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
                if (e.isDirectory() || e.getName().startsWith("META-INF/")) continue;
                Path dst = out.resolve(e.getName());
                Files.createDirectories(dst.getParent());
                Files.write(dst, jar.readAllBytes());
            }
        }
    }

    private static void writeR(Path root) throws IOException {
        int typeIndex = 1;
        for (var pkg : rByPackage.entrySet()) {
            StringBuilder src = new StringBuilder("package " + pkg.getKey() + ";\n\npublic final class R {\n");
            for (var type : pkg.getValue().entrySet()) {
                int entry = 1;
                int tt = typeIndex++ & 0xff;
                src.append("  public static final class ").append(type.getKey()).append(" {\n");
                for (String e : type.getValue()) {
                    String[] p = e.split(" ", 3);
                    if (p[0].equals("int[]")) {
                        int count = p[2].isBlank() || p[2].matches("\\{\\s*}") ? 0 : p[2].split(",").length;
                        StringBuilder ids = new StringBuilder();
                        for (int i = 0; i < count; i++) ids.append(i > 0 ? ", " : "").append(id(tt, entry++));
                        src.append("    public static int[] ").append(p[1]).append(" = { ").append(ids).append(" };\n");
                    } else {
                        src.append("    public static int ").append(p[1]).append(" = ").append(id(tt, entry++)).append(";\n");
                    }
                }
                src.append("  }\n");
            }
            src.append("}\n");
            Path file = root.resolve(pkg.getKey().replace('.', '/')).resolve("R.java");
            Files.createDirectories(file.getParent());
            Files.writeString(file, src.toString());
        }
    }

    private static String id(int type, int entry) {
        return String.format("0x7e%02x%04x", type, entry & 0xffff);
    }
}
