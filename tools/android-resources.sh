#!/usr/bin/env bash
# Android half of the Maven build (exec-maven-plugin, generate-sources):
# unpacks every AAR's classes.jar and libs/*.jar into target/classes (test-only AARs into
# target/test-classes), runs aapt once over the app's res/ and every library's res/ (R classes for
# the libraries, resources.ap_ for Robolectric) and writes Robolectric's test_config.properties.
# usage: android-resources.sh TARGET_DIR GENERATED_SOURCES_DIR
set -euo pipefail
target=$1 gen=$2
base=$(pwd)
aars=$target/aar

tr ':' '\n' < "$target/aar-main.txt" | sed '/^$/d' | sort -u > "$target/aar-main.lst"
tr ':' '\n' < "$target/aar-test.txt" | sed '/^$/d' | sort -u | comm -13 "$target/aar-main.lst" - > "$target/aar-test.lst"

# unpack: each AAR once (again when it changes)
unpack() { # aar classes-dir
  local dir=$aars/$(basename "$1" .aar)
  if [ ! -f "$dir/done" ] || [ "$1" -nt "$dir/done" ]; then
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$1" -d "$dir"
    # aapt 1 reads <item type="id"> where aapt2 writes <id>; Debian's framework-res (API 29) has no
    # android:lStar, which core names in ColorStateListItem (used only by core's own color-state-list
    # inflater, which nothing here calls)
    if [ -d "$dir/res" ]; then
      { grep -rlZ '<id \|android:lStar' "$dir/res" --include='*.xml' || true; } \
        | xargs -0r sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item name="\1" type="id"/>#g; /<attr name="android:lStar"\/>/d'
    fi
    touch "$dir/done"
  fi
  mkdir -p "$2"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
  done
  return 0
}
while read -r aar; do unpack "$aar" "$target/classes"; done < "$target/aar-main.lst"
while read -r aar; do unpack "$aar" "$target/test-classes"; done < "$target/aar-test.lst"

# aapt's framework: Debian's android-framework-res
framework=/usr/share/android-framework-res/framework-res.apk

# aapt: app res first (it wins), then each library's res; an R class for every library package
res=(-S src/main/res) packages=()
while read -r aar; do
  dir=$aars/$(basename "$aar" .aar)
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ] || [ -d "$dir/res" ]; then
    packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done < <(cat "$target/aar-main.lst" "$target/aar-test.lst")
rm -rf "$gen" && mkdir -p "$gen"
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -A src/main/assets -I "$framework" "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -J "$gen" -F "$target/resources.ap_"
# the app keeps its own src/main/java/com/pritavo/app/R.java
rm "$gen/com/pritavo/app/R.java"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.pritavo.app
EOF
