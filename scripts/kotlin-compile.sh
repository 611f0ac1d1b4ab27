#!/usr/bin/env bash
# Build step run by Maven (process-sources): compiles the app's Kotlin (src/main/java and stubs/)
# into target/classes with the embeddable Kotlin compiler, since the kotlin-android-extensions
# compiler plugin (kotlinx.android.synthetic, @Parcelize) is built for that compiler only. It
# compiles into target/kotlin-classes, then copies them beside the AAR classes in target/classes
# (kotlinc misses nested library classes when its output directory is also on its classpath).
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
K=$T/kotlinc
rm -rf "$T/kotlin-classes"
compiler_cp=$(ls "$K"/*.jar | grep -v kotlin-android-extensions | tr '\n' ':')
java -Xmx2g -cp "$compiler_cp" org.jetbrains.kotlin.cli.jvm.K2JVMCompiler \
  -no-stdlib -no-reflect -jvm-target 11 -nowarn \
  -cp "$T/classes:$(cat "$T/compile-classpath.txt")" -d "$T/kotlin-classes" \
  -Xplugin="$K/kotlin-android-extensions.jar" \
  -P "plugin:org.jetbrains.kotlin.android:package=edu.talrorex.colorsystem" \
  -P "plugin:org.jetbrains.kotlin.android:variant=main;$PWD/src/main/res" \
  -P "plugin:org.jetbrains.kotlin.android:experimental=true" \
  -Xskip-metadata-version-check -Xnullability-annotations=@android.annotation:ignore \
  src/main/java stubs/src/main/java "$T/generated-sources/r"
cp -r "$T/kotlin-classes/." "$T/classes/"
