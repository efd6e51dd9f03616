#!/bin/bash
# STAND-IN for the iOS Java runtime that gvmbuild reads from its class path (the Java and JavaFX
# modules and files built for iOS), which can't be had here. Generates it, untracked, into
# target/ios-runtime from this JDK and from the OpenJFX jars on Maven Central, with empty
# placeholder archives for the native libraries; and lays the stand-in home in target/home.
set -euo pipefail
cd "$(dirname "$0")/.."
mkdir -p target/home
cp -R stubs/home/. target/home/
out=target/ios-runtime
[ -f "$out/done" ] && exit 0
jdk=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
work=target/ios-runtime-work
rm -rf "$out" "$work"
mkdir -p "$out" "$work/fx"

# iOS has no commands, and its native code comes as the lib*.a below: the modules keep their
# classes and configuration
for m in java.base java.logging java.xml java.sql java.security.jgss java.security.sasl \
         java.management java.desktop java.datatransfer; do
    jmod extract --dir "$work/$m" "$jdk/jmods/$m.jmod"
    opts=(--class-path "$work/$m/classes")
    [ -d "$work/$m/conf" ] && opts+=(--config "$work/$m/conf")
    jmod create "${opts[@]}" "$out/$m.jmod"
done
cp "$jdk/lib/tzdb.dat" "$out/"
cp "$work"/java.base/classes/jdk/internal/icu/impl/data/*/ubidi.icu "$out/"
(cd "$work/java.base" && zip -qr "$OLDPWD/$out/conf.zip" conf -x 'conf/security/*')
(cd "$work/java.base/conf" && zip -qr "$OLDPWD/$out/security.zip" security)

for m in base graphics controls web fxml; do
    mvn -q -B dependency:copy -Dartifact=org.openjfx:javafx-$m:21.0.12:jar:linux -DoutputDirectory=target/openjfx
    unzip -q -o target/openjfx/javafx-$m-21.0.12-linux.jar -x '*.so' 'META-INF/*' -d "$work/fx/javafx.$m"
    (cd "$work/fx" && zip -qr "$OLDPWD/$out/javafx.$m.zip" "javafx.$m")
done
graphics="$work/fx/javafx.graphics"
cp "$graphics/com/sun/javafx/tk/quantum/QuantumMessagesBundle.properties" "$out/"
(cd "$graphics" && zip -qr "$OLDPWD/$out/frags.zip" com/sun/prism/es2/glsl)
(cd "$graphics" && zip -qr "$OLDPWD/$out/gls.zip" com/sun/scenario/effect/impl/es2/glsl)

for lib in gc java zip jimage verify net nio fdlibm javafx_font javafx_iio glass prism_common prism_es2 \
           javafx_ios_webnode gvm7; do
    printf '!<arch>\n' > "$out/lib$lib.a"
done
rm -rf "$work"
touch "$out/done"
