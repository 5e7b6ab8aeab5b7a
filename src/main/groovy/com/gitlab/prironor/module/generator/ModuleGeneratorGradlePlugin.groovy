/*
 * Registers a Gradle task that scaffolds a module directory from a template tree packaged under
 * /templates in the plugin's own jar. The task reads three project properties; if any is missing
 * it prints usage and lists the template directories, otherwise it calls createModuleByTemplate.
 * That method walks the chosen template, renders each target path as a Mustache template, and
 * creates directories before their contents. compileFileTemplate then renders each file's body
 * into its target file.
 */
package com.gitlab.prironor.module.generator

import com.github.mustachejava.DefaultMustacheFactory

import java.nio.charset.StandardCharsets
import java.nio.file.FileSystem
import java.nio.file.FileSystems
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes

import org.gradle.api.Plugin
import org.gradle.api.Project

class ModuleGeneratorGradlePlugin implements Plugin<Project> {
    @Override
    void apply(Project project) {
        project.task('initModule') {
            group = 'generator'
            doLast {
                String moduleName = project.getProperties().get("moduleName")
                String templateName = project.getProperties().get("templateName")
                String basePackage = project.getProperties().get("basePackage")

                if(moduleName == null || templateName == null || basePackage == null){
                    System.out.println "Usage"
                    System.out.println "        gradle initModule -PmoduleName=<имя проекта> -PtemplateName=<имя шаблона> -PbasePackage=<имя базового пакета>"
                    System.out.println "Known templateNames:"

                    // Opening a file system on the class's resource URI assumes the plugin was
                    // loaded from a jar, so getPath can address the whole archive.
                    FileSystem fileSystemOnJar = FileSystems.newFileSystem(ModuleGeneratorGradlePlugin.getResource("").toURI(), Collections.emptyMap())

                    Path templatesDirPath = fileSystemOnJar.getPath("/templates")
                    // list the template directories directly under /templates
                    Files.walk(templatesDirPath,1).skip(1)
                            .filter({ path -> Files.isDirectory(path) })
                            .map({ path -> path.getFileName().toString() })
                            .forEach({ dirName -> System.out.println("        " + dirName) })
                    // Closing it lets a later run in the same JVM open the jar file system again.
                    fileSystemOnJar.close()
                    return
                }

                // basePackage is the only key templates can reference; a template directory named
                // {{basePackage}} with basePackage=com.acme becomes one directory literally named
                // com.acme, not nested folders.
                HashMap scopes = new HashMap<String,Object>()
                scopes.put("basePackage", basePackage)

                createModuleByTemplate(moduleName, templateName, scopes)
            }
        }
    }

    def void createModuleByTemplate(String moduleName, String templateDirName, HashMap<String, Object> scopes) {
        DefaultMustacheFactory factory = new DefaultMustacheFactory()
        Map env = new HashMap<String, Object>()
        URI jarUri = ModuleGeneratorGradlePlugin.getResource("").toURI()
        FileSystem jarFileSystem = FileSystems.newFileSystem(jarUri, env)
        Path fromPath = jarFileSystem.getPath("/templates",templateDirName)
        // A relative moduleName is resolved against the directory gradle was started from (the
        // user.dir Gradle sets for each build, also in its daemon), not the Gradle project directory.
        Path toRootDirPath = Paths.get(System.getProperty("user.dir")).resolve(moduleName)
        try {
            Files.walkFileTree(fromPath, new SimpleFileVisitor<Path>() {
                @Override
                FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                    // The relative part is converted to a string because a jar path cannot be resolved
                    // directly against a default file system path.
                    Path targetDirPath = toRootDirPath.resolve(fromPath.relativize(dir).toString())
                    StringWriter writer = new StringWriter()
                    // the target path itself is rendered as a template
                    factory.compile(new StringReader(targetDirPath.toAbsolutePath().toString()), "example").execute(writer, scopes).flush()
                    // Because the whole absolute path is rendered, Mustache tags anywhere in it,
                    // including the root, are expanded.
                    targetDirPath = Paths.get(writer.toString())
                    if (!Files.exists(targetDirPath)) {
                        // createDirectory needs an existing parent; the walk visits a directory before
                        // its children, so only the parent of the module root must already exist.
                        Files.createDirectory(targetDirPath)
                    }
                    return FileVisitResult.CONTINUE
                }

                @Override
                FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                    StringWriter writer = new StringWriter()

                    // File paths are rendered the same way as directory paths, so file names may
                    // contain tags too.
                    factory.compile(new StringReader(toRootDirPath.resolve(fromPath.relativize(file).toString()).toAbsolutePath().toString()), "example")
                            .execute(writer, scopes).flush()

                    compileFileTemplate(factory, file, writer.toString(), scopes)

                    return FileVisitResult.CONTINUE
                }
            })
        } finally {
            jarFileSystem.close()
        }
    }

    def void compileFileTemplate(DefaultMustacheFactory mf, Path file, String dstPathOfFile, HashMap<String, Object> scopes) {
        File dstFile = new File(dstPathOfFile)
        // Files that already exist are skipped, so rerunning the task never overwrites them.
        if (!dstFile.exists()) {
            dstFile.createNewFile()
            Writer fw = new OutputStreamWriter(new FileOutputStream(dstPathOfFile),StandardCharsets.UTF_8)
            try {
                // The template is read with newBufferedReader's UTF-8 default and written out as
                // UTF-8.
                mf.compile(Files.newBufferedReader(file), "example").execute(fw, scopes).flush()
            } finally {
                fw.close()
            }
        }
    }
}
