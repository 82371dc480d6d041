#!/usr/bin/env bash
# Android build steps Maven cannot do by itself.  Called by exec-maven-plugin (see the poms).
#
#   android.sh unpack-aars <aar-files-dir> <aar-out-dir> <classes-dir>
#       Unzips every <aar-files-dir>/*.aar (put there by dependency:copy) into
#       <aar-out-dir>/<name>/ and merges each one's classes.jar and libs/*.jar into <classes-dir>
#       (emptied first).
#   android.sh stage <out-dir> [--from <dir> --into <subdir>] <path>...
#       Links the listed files (or every .kt/.java under a listed folder) of <dir> into
#       <out-dir>/<subdir>/ (emptied first): the sources that are built, as the app's pom lists them.
#   android.sh aapt --framework <jar> --manifest <AndroidManifest.xml> --res <res-dir>... --out <out-dir>
#                   [--test-manifest <xml>] <aar-out-dir>...
#       Compiles the app's resources together with those of every unpacked AAR with Debian's aapt,
#       linked against <framework.jar> (android-all-14: its resources.arsc is API 34's framework-res):
#       <out-dir>/r/**/R.java (app package and every library package, same ids),
#       <out-dir>/resources.ap_ (the resource APK), <out-dir>/AndroidManifest.xml (for Robolectric) and
#       <out-dir>/test-config/com/android/tools/test_config.properties (tells Robolectric about both).
set -euo pipefail

need() {  # install missing Debian packages (root on the dev/CI machines, else sudo)
  local missing=() tool
  for tool in "$@"; do command -v "$tool" >/dev/null || missing+=("$tool"); done
  if [ ${#missing[@]} -gt 0 ]; then
    echo "android.sh: installing ${missing[*]} with apt-get" >&2
    local sudo=; [ "$(id -u)" = 0 ] || sudo=sudo
    $sudo apt-get update -qq
    DEBIAN_FRONTEND=noninteractive $sudo apt-get install -y -qq "${missing[@]}" >/dev/null
  fi
}

manifest_package() { sed -n 's/.*package="\([^"]*\)".*/\1/p' "$1" | head -1; }

cmd=${1:?command}; shift
case "$cmd" in
unpack-aars)
  files=$1 out=$2 classes=$3
  need unzip
  mkdir -p "$out"
  # forget AARs that are no longer dependencies (the pom's list changed)
  for d in "$out"/*/; do
    [ -d "$d" ] || continue
    [ -f "$files/$(basename "$d").aar" ] || rm -rf "$d"
  done
  rm -rf "$classes"; mkdir -p "$classes"
  for f in "$files"/*.aar; do
    [ -e "$f" ] || continue
    d="$out/$(basename "$f" .aar)"
    sum=$(md5sum < "$f")
    if [ "$(cat "$d/.done" 2>/dev/null)" != "$sum" ]; then
      rm -rf "$d"; mkdir -p "$d"
      unzip -q -o "$f" -d "$d"
      # aapt (v1) predates the <id name="x"/> shorthand that AGP writes into AAR values
      if [ -d "$d/res" ]; then
        find "$d/res" -path '*/values*' -name '*.xml' -exec \
          sed -i 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
        # Debian's framework-res.apk is API 29: it has no android:lStar (API 31)
        find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i '/<attr name="android:lStar"\/>/d' {} +
      fi
      echo "$sum" > "$d/.done"
    fi
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -q -o "$j" -d "$classes"; fi
    done
  done
  # dependency:copy refills this next time; keeping it would keep stale AARs around
  rm -rf "$files"
  ;;
stage)
  out=$1; shift
  rm -rf "$out"; mkdir -p "$out"
  while [ $# -gt 0 ]; do
    case "$1" in
      --from) from=$(realpath "$2"); shift 2 ;;
      --into) into=$2; shift 2 ;;
      *)
        [ -e "$from/$1" ] || { echo "android.sh stage: no $from/$1" >&2; exit 1; }
        find "$from/$1" -type f \( -name '*.kt' -o -name '*.java' \) | while read -r f; do
          t="$out/$into/${f#"$from"/}"
          mkdir -p "$(dirname "$t")"; ln -sf "$f" "$t"
        done
        shift ;;
    esac
  done
  ;;
aapt)
  test_manifest= res=()
  while [ $# -gt 0 ]; do
    case "$1" in
      --framework) framework=$2; shift 2 ;;
      --manifest) manifest=$2; shift 2 ;;
      --res) res+=(-S "$2"); shift 2 ;;   # repeatable; the first one wins
      --out) out=$2; shift 2 ;;
      --test-manifest) test_manifest=$2; shift 2 ;;
      *) break ;;
    esac
  done
  need aapt
  rm -rf "$out/r"; mkdir -p "$out/r"
  args=("${res[@]}") pkgs=()
  for aars in "$@"; do
    for d in "$aars"/*/; do
      [ -d "$d/res" ] || continue
      args+=(-S "$d/res")          # first -S wins: the app's own res, then the libraries'
      pkgs+=("$(manifest_package "$d/AndroidManifest.xml")")
    done
  done
  extra=$(printf '%s\n' "${pkgs[@]}" | grep . | sort -u | paste -sd: - || true)
  # The manifest compiled into the resource APK, from which Robolectric (binary resources) reads the
  # activities etc.: the app's, plus the children of <application> of the optional test manifest
  # (e.g. androidx.activity.ComponentActivity for createComposeRule()).  Not a manifest merger:
  # only those elements are copied.
  merged="$out/AndroidManifest.xml"
  if [ -n "$test_manifest" ] && [ -f "$test_manifest" ]; then
    awk -v extra="$test_manifest" '
      /^[ \t]*<\/application>/ {
        inapp = 0
        while ((getline line < extra) > 0) {
          if (line ~ /^[ \t]*<\/application>/) inapp = 0
          if (inapp) print line
          if (line ~ /^[ \t]*<application([ \t>]|$)/) inapp = 1
        }
      }
      { print }' "$manifest" > "$merged"
  else
    cp "$manifest" "$merged"
  fi
  aapt package -f -m --auto-add-overlay --no-crunch \
    -M "$merged" "${args[@]}" -I "$framework" \
    -J "$out/r" ${extra:+--extra-packages "$extra"} \
    -F "$out/resources.ap_"
  mkdir -p "$out/test-config/com/android/tools"
  {
    echo "android_merged_manifest=$(realpath "$merged")"
    echo "android_resource_apk=$(realpath "$out/resources.ap_")"
    echo "android_custom_package=$(manifest_package "$manifest")"
  } > "$out/test-config/com/android/tools/test_config.properties"
  ;;
*) echo "android.sh: unknown command $cmd" >&2; exit 2 ;;
esac
