#!/bin/bash
# Run by exec-maven-plugin in generate-sources, from the project dir, after dependency:copy put the AARs in target/aar/.
#  1. unzip every AAR; its classes.jar (and libs/*.jar) are unpacked into target/classes, so they are on the
#     compile class path of javac/kotlinc and on surefire's test class path with no dependency declaration.
#  2. each AAR res/ is rewritten for aapt v1 (prep-res.py) into target/aar-x/<aar>/res-aapt1
#  3. ONE aapt call: app res first (wins), all AAR res as overlays, an R class for every library package
#     whose AAR has a non-empty R.txt (those are the packages its classes reference).
#  4. Robolectric's test_config.properties
#  5. src/main/java less the files listed in left-out.txt, plus stubs/java -> target/src-main (what javac and kotlinc compile)
set -euo pipefail
T=target
FW=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f $FW ] || { echo "need: apt-get install -y aapt android-framework-res" >&2; exit 1; }
rm -rf $T/aar-x $T/generated-sources/r $T/resources.ap_
mkdir -p $T/aar-x $T/generated-sources/r $T/classes/com/android/tools
S=()
PKGS=()
for aar in $T/aar/*.aar; do
  n=$(basename "$aar" .aar)
  d=$T/aar-x/$n
  mkdir -p "$d"
  unzip -qo "$aar" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d $T/classes
  done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    python3 tools/prep-res.py "$d/res" "$d/res-aapt1"
    S+=(-S "$d/res-aapt1")
  fi
  if [ -s "$d/R.txt" ]; then
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
rm -f $T/classes/META-INF/*.SF $T/classes/META-INF/*.RSA $T/classes/META-INF/*.DSA
PKGS+=(name.raltelio.common name.raltelio.common.spacetime name.raltelio.common.ui)
EXTRA=$(IFS=:; echo "${PKGS[*]}")
# --max-res-version 29: skip values-v31/color-v31/values-v34 (they use API 31+ framework attrs/colors aapt can't see)
aapt package -f -m -J $T/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res "${S[@]}" $([ -d src/main/assets ] && echo -A src/main/assets) \
  --auto-add-overlay --max-res-version 29 --extra-packages "$EXTRA" \
  -I $FW -F $T/resources.ap_ > $T/aapt.log 2>&1 || { cat $T/aapt.log >&2; echo "aapt failed" >&2; exit 1; }
grep -v '^max res 29, skipping' $T/aapt.log || true
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.garvatec.android\n' \
  "$PWD/$T/resources.ap_" "$PWD/src/main/AndroidManifest.xml" > $T/classes/com/android/tools/test_config.properties
rm -rf $T/src-main
cp -r src/main/java $T/src-main
# stand-ins for outside code that no registry serves (each file says what it is)
[ -d stubs/java ] && cp -r stubs/java/. $T/src-main/
{ grep -v '^\s*\(#\|$\)' left-out.txt || true; } | while read -r f; do rm -f "$T/src-main/$f"; done
echo "prep-aars: $((${#S[@]} / 2)) AAR res dirs, R for ${#PKGS[@]} library packages"
