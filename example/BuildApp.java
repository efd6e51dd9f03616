/*
 * Compiles the hello sample against three JavaFX jars with the JDK's own compiler, then hands its
 * classes, resources and those same jars to a BosonAppBuilder. build() always runs first, and the
 * first argument then picks one more step on the built HelloFX.app. The second argument goes to
 * logLevel. A compile failure stops everything before the builder is made.
 */
import com.gluonhq.gvmbuild.BosonAppBuilder;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import javax.tools.ToolProvider;

/**
 * Plays a build plugin's part: compiles the sample project in example/hello, builds its iOS app
 * with BosonAppBuilder, then runs the job that the first argument names.
 * Arguments: [build|ipa|simulator|device] [warning|info|debug]
 */
public class BuildApp {

    public static void main(String[] args) throws Exception {
        // Without arguments the job is "build", which, like any unknown word, reaches the empty
        // default case and so only builds.
        String job = args.length > 0 ? args[0] : "build";
        Path project = Paths.get("example/hello").toAbsolutePath();
        Path classes = project.resolve("build/classes");
        List<String> jars = new ArrayList<>();
        for (String module : List.of("base", "graphics", "controls")) {
            jars.add(Paths.get("target/openjfx/javafx-" + module + "-21.0.12-linux.jar").toAbsolutePath().toString());
        }
        // The compiler's run returns 0 on success; the null streams make it use the standard ones,
        // so errors show on the console.
        if (ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.toString(),
                "-cp", String.join(File.pathSeparator, jars), project.resolve("src/main/java/hello/HelloFX.java").toString()) != 0) {
            throw new IllegalStateException("The sample does not compile");
        }

        BosonAppBuilder builder = new BosonAppBuilder()
                .logLevel(args.length > 1 ? args[1] : "info")
                .rootDir(project.toString())
                .appId("hello.HelloFX")
                .appName("HelloFX")
                .classesDirs(List.of(classes.toFile()))
                .resourcesDirs(List.of(project.resolve("src/main/resources").toFile()))
                .jarDependencies(jars);
        builder.build();
        // The path that the simulator and device steps receive, inside the sample's build/gvm
        // directory.
        String app = project.resolve("build/gvm/HelloFX.app").toString();
        switch (job) {
            case "ipa":
                builder.createIpa();
                break;
            case "simulator":
                builder.launchOnSimulator(app);
                break;
            case "device":
                builder.launchOnDevice(app);
                break;
            default:
        }
    }
}
