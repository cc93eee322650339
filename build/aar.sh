#!/usr/bin/env bash
# Puts the AndroidX AARs on the class path and compiles the resources with Debian's aapt 1.
# Run by Maven (exec-maven-plugin, generate-sources): build/aar.sh <target dir> <framework-res.apk>
set -euo pipefail
target=$1
framework=$2
base=$(cd "$(dirname "$0")/.." && pwd)
aars=$target/aar
mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r"

# Remove what the last run unzipped, so that a version change leaves no stale classes.
for list in "$target/aar-classes.txt" "$target/aar-test-classes.txt"; do
    [ -f "$list" ] && (cd "$(head -1 "$list")" && tail -n +2 "$list" | xargs -r rm -f)
    rm -f "$list"
done
rm -rf "$aars" "$target/generated-sources/r"
mkdir -p "$aars" "$target/generated-sources/r"

unpack() { # unpack <classpath file> <classes dir> <list file>
    echo "$2" > "$3"
    tr ':' '\n' < "$1" | while read -r aar || [ -n "$aar" ]; do
        [ -n "$aar" ] || continue
        name=$(basename "$aar" .aar)
        [ -d "$aars/$name" ] && continue
        unzip -q -o "$aar" -d "$aars/$name"
        for jar in "$aars/$name/classes.jar" "$aars/$name"/libs/*.jar; do
            [ -f "$jar" ] || continue
            unzip -Z1 "$jar" | grep -v '/$' >> "$3" || true
            unzip -q -o "$jar" -d "$2" -x 'META-INF/*' 2>/dev/null || [ $? -eq 11 ] # 11: a jar with no META-INF
        done
    done
}
unpack "$target/aars.txt" "$target/classes" "$target/aar-classes.txt"
unpack "$target/test-aars.txt" "$target/test-classes" "$target/aar-test-classes.txt"

# aapt 1 rejects aapt2's <id name="x"/> shorthand in library values.
grep -rl '<id name=' "$aars"/*/res/values* 2>/dev/null | xargs -r sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g'

# The app's res first (it wins), each main AAR's res as an overlay.
args=(-S "$base/src/main/res")
extra=app
for dir in "$aars"/*/; do
    name=$(basename "$dir")
    grep -qxF "$name" <(tr ':' '\n' < "$target/aars.txt" | xargs -n1 basename | sed 's/\.aar$//') || continue
    [ -d "$dir/res" ] && args+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
        extra="$extra:$pkg"
    fi
done
[ -d "$base/src/main/assets" ] && args+=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" "${args[@]}" \
    -I "$framework" -J "$target/generated-sources/r" --extra-packages "$extra" -F "$target/resources.ap_"

# A class path for compiling single files by hand: javac -cp "$(cat target/classpath.txt)" ...
echo "$(cat "$target/jars.txt"):$target/classes" > "$target/classpath.txt"
