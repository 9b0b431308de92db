// Android build steps that Maven lacks, run by gmavenplus in validate:
// 1. the AARs of the never-active profile "aar" and their whole graph become direct dependencies
//    (highest version asked anywhere, raised by the Gradle .module constraints);
// 2. each AAR's classes go to target/classes (test-only ones to target/test-classes);
// 3. aapt links the app's and the libraries' res into target/resources.ap_, and each library
//    package gets its R class with the ids aapt gave;
// 4. Robolectric's test_config.properties points at that apk and the manifest.
import groovy.json.JsonSlurper
import groovy.xml.XmlSlurper
import org.apache.maven.artifact.versioning.ComparableVersion
import org.apache.maven.model.Dependency
import org.apache.maven.model.Exclusion
import org.eclipse.aether.RepositorySystem
import org.eclipse.aether.artifact.DefaultArtifact
import org.eclipse.aether.resolution.ArtifactDescriptorRequest
import org.eclipse.aether.resolution.ArtifactRequest
import java.util.zip.ZipFile

def sistema = session.container.lookup(RepositorySystem)
def repoSesion = session.repositorySession
def repos = project.remoteProjectRepositories
def target = new File(project.build.directory)

def bajar = { String coord ->
    try {
        sistema.resolveArtifact(repoSesion, new ArtifactRequest(new DefaultArtifact(coord), repos, null)).artifact.file
    } catch (Exception e) { null }
}
def rango = { String v -> v.replaceAll(/[\[\]()]/, '').split(',')[0].trim() }
def mayor = { String a, String b -> a == null ? b : (new ComparableVersion(b) > new ComparableVersion(a) ? b : a) }

// ---- 1. Graph ----
def perfil = project.model.profiles.find { it.id == 'aar' }
def raices = perfil.dependencies.collect { [it.groupId + ':' + it.artifactId, it.version, it.scope ?: 'compile'] }
def bom = project.dependencyManagement?.dependencies?.collectEntries { [(it.groupId + ':' + it.artifactId): it.version] } ?: [:]
def version = [:]
raices.each { version[it[0]] = mayor(version[it[0]], it[1]) }
def deps = [:], empaque = [:], restricciones = [:]
cambio = true
def subir = { String ga, String v ->
    if (v && mayor(version[ga], v) != version[ga]) { version[ga] = v; cambio = true }
}
while (cambio) {
    cambio = false
    for (ga in new ArrayList(version.keySet())) {
        def clave = ga + ':' + version[ga]
        if (!deps.containsKey(clave)) {
            def desc = sistema.readArtifactDescriptor(repoSesion,
                new ArtifactDescriptorRequest(new DefaultArtifact(ga + ':pom:' + version[ga]), repos, null))
            deps[clave] = desc.dependencies.findAll {
                !it.optional && it.scope in ['compile', 'runtime', ''] && it.artifact.version
            }.collect { [it.artifact.groupId + ':' + it.artifact.artifactId, rango(it.artifact.version)] }
            def pom = desc.artifact.file ?: bajar(ga + ':pom:' + version[ga])
            empaque[clave] = pom ? (new XmlSlurper().parse(pom).packaging.text() ?: 'jar') : 'jar'
            def modulo = bajar(ga + ':module:' + version[ga])
            restricciones[clave] = []
            if (modulo) {
                new JsonSlurper().parse(modulo).variants?.each { v ->
                    v.dependencyConstraints?.each { c ->
                        def vc = c.version?.strictly ?: c.version?.requires
                        if (vc) restricciones[clave] << [c.group + ':' + c.module, rango(vc)]
                    }
                }
            }
            cambio = true
        }
        deps[clave].each { subir(it[0], it[1]); subir(it[0], bom[it[0]]) }
        restricciones[clave].each { if (version.containsKey(it[0])) subir(it[0], it[1]) }
    }
}
// Scope: compile when reachable from a main root.
def principales = [] as Set
def pendientes = raices.findAll { it[2] != 'test' }.collect { it[0] }
while (pendientes) {
    def ga = pendientes.pop()
    if (principales.add(ga)) pendientes.addAll(deps[ga + ':' + version[ga]].collect { it[0] })
}
def aars = []
version.each { ga, v ->
    def (g, a) = ga.split(':')
    def tipo = empaque[ga + ':' + v] == 'aar' ? 'aar' : (empaque[ga + ':' + v] == 'pom' ? 'pom' : 'jar')
    def d = new Dependency(groupId: g, artifactId: a, version: v, type: tipo,
        scope: ga in principales ? 'compile' : 'test')
    d.addExclusion(new Exclusion(groupId: '*', artifactId: '*'))
    project.model.addDependency(d)
    if (tipo == 'aar') aars << [ga, v, d.scope]
}
project.dependencyArtifacts = null

