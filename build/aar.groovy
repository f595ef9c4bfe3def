// Build step run by gmavenplus in generate-sources: unpacks every AAR dependency, puts its classes.jar on the
// compile and test class paths in place of the .aar, and runs Debian's aapt over the app's and the libraries'
// resources. aapt writes R for com.myapp.wave and each library package, and the resources apk that Robolectric
// reads (com/android/tools/test_config.properties).
import org.apache.maven.artifact.handler.DefaultArtifactHandler

def target = new File(project.build.directory)
def base = project.basedir
def aarDir = new File(target, "aar")
def resOut = new File(target, "aar-res")
def jarHandler = new DefaultArtifactHandler("jar")
jarHandler.addedToClasspath = true
jarHandler.language = "java"

def libs = []
def libAssets = []
project.artifacts.findAll { it.type == "aar" }.sort { it.id }.each { a ->
    def dir = new File(aarDir, "${a.groupId}_${a.artifactId}")
    def stamp = new File(dir, ".version")
    if (!stamp.exists() || stamp.text != a.version) {
        dir.deleteDir()
        // The resources processed from the old version are made again below.
        new File(resOut, dir.name + ".done").delete()
        dir.mkdirs()
        new java.util.zip.ZipFile(a.file).withCloseable { zip ->
            zip.entries().each { e ->
                def f = new File(dir, e.name)
                if (e.directory) { f.mkdirs(); return }
                f.parentFile.mkdirs()
                f.withOutputStream { out -> out << zip.getInputStream(e) }
            }
        }
        stamp.text = a.version
    }
    def classes = new File(dir, "classes.jar")
    if (!classes.exists()) {
        // A resource-only AAR: an empty jar keeps the class path valid.
        new java.util.jar.JarOutputStream(new FileOutputStream(classes)).close()
    }
    a.file = classes
    a.artifactHandler = jarHandler
    def manifest = new File(dir, "AndroidManifest.xml")
    def pkg = (manifest.text =~ /package="([^"]+)"/).with { it.find() ? it.group(1) : null }
    def res = new File(dir, "res")
    if (pkg && res.isDirectory() && res.list().length > 0 && a.scope != "test") libs << [pkg: pkg, res: res, name: dir.name]
    if (new File(dir, "assets").isDirectory() && a.scope != "test") libAssets << new File(dir, "assets")
}

// Debian's aapt links against API 29: leave out resource folders for newer APIs and the attributes they add.
def tooNew = { String folder -> (folder =~ /-v(\d+)/).with { it.find() && it.group(1).toInteger() > 29 } }
def dropIds = new File(base, "build/aapt-drop.txt").readLines()*.trim().findAll { it && !it.startsWith("#") }
        .collectEntries { it.split(/\s+/).with { parts -> [(parts[0]): Integer.decode(parts[1])] } }
def dropAttrs = dropIds.keySet()
// styleable name -> framework attributes it names that aapt cannot see
def droppedInStyleables = [:].withDefault { [] as Set }
def libResDirs = []
libs.each { lib ->
    def out = new File(resOut, lib.name)
    def stamp = new File(resOut, lib.name + ".done")
    // aapt2's <macro> values are inlined where they are used.
    def macros = [:]
    lib.res.eachFileRecurse { f ->
        if (!f.name.endsWith(".xml")) return
        def text = f.getText("UTF-8")
        (text =~ /<macro name="([^"]+)">([^<]*)<\/macro>/).each { macros[it[1]] = it[2] }
        (text =~ /(?s)<declare-styleable name="([^"]+)">(.*?)<\/declare-styleable>/).each { m ->
            dropAttrs.each { attr -> if (m[2].contains("name=\"${attr}\"")) droppedInStyleables[m[1]] << attr }
        }
    }
    if (!stamp.exists()) {
        out.deleteDir()
        lib.res.eachDir { d ->
            if (tooNew(d.name)) return
            def od = new File(out, d.name)
            od.mkdirs()
            d.eachFile { f ->
                def text = f.name.endsWith(".xml") ? f.getText("UTF-8") : null
                if (text != null) {
                    dropAttrs.each { attr ->
                        text = text.replaceAll(/(?m)^[^\n]*<item name="${attr}"[^\n]*\n/, "")
                        text = text.replaceAll(/\s${attr}="[^"]*"/, "")
                        text = text.replaceAll(/<attr name="${attr}"[^>]*\/>/, "")
                    }
                    text = text.replaceAll(/<macro name="[^"]+">[^<]*<\/macro>/, "")
                    for (int i = 0; i < 5 && text.contains("@macro/"); i++) {
                        text = text.replaceAll(/@macro\/([A-Za-z0-9_.]+)/) { all, name -> macros[name] ?: all }
                    }
                    // aapt1 wants <item type="id"> and framework attributes without a new format.
                    text = text.replaceAll(/<id name="([^"]+)"\s*\/>/, '<item name="$1" type="id"/>')
                    text = text.replaceAll(/<dimen name="([^"]+)">([^<]*%)<\/dimen>/, '<item name="$1" type="dimen">$2</item>')
                    text = text.replaceAll(/<attr format="[^"]*" name="(android:[^"]+)"/, '<attr name="$1"')
                    // aapt1 wants an id declared before a layout refers to it.
                    if (!d.name.startsWith("values")) text = text.replaceAll(/"@id\//, '"@+id/')
                    new File(od, f.name).setText(text, "UTF-8")
                } else {
                    new File(od, f.name).bytes = f.bytes
                }
            }
        }
        stamp.text = "ok"
    }
    libResDirs << out
}

