#!/bin/bash
# Runs in the initialize phase (maven-antrun-plugin). Unpacks every AAR that dependency:copy put in
# target/aars: its classes go to target/classes (so both kotlinc and javac see them), its resources
# are linked with src/main/res by Debian's aapt (packages aapt and android-framework-res), which
# writes target/resources.ap_ for Robolectric (with src/main/assets, where Robolectric reads the
# app's assets) and an R.java for each library package and for the project's own R packages
# (--extra-packages, last line).
set -e
cd "$(dirname "$0")"
# The smart memo's native text analysis (TextAnalyzer loads "native-lib"), built for this machine;
# the tests find it through java.library.path (pom.xml, surefire).
mkdir -p target/native
jdk=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
gcc -shared -fPIC -O2 -Wall -I"$jdk/include" -I"$jdk/include/linux" src/main/cpp/native-lib.c -o target/native/libnative-lib.so
out=target/generated-sources/r
mkdir -p "$out" target/classes
args=(-S src/main/res)
pkgs=()
for f in target/aars/*.aar; do
  d=target/aar/$(basename "$f" .aar)
  rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d target/classes; done
  [ -d "$d/res" ] && args+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && pkgs+=("$p")
done
# aapt (v1) reads ids only as <item type="id">, refuses a format on an android: attr, a forward
# @id reference in a layout and an attr named twice in one styleable: rewrite the AAR copies
python3 - target/aar/*/res/*/*.xml <<'PY'
import re, sys
for path in sys.argv[1:]:
    s = open(path, encoding="utf-8").read()
    t = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', s)
    t = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"', r'<attr name="\1"', t)
    t = t.replace('="@id/', '="@+id/')
    def dedupe(m):
        seen, out = set(), []
        for a in re.split(r'(?=<attr )', m.group(0)):
            n = re.match(r'<attr name="([^"]+)"', a)
            if n and n.group(1) in seen and a.rstrip().endswith('/>'):
                continue
            if n: seen.add(n.group(1))
            out.append(a)
        return "".join(out)
    t = re.sub(r'<declare-styleable.*?</declare-styleable>', dedupe, t, flags=re.S)
    if t != s:
        open(path, "w", encoding="utf-8").write(t)
PY
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -A src/main/assets "${args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$out" -F target/resources.ap_ \
  --extra-packages "$extra:com.telvofen.time.ui:com.telvofen.time.service:com.telvofen.common.login"