// ---- 2. Classes and res of each AAR ----
def dirAar = new File(target, 'aar')
def res = []
def manifiestos = [:]
aars.each { ga, v, alcance ->
    def nombre = ga.replace(':', '_') + '-' + v
    def dir = new File(dirAar, nombre)
    def archivo = bajar(ga + ':aar:' + v)
    if (!new File(dir, 'hecho').exists()) {
        dir.mkdirs()
        def clases = new File(target, alcance == 'test' ? 'test-classes' : 'classes')
        new ZipFile(archivo).withCloseable { zip ->
            zip.entries().each { e ->
                if (e.directory) return
                def n = e.name
                if (n == 'classes.jar' || (n.startsWith('libs/') && n.endsWith('.jar'))) {
                    def jar = new File(dir, n.replace('/', '_'))
                    jar.bytes = zip.getInputStream(e).bytes
                    new ZipFile(jar).withCloseable { z2 ->
                        z2.entries().each { c ->
                            if (c.directory || c.name.startsWith('META-INF/versions/') ||
                                c.name == 'module-info.class') return
                            def f = new File(clases, c.name)
                            f.parentFile.mkdirs()
                            f.bytes = z2.getInputStream(c).bytes
                        }
                    }
                } else if (n.startsWith('res/') || n == 'R.txt' || n == 'AndroidManifest.xml') {
                    def f = new File(dir, n)
                    f.parentFile.mkdirs()
                    def bytes = zip.getInputStream(e).bytes
                    if (n.startsWith('res/') && n.endsWith('.xml')) {
                        def t = new String(bytes, 'UTF-8')
                        t = t.replaceAll(/<id name="([^"]*)"\s*\/>/, '<item type="id" name="$1"/>')
                            .replaceAll(/<attr name="android:lStar"\s*\/>/, '')
                            .replaceAll(/\s*android:lStar="[^"]*"/, '')
                        bytes = t.getBytes('UTF-8')
                    }
                    f.bytes = bytes
                }
            }
        }
        new File(dir, 'hecho').text = 'ok'
    }
    if (new File(dir, 'res').exists()) res << new File(dir, 'res')
    if (new File(dir, 'R.txt').exists() && new File(dir, 'AndroidManifest.xml').exists()) {
        def paquete = new XmlSlurper().parse(new File(dir, 'AndroidManifest.xml')).@package.text()
        if (paquete) manifiestos[paquete] = (manifiestos[paquete] ?: []) + [new File(dir, 'R.txt')]
    }
}

// ---- 3. aapt and the libraries' R ----
def base = project.basedir
def simbolos = new File(target, 'aapt')
simbolos.mkdirs()
def orden = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
    '-M', new File(base, 'src/main/AndroidManifest.xml').path,
    '-I', '/usr/share/android-framework-res/framework-res.apk',
    '-J', new File(target, 'aapt-gen').with { mkdirs(); path },
    '--output-text-symbols', simbolos.path,
    '-F', new File(target, 'resources.ap_').path,
    '-S', new File(base, 'src/main/res').path] + res.collectMany { ['-S', it.path] }
def proceso = orden.execute()
def salida = new StringBuffer()
proceso.consumeProcessOutput(salida, salida)
if (proceso.waitFor() != 0) throw new RuntimeException('aapt: ' + salida)

def ids = [:]   // "tipo nombre" -> id
new File(simbolos, 'R.txt').eachLine { l ->
    def p = l.split(' ', 4)
    if (p[0] == 'int' && p[1] != 'styleable') ids[p[1] + ' ' + p[2]] = p[3]
}
def gen = new File(target, 'generated-sources/r')
project.addCompileSourceRoot(gen.path)
manifiestos.each { paquete, textos ->
    if (paquete == 'es.dratelor.clientes') return
    def tipos = [:].withDefault { [:] }
    textos.each { txt ->
        def atributos = [:]   // id del R.txt de la biblioteca -> nombre
        def lineas = txt.readLines()*.split(' ', 4)
        lineas.findAll { it[1] == 'attr' }.each { atributos[it[3]] = it[2] }
        def arreglos = [:]
        lineas.each { p ->
            if (p[0] == 'int[]') {
                def orig = p[3].replaceAll(/[{}\s]/, '').split(',').findAll { it }
                def nuevos = orig.collect { it.startsWith('0x01') ? it : (ids['attr ' + atributos[it]] ?: it) }
                arreglos[p[2]] = [orig, nuevos]
                tipos['styleable'][p[2]] = 'int[] ' + p[2] + ' = { ' +
                    nuevos.sort(false) { Long.decode(it) }.join(', ') + ' }'
            }
        }
        lineas.each { p ->
            if (p[0] != 'int') return
            if (p[1] == 'styleable') {
                def padre = arreglos.keySet().findAll { p[2].startsWith(it + '_') }.max { it.length() }
                def (orig, nuevos) = arreglos[padre]
                def id = nuevos[p[3] as int]
                tipos['styleable'][p[2]] = 'int ' + p[2] + ' = ' + nuevos.sort(false) { Long.decode(it) }.indexOf(id)
            } else {
                tipos[p[1]][p[2]] = 'int ' + p[2] + ' = ' + (ids[p[1] + ' ' + p[2]] ?: p[3])
            }
        }
    }
    def f = new File(gen, paquete.replace('.', '/') + '/R.java')
    f.parentFile.mkdirs()
    f.text = "package $paquete;\n\npublic final class R {\n" + tipos.collect { t, campos ->
        "  public static final class $t {\n" + campos.values().collect { "    public static $it;\n" }.join() + "  }\n"
    }.join() + "}\n"
}

// ---- 4. Robolectric ----
def config = new File(target, 'test-classes/com/android/tools/test_config.properties')
config.parentFile.mkdirs()
config.text = "android_resource_apk=${new File(target, 'resources.ap_').path}\n" +
    "android_merged_manifest=${new File(base, 'src/main/AndroidManifest.xml').path}\n" +
    "android_custom_package=es.dratelor.clientes\n"
