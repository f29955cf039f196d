#!/usr/bin/env bash
# Unpacks the aar dependencies, runs Debian's aapt over the app's and the libraries' res/,
# writes Robolectric's test_config.properties and generates BuildConfig.
# Arguments: basedir target framework-res.apk app-package version-code version-name
set -euo pipefail
base=$1 target=$2 framework=$3 pkg=$4 vcode=$5 vname=$6
exploded=$target/aar-exploded
mkdir -p "$exploded" "$target/classes" "$target/test-classes" "$target/android" "$target/generated-sources/r" "$target/tmp"
script_stamp=$(stat -c %Y "$0")

unpack() { # zip dest
  if command -v unzip >/dev/null; then unzip -qo "$1" -d "$2"; else (cd "$2" && jar xf "$1"); fi
}

res_args=() packages=()
# Lines look like "   group:artifact:aar:version:scope:/path/file.aar" (dependency:list).
while IFS= read -r line; do
  line=${line##* }
  [[ $line == *:aar:* ]] || continue
  IFS=: read -r group artifact _ version scope path <<<"$line"
  path=${line#*:*:*:*:*:}
  dir=$exploded/$group.$artifact-$version
  stamp=$dir/.stamp
  if [[ ! -f $stamp || $path -nt $stamp || $(stat -c %Y "$stamp") -lt $script_stamp ]]; then
    rm -rf "$dir"; mkdir -p "$dir"
    unpack "$path" "$dir"
    # aapt v1 knows neither <id name=".."/> nor re-declared framework attrs with a format.
    [[ -d $dir/res ]] && find "$dir/res" -path '*/values*' -name '*.xml' -print0 | xargs -0 -r sed -i -E \
      -e 's#<id name="([^"]*)"( )?/>#<item type="id" name="\1"/>#g' \
      -e '/<attr [^>]*name="android:/s# format="[^"]*"##' || true
    out=$target/classes
    [[ $scope == test ]] && out=$target/test-classes
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      if [[ -f $jar ]]; then unpack "$jar" "$out"; fi
    done
    touch "$stamp"
  fi
  [[ $scope == test ]] && continue
  if [[ -d $dir/res ]] && [[ -n $(ls -A "$dir/res") ]]; then res_args+=(-S "$dir/res"); fi
  if [[ -s $dir/R.txt ]]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done < "$target/aar-list.txt"

manifest=$base/src/main/AndroidManifest.xml
apk=$target/android/resources.ap_
newest=$(find "$base/src/main/res" "$manifest" "$0" "$target/aar-list.txt" -newer "$apk" 2>/dev/null | head -1 || true)
if [[ ! -f $apk || -n $newest ]]; then
  extra=$(IFS=:; echo "${packages[*]}")
  aapt package -f -m --auto-add-overlay --non-constant-id --no-version-vectors \
    -M "$manifest" -I "$framework" -S "$base/src/main/res" "${res_args[@]}" \
    --extra-packages "$extra" -J "$target/generated-sources/r" \
    --output-text-symbols "$target/android" -F "$apk"
fi

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$manifest
android_resource_apk=$apk
android_custom_package=$pkg
PROPS

# BuildConfig with the fields an Android build gives it.
bc=$target/generated-sources/r/${pkg//.//}/BuildConfig.java
mkdir -p "$(dirname "$bc")"
cat > "$bc" <<JAVA
package $pkg;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "$pkg";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = $vcode;
  public static final String VERSION_NAME = "$vname";
}
JAVA
