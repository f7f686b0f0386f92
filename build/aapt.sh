#!/usr/bin/env bash
# Run by Maven in generate-sources: puts the classes of each AAR dependency on the class paths
# and makes R.java and target/resources.ap_ with Debian's aapt from the app's and the AARs' resources.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes $T/generated-sources/r $T/aar-res
packages=() resdirs=()
unpack() { # aar, class folder
  local aar=$1 dest=$2 name work
  name=$(basename "$aar" .aar)
  work=$T/aar-res/$name
  rm -rf "$work" && mkdir -p "$work"
  unzip -q -o "$aar" -d "$work"
  [ -f "$work/classes.jar" ] && unzip -q -o "$work/classes.jar" -x 'META-INF/*' -d "$dest"
  for lib in "$work"/libs/*.jar; do [ -f "$lib" ] && unzip -q -o "$lib" -x 'META-INF/*' -d "$dest"; done
  if [ -d "$work/res" ] && [ -n "$(ls -A "$work/res")" ]; then
    # Debian's aapt does not read aapt2's short id form
    find "$work/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
    resdirs+=(-S "$work/res")
    packages+=("$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$work/AndroidManifest.xml" | head -1)")
  fi
}
for aar in $T/aars/main/*.aar; do [ -f "$aar" ] && unpack "$aar" $T/classes; done
for aar in $T/aars/test/*.aar; do
  [ -f "$aar" ] && [ ! -f "$T/aars/main/$(basename "$aar")" ] && unpack "$aar" $T/test-classes
done
# androidx.core names android:lStar (API 31), which framework-res.apk of API 29 lacks: declare it with its real id
LSTAR=$T/lstar
if [ ! -f $LSTAR/lstar.apk ]; then
  mkdir -p $LSTAR/res/values
  echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > $LSTAR/AndroidManifest.xml
  cat > $LSTAR/res/values/values.xml <<'XML'
<resources>
  <attr name="lStar" format="float"/>
  <public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
  aapt package -f -x -M $LSTAR/AndroidManifest.xml -S $LSTAR/res -F $LSTAR/lstar.apk
fi
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M AndroidManifest.xml -S src/main/res "${resdirs[@]}" \
  ${extra:+--extra-packages "$extra"} $([ -d src/main/assets ] && echo -A src/main/assets) -I $FRAMEWORK -I $LSTAR/lstar.apk \
  -J $T/generated-sources/r -F $T/resources.ap_
