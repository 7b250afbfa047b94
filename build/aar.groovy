// Build step run by gmavenplus in generate-sources: puts each AAR's classes.jar on Maven's class
// paths and runs Debian's aapt on the app's res/ and the AARs' res/ to make R and resources.ap_.
import java.util.zip.ZipFile
import org.apache.maven.artifact.handler.DefaultArtifactHandler

def target = new File(project.build.directory)
def resDirs = [new File(project.basedir, 'src/main/res')]
def packages = new TreeSet<String>()
project.artifacts.findAll { it.type == 'aar' }.each { a ->
    def dir = new File(target, "aar/${a.groupId}/${a.artifactId}/${a.version}")
    def jar = new File(dir, 'classes.jar')
    if (!jar.exists()) {
        def zip = new ZipFile(a.file)
        zip.entries().findAll { !it.directory }.each { e ->
            def out = new File(dir, e.name)
            out.parentFile.mkdirs()
            out.withOutputStream { os -> os << zip.getInputStream(e) }
        }
        zip.close()
        if (!jar.exists()) new java.util.jar.JarOutputStream(new FileOutputStream(jar)).close()
    }
    def res = new File(dir, 'res')
    if (!a.groupId.startsWith('androidx') && res.isDirectory() && res.list().length > 0) resDirs << res
    def manifest = new File(dir, 'AndroidManifest.xml')
    if (manifest.exists()) {
        def pkg = (manifest.text =~ /package="([^"]+)"/)[0][1]
        def needle = (pkg.replace('.', '/') + '/R$').getBytes('ISO-8859-1')
        def zip = new ZipFile(jar)
        if (zip.entries().any { e -> e.name.endsWith('.class') && indexOf(zip.getInputStream(e).bytes, needle) >= 0 }) packages << pkg
        zip.close()
    }
    a.file = jar
    def handler = new DefaultArtifactHandler('jar')
    handler.addedToClasspath = true
    a.artifactHandler = handler
}

def rDir = new File(target, 'generated-sources/r')
rDir.mkdirs()
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--min-sdk-version', '19', '--target-sdk-version', '28',
           '-M', new File(project.basedir, 'src/main/AndroidManifest.xml').path,
           '-I', '/usr/share/android-framework-res/framework-res.apk']
resDirs.each { cmd += ['-S', it.path] }
cmd += ['-J', rDir.path, '-F', new File(target, 'resources.ap_').path]
if (!packages.isEmpty()) cmd += ['--extra-packages', packages.join(':')]
def proc = new ProcessBuilder(cmd).redirectErrorStream(true).start()
def output = proc.inputStream.text
if (proc.waitFor() != 0) throw new IllegalStateException('aapt failed:\n' + output)

static int indexOf(byte[] data, byte[] needle) {
    outer:
    for (int i = 0; i <= data.length - needle.length; i++) {
        for (int j = 0; j < needle.length; j++) if (data[i + j] != needle[j]) continue outer
        return i
    }
    return -1
}
