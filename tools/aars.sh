#!/usr/bin/env bash
# Maven puts no AAR on a class path, and Debian's aapt (v1) links the app's resources: this script unpacks
# the AARs that maven-dependency-plugin copied (classes into the class folders, res/ and assets kept for aapt),
# then links src/main/res with them into resources.ap_ and writes R for the app and every library package.
# Usage: tools/aars.sh <build folder>
set -euo pipefail
build=$1
root=$(cd "$(dirname "$0")/.." && pwd)
work=$build/aar/unpacked
rm -rf "$work" "$build/generated-sources/r"
mkdir -p "$work/res" "$work/assets" "$build/classes" "$build/test-classes" "$build/generated-sources/r"

packages=()
res_args=()
unpack() { # <aar> <class folder>
  local aar=$1 classes=$2 name dir
  name=$(basename "$aar" .aar)
  dir=$work/x/$name
  mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [[ -f $jar ]] && unzip -q -o "$jar" -d "$classes"
  done
  [[ -d $dir/assets ]] && cp -r "$dir/assets/." "$work/assets/"
  if [[ $classes == "$build/classes" && -d $dir/res ]] && [[ -n $(ls -A "$dir/res") ]]; then
    # aapt v1 rejects some aapt2-era lines and folders; rewrite them
    mkdir -p "$work/res/$name"
    for d in "$dir"/res/*; do
      [[ $(basename "$d") =~ -v(3[0-9])($|-) ]] && continue
      cp -r "$d" "$work/res/$name/"
    done
    find "$work/res/$name" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g' \
      -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' -e 's#<attr format="[^"]*" (name="android:)#<attr \1#g' \
      -e 's#<dimen name="([^"]*)">([0-9.]+%)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g' {} +
    find "$work/res/$name" -path '*/layout*' -name '*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
    res_args+=(-S "$work/res/$name")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
}
for aar in "$build"/aar/main/*.aar; do unpack "$aar" "$build/classes"; done
for aar in "$build"/aar/test/*.aar; do [[ -f $aar && ! -f $build/aar/main/$(basename "$aar") ]] && unpack "$aar" "$build/test-classes"; done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${res_args[@]}" -A "$work/assets" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$build/generated-sources/r" \
  --extra-packages "$extra" -F "$build/resources.ap_"
