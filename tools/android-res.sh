#!/usr/bin/env bash
# Called by exec-maven-plugin in generate-sources (cwd = project dir), right after
# maven-dependency-plugin copied the AARs/apklibs to target/android-deps/<scope>/.
set -euo pipefail
shopt -s nullglob
T=target
GEN=$T/generated-sources/android           # R.java files + apklib sources (added as a source root by the pom)
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
rm -rf "$GEN" $T/aar && mkdir -p "$GEN" $T/aar $T/classes $T/test-classes/com/android/tools $T/aapt

RES=(); ASSETS=(); PKGS=()
for f in $T/android-deps/compile/*.aar $T/android-deps/compile/*.apklib; do
  d=$T/aar/$(basename "$f"); unzip -qo "$f" -d "$d"
  # AAR code -> target/classes, which is on javac's and surefire's class path
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $T/classes
  # apklib code is source: compile it with the app (its libs/*.jar are ignored on purpose)
  [ -d "$d/src" ]    && cp -r "$d/src/." "$GEN/"
  [ -d "$d/res" ]    && RES+=(-S "$d/res")
  [ -d "$d/assets" ] && ASSETS+=(-A "$d/assets")
  PKGS+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
# ViewPagerIndicator 2.4.1: its private hasDividerBeforeChildAt() clashes with the (hidden, protected)
# LinearLayout method that android-all exposes to javac -> rename the private helper.
VPI=$GEN/com/viewpagerindicator/IcsLinearLayout.java
[ -f "$VPI" ] && sed -i 's/\bhasDividerBeforeChildAt(/vpiHasDividerBeforeChildAt(/g' "$VPI"
# test-scoped AARs (androidx.test:monitor, espresso-idling-resource from Robolectric) -> target/test-classes
for f in $T/android-deps/test/*.aar; do
  unzip -qo -p "$f" classes.jar > $T/aar/test-classes.jar && unzip -qo $T/aar/test-classes.jar -d $T/test-classes
done
[ -d $T/jar-assets/assets ] && ASSETS+=(-A $T/jar-assets/assets)
[ -d src/main/assets ] && ASSETS=(-A src/main/assets "${ASSETS[@]}")

# App res first: with aapt v1 the first -S wins and later ones are overlays (--auto-add-overlay).
# --extra-packages writes the same R class for every library package.
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml \
  -I "$FRAMEWORK" \
  -S src/main/res "${RES[@]}" "${ASSETS[@]}" \
  --extra-packages "$(IFS=:; echo "${PKGS[*]}")" \
  -J "$GEN" \
  -F $T/aapt/resources.ap_

# Robolectric's build-system config, read from the test class path (keys read by 4.18.1's DefaultManifestFactory)
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/aapt/resources.ap_
PROPS