def gen = new File(target, "generated-sources/r")
gen.mkdirs()
def apk = new File(target, "resources.ap_")
def cmd = [project.properties["aapt.exe"], "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
           "-M", new File(base, "src/main/AndroidManifest.xml").path,
           "-I", project.properties["framework.res"],
           "-J", gen.path, "-F", apk.path,
           "-S", new File(base, "src/main/res").path]
libResDirs.each { cmd += ["-S", it.path] }
def extra = libs*.pkg.unique().findAll { it != "com.myapp.wave" }
if (extra) cmd += ["--extra-packages", extra.join(":")]
// The app's assets and the libraries' (ThreeTenABP's time-zone data) go into one folder for aapt.
def assets = new File(target, "merged-assets")
assets.deleteDir()
([new File(base, "src/main/assets")] + libAssets).findAll { it.isDirectory() }.each { from ->
    from.eachFileRecurse { f ->
        if (f.isFile()) {
            def to = new File(assets, from.toPath().relativize(f.toPath()).toString())
            to.parentFile.mkdirs()
            to.bytes = f.bytes
        }
    }
}
if (assets.isDirectory()) cmd += ["-A", assets.path]
def proc = new ProcessBuilder(cmd).redirectErrorStream(true).start()
def output = proc.inputStream.text
if (proc.waitFor() != 0) {
    throw new RuntimeException("aapt failed:\n" + output)
}

// Put the left-out framework attributes back into the styleables of every R, in id order, so that library code
// reading R.styleable.X_android_lStar finds its index (Robolectric's SDK 35 framework knows the attribute).
gen.eachFileRecurse { f ->
    if (f.name != "R.java") return
    def text = f.text
    def changed = false
    droppedInStyleables.each { styleable, attrs ->
        def arr = text =~ /(?s)public static final int\[\] ${styleable} = \{(.*?)\};/
        if (!arr.find()) return
        def ids = arr.group(1).split(",")*.trim().findAll { it }.collect { Long.decode(it) }
        def names = [:]
        (text =~ /public static final int ${styleable}_(\w+) = (\d+);/).each { names[it[2].toInteger()] = it[1] }
        def entries = ids.withIndex().collect { id, i -> [id, names[i]] }
        attrs.each { attr -> entries << [dropIds[attr].toLong(), attr.replace(":", "_")] }
        entries.sort { it[0] }
        def arrayText = "public static final int[] ${styleable} = {\n            " +
                entries.collect { String.format("0x%08x", it[0]) }.join(", ") + "\n        };"
        text = text.substring(0, arr.start()) + arrayText + text.substring(arr.end())
        entries.eachWithIndex { e, i ->
            if (e[1] == null) return
            def field = "public static final int ${styleable}_${e[1]} = "
            if (text.contains(field)) text = text.replaceFirst(/public static final int ${styleable}_${e[1]} = \d+;/, "${field}${i};")
            else text = text.replace(arrayText, arrayText + "\n        ${field}${i};")
        }
        changed = true
    }
    if (changed) f.text = text
}

def config = new File(target, "test-classes/com/android/tools/test_config.properties")
config.parentFile.mkdirs()
config.text = """android_resource_apk=${apk.path}
android_merged_manifest=${new File(base, "src/main/AndroidManifest.xml").path}
android_merged_assets=${assets.path}
android_custom_package=com.myapp.wave
"""
