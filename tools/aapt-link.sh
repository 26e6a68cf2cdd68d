#!/bin/bash
# Links the app's res/ plus every unpacked AAR's res/ with Debian's aapt (aapt1) against the
# API 29 framework-res.apk, producing:
#   - R.java for the app package and for every extra package (app-side + libraries with resources)
#   - a resources .ap_ (binary manifest + resources.arsc + compiled res) that Robolectric loads
# Called by exec-maven-plugin in generate-sources; see pom.xml.
#
# usage: aapt-link.sh <basedir> <build-dir> <app-extra-packages (colon-separated)> [full_radio_app: true|false]
set -euo pipefail

BASE=$1
OUT=$2
APP_EXTRA=${3:-}
FULL_RADIO=${4:-false}

FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AAPT=${AAPT:-aapt}
AAR_FILES=$OUT/aar-files # filled by maven-dependency-plugin:copy-dependencies (includeTypes=aar)
AARS=$OUT/aar            # one exploded directory per AAR
WORK=$OUT/aapt           # patched copies of library res/ + the .ap_
GEN=$OUT/generated-sources/aapt
SRC=$BASE/src/main/java

command -v "$AAPT" >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "missing $FRAMEWORK: apt-get install android-framework-res" >&2; exit 1; }

rm -rf "$AARS" "$WORK" "$GEN"
mkdir -p "$AARS" "$WORK/libres" "$GEN"

# explode each AAR: classes.jar, libs/*.jar, res/, assets/, AndroidManifest.xml, R.txt
for aar in "$AAR_FILES"/*.aar; do
  [ -e "$aar" ] || continue
  d="$AARS/$(basename "$aar" .aar)"
  mkdir -p "$d"
  if command -v unzip >/dev/null; then
    unzip -q -o "$aar" 'classes.jar' 'libs/*' 'res/*' 'assets/*' 'AndroidManifest.xml' 'R.txt' -d "$d" 2>/dev/null || true
  else
    (cd "$d" && jar xf "$aar" classes.jar libs res assets AndroidManifest.xml R.txt)
  fi
done

# classes from all AARs end up in one directory (target/classes): warn about classes shipped twice,
# the usual sign of two versions of one library family (e.g. lifecycle-runtime-ktx 2.3 beside lifecycle 2.6)
list_classes() {
  local j
  for j in "$AARS"/*/classes.jar "$AARS"/*/libs/*.jar; do
    [ -e "$j" ] || continue
    unzip -Z1 "$j" 2>/dev/null | grep '\.class$' | sed "s#\$#  ${j#"$AARS"/}#" || true
  done
}
dups=$(list_classes | sort | awk '{ if ($1 == prev) { print prevline; print } prev = $1; prevline = $0 }' | sort -u)
if [ -n "$dups" ]; then
  echo "WARNING: $(echo "$dups" | awk '{print $1}' | sort -u | wc -l) classes are shipped by more than one AAR (last unzipped wins):" >&2
  echo "$dups" | head -20 >&2
fi

res_args=()
asset_args=()
pkgs=()
[ -n "$APP_EXTRA" ] && IFS=: read -r -a pkgs <<<"$APP_EXTRA"

# every unpacked AAR is a directory holding an AndroidManifest.xml
while IFS= read -r manifest; do
  dir=$(dirname "$manifest")
  name=$(basename "$dir")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest" | head -1)
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    cp -r "$dir/res" "$WORK/libres/$name"
    # aapt1 fixups for library resources written for aapt2 / newer platforms:
    #  0. drop res dirs qualified -v30 and up: they name framework resources API 29 lacks
    #     (e.g. @android:color/system_neutral1_1000); on sdk 35 the unqualified ones are used instead
    #  1. <id name="x"/>            -> <item type="id" name="x"/>   (aapt1: "Found tag id where item is expected")
    #  2. <attr format=".." name="android:x"/> in styleables -> no format (aapt1: "Attribute android:x has already been defined")
    #  3. <dimen name="x">30%</dimen> -> <item type="dimen" format="fraction">  (aapt1: "Fraction types not allowed")
    #  4. "@id/x" forward references in layouts/xml -> "@+id/x"    (aapt1: "No resource found that matches the given name")
    #  5. core 1.7's <attr name="android:lStar"/> (API 31) in ColorStateListItem is dropped; its app
    #     attr lStar stays, and R gets ColorStateListItem_android_lStar as an alias after the link
    find "$WORK/libres/$name" -mindepth 1 -maxdepth 1 -type d -regextype posix-extended \
      -regex '.*-v(3[0-9]|[4-9][0-9])(-.*)?' -exec rm -rf {} +
    find "$WORK/libres/$name" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<id name="([^"]*)"[[:space:]]*>[[:space:]]*</id>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
      -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' \
      -e 's#<dimen name="([^"]*)">[[:space:]]*(-?[0-9.]+%p?)[[:space:]]*</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g' \
      -e 's#<attr name="android:lStar"[[:space:]]*/>##g' {} +
    find "$WORK/libres/$name" -name '*.xml' ! -path '*/values*' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
    res_args+=(-S "$WORK/libres/$name")
  fi
  if [ -d "$dir/assets" ]; then asset_args+=(-A "$dir/assets"); fi
  # an R class is needed for each library package that declares resources
  if [ -s "$dir/R.txt" ] && [ -n "$pkg" ]; then
    pkgs+=("$pkg")
  fi
done < <(find "$AARS" -name AndroidManifest.xml 2>/dev/null | sort)

# no generated R for a package whose R.java is hand-written in the app sources (it keeps its own
# numeric ids; pin those ids with <public> entries in src/main/res/values/public.xml)
kept=()
for p in "${pkgs[@]}"; do
  if [ -f "$SRC/${p//.//}/R.java" ]; then echo "aapt: $p has a hand-written R.java, not generating one"; else kept+=("$p"); fi
done
extra=$(printf '%s\n' "${kept[@]}" | sort -u | paste -sd: -)

# the build's variant: bool/full_radio_app from the Maven property full.radio.app, ahead of res/values/config.xml
mkdir -p "$WORK/variant/values"
printf '<resources>\n    <bool name="full_radio_app">%s</bool>\n</resources>\n' "$FULL_RADIO" >"$WORK/variant/values/variant.xml"

app_assets=()
[ -d "$BASE/src/main/assets" ] && app_assets=(-A "$BASE/src/main/assets")

"$AAPT" package -f --auto-add-overlay \
  -M "$BASE/src/main/AndroidManifest.xml" \
  -I "$FRAMEWORK" \
  -S "$WORK/variant" -S "$BASE/src/main/res" "${res_args[@]}" \
  "${app_assets[@]}" "${asset_args[@]}" \
  -m -J "$GEN" \
  ${extra:+--extra-packages "$extra"} \
  -F "$WORK/resources.ap_"

echo "aapt: linked $(( ${#res_args[@]} / 2 )) library res dirs; R classes for app + ${extra//:/ }"

# core 1.7's ColorStateListInflaterCompat reads R$styleable.ColorStateListItem_android_lStar by name
# on API 31+: give every R that has the app attr's index that field too
{ grep -rl --include=R.java 'int ColorStateListItem_lStar = ' "$GEN" || true; } | while IFS= read -r r; do
  grep -q 'int ColorStateListItem_android_lStar = ' "$r" || sed -i -E \
    's#^([[:space:]]*public static (final )?int )ColorStateListItem_lStar = ([0-9]+);#&\n\1ColorStateListItem_android_lStar = \3;#' "$r"
done
