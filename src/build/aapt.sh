#!/usr/bin/env bash
# Links the app's resources with those of every unpacked AAR using Debian's aapt (v1):
#  - patches AAR resources that aapt v1 cannot parse (idempotent, safe to re-run),
#  - writes R.java for the app package and for every library package that has resources,
#  - writes a resources APK (resources.arsc + compiled XML + assets) for Robolectric.
# Usage: aapt.sh <basedir> <buildDir> <appPackage> <framework-res.apk>
set -euo pipefail
BASE=$1; BUILD=$2; APP_PKG=$3; FRAMEWORK=$4
AARS=$BUILD/aars
GEN=$BUILD/generated-sources/r
OUT=$BUILD/aapt
command -v aapt >/dev/null || { echo "aapt not found: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK missing: apt-get install -y android-framework-res" >&2; exit 1; }

# 0. unpack every AAR (target/aar-files/x-1.0.aar -> target/aars/x-1.0; test ones -> target/test-aars)
unpack() { # <dir with .aar files> <dest root>
  [ -d "$1" ] || return 0
  for f in "$1"/*.aar; do
    [ -e "$f" ] || continue
    d="$2/$(basename "$f" .aar)"
    [ -d "$d" ] && [ "$d" -nt "$f" ] && continue
    rm -rf "$d"; mkdir -p "$d"
    (cd "$d" && jar xf "$f")
  done
}
unpack "$BUILD/aar-files" "$AARS"
unpack "$BUILD/test-aar-files" "$BUILD/test-aars"

# 1. aapt v1 fixes on AAR resources
for d in "$AARS"/*/res; do
  [ -d "$d" ] || continue
  # values: <id name="x"/> -> <item type="id" name="x"/>; no format= on redeclared android: attrs
  find "$d" -path '*/values*/*.xml' -type f -print0 | xargs -0 -r sed -i -E \
    -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' \
    -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g'
  # layouts: references to ids that only a sibling library declares
  find "$d" -path '*/layout*/*.xml' -type f -print0 | xargs -0 -r sed -i -e 's#"@id/#"@+id/#g'
done

# 2. resource dirs (app first = highest precedence; then libraries, dependents before dependencies)
#    and the package of every library that ships resources (needs its own R class)
order=(material appcompat appcompat-resources)
dirs=()
for n in "${order[@]}"; do for d in "$AARS/$n"-[0-9]*/; do [ -d "$d" ] && dirs+=("${d%/}"); done; done
for d in "$AARS"/*/; do d=${d%/}; [[ " ${dirs[*]} " == *" $d "* ]] || dirs+=("$d"); done
res_args=(-S "$BASE/src/main/res")
pkgs=()
for d in "${dirs[@]}"; do
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && res_args+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && [ "$p" != "$APP_PKG" ] && pkgs+=("$p")
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)

mkdir -p "$GEN" "$OUT"
assets=()
[ -d "$BASE/src/main/assets" ] && assets=(-A "$BASE/src/main/assets")
set -x
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$BASE/src/main/AndroidManifest.xml" \
  -I "$FRAMEWORK" \
  "${res_args[@]}" "${assets[@]}" \
  --extra-packages "$extra" \
  -J "$GEN" \
  --output-text-symbols "$OUT" \
  -F "$OUT/resources.ap_"
