#!/usr/bin/env bash
# Link app + AAR resources with aapt (v1) and put AAR classes on the class path.
# Called by maven-antrun-plugin in generate-sources, after dependency:copy-dependencies
# (includeTypes=aar) has put every resolved .aar in $AARS.
# Needs: bash, GNU find/sed/awk/sort, jar (JDK), aapt (Debian 'aapt'), framework-res.apk
# (Debian 'android-framework-res').
set -euo pipefail
BASEDIR=$1 AARS=$2 CLASSES=$3 RDIR=$4 APK=$5 FRAMEWORK=$6

mkdir -p "$CLASSES" "$RDIR"
rm -rf "$RDIR"/*
res_args=(-S "$BASEDIR/src/main/res")
asset_args=()
[ -d "$BASEDIR/src/main/assets" ] && asset_args+=(-A "$BASEDIR/src/main/assets")
pkgs=()

for file in "$AARS"/*.aar; do
  aar=${file%.aar}
  rm -rf "$aar" && mkdir -p "$aar" && (cd "$aar" && jar xf "$file")
  # 1. classes: classes.jar and libs/*.jar of every AAR go into target/classes
  for jar in "$aar/classes.jar" "$aar"/libs/*.jar; do
    [ -f "$jar" ] && (cd "$CLASSES" && jar xf "$jar" && rm -rf META-INF/MANIFEST.MF)
  done
  # 2. library package + its R.txt: an R class is generated for it below
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n1)
  [ -n "$pkg" ] && [ -s "$aar/R.txt" ] && pkgs+=("$pkg:$aar/R.txt")
  # 3. resources: aapt v1 quirks
  if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
    # drop qualifiers newer than framework-res (API 29): their attrs are unknown there
    find "$aar/res" -maxdepth 1 -type d -regextype posix-extended \
      -regex '.*-v(3[0-9]|[4-9][0-9])$' -exec rm -rf {} +
    # aapt v1 does not know <id name="x"/> in values files
    find "$aar/res" -path '*/values*' -name '*.xml' -exec \
      sed -i 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    res_args+=(-S "$aar/res")
  fi
  [ -d "$aar/assets" ] && asset_args+=(-A "$aar/assets")
done

SYMS=$(dirname "$APK")/aapt-symbols
mkdir -p "$SYMS"
aapt package -f -m --auto-add-overlay \
  -M "$BASEDIR/src/main/AndroidManifest.xml" \
  -I "$FRAMEWORK" \
  "${res_args[@]}" "${asset_args[@]}" \
  -J "$RDIR" -F "$APK" --output-text-symbols "$SYMS"

# One small R class per library package, holding only the symbols of that
# library's R.txt, with the final ids of the linked table (as AGP does).
for entry in "${pkgs[@]}"; do
  pkg=${entry%%:*} rtxt=${entry#*:}
  out="$RDIR/${pkg//.//}/R.java"
  mkdir -p "$(dirname "$out")"
  sort -k2,2 -k3,3 -u "$rtxt" | awk -v pkg="$pkg" '
    NR == FNR { v = $0; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", v); ids[$2 " " $3] = v; next }
    {
      key = $2 " " $3
      if (!(key in ids)) next
      if ($2 != cur) { if (cur != "") print "  }"; cur = $2; print "  public static final class " cur " {" }
      print "    public static final " $1 " " $3 " = " ids[key] ";"
    }
    BEGIN { print "package " pkg ";\n\npublic final class R {" }
    END { if (cur != "") print "  }"; print "}" }
  ' "$SYMS/R.txt" - > "$out"
done
