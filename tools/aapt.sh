#!/usr/bin/env bash
# Builds the Android resources with Debian's aapt (run by Maven in generate-sources, from the
# project's folder): unpacks the AARs that Maven copied to target/aar, puts their classes on the
# class path, compiles src/main/res with their resources into target/resources.ap_ (which
# Robolectric loads), and writes R.java for the app and for each library, with the app's ids.
set -euo pipefail
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar-x" "$T/generated-sources/r" "$T/r-txt" "$T/ids"
mkdir -p "$T/aar-x" "$T/generated-sources/r" "$T/r-txt" "$T/ids/values" "$T/classes" "$T/test-classes"

res=()
for scope in main test; do
  out="$T/classes"; [ "$scope" = test ] && out="$T/test-classes"
  for aar in "$T/aar/$scope"/*.aar; do
    [ -f "$aar" ] || continue
    d="$T/aar-x/$(basename "$aar" .aar)"
    unzip -qo "$aar" -d "$d"
    for jar in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$out" -x 'META-INF/*'
    done
    if [ "$scope" = main ] && [ -d "$d/res" ]; then
      # aapt 1 reads neither <id name=".."/> nor a format on an android: attr in a styleable.
      find "$d/res" -name '*.xml' -path '*/values*' -exec sed -i \
        -e 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' \
        -e 's/<attr name="\(android:[^"]*\)" format="[^"]*"/<attr name="\1"/g' \
        -e 's/<attr format="[^"]*" name="\(android:[^"]*\)"/<attr name="\1"/g' {} +
      res+=(-S "$d/res")
    fi
  done
done

# A layout may use @id/x before its @+id/x: every id is declared up front.
{
  echo '<?xml version="1.0" encoding="utf-8"?><resources>'
  grep -rhoE '@\+id/[A-Za-z0-9_]+' src/main/res "$T/aar-x"/*/res 2>/dev/null | sed 's/@+id\///' | sort -u \
    | sed 's/.*/<item type="id" name="&"\/>/'
  echo '</resources>'
} > "$T/ids/values/ids.xml"

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -S "$T/ids" \
  -I "$FRAMEWORK" -J "$T/generated-sources/r" -F "$T/resources.ap_" --output-text-symbols "$T/r-txt"

# Each library's R: the names in its R.txt, with the ids the app's R.txt gives them.
app=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml | head -n 1)
for d in "$T/aar-x"/*/; do
  [ -s "$d/R.txt" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
  # androidx.cardview keeps the R class that src/main/java holds.
  case "$pkg" in "$app"|androidx.cardview|"") continue ;; esac
  dir="$T/generated-sources/r/${pkg//.//}"
  [ -f "$dir/R.java" ] && continue
  mkdir -p "$dir"
  awk -v pkg="$pkg" '
    FNR == NR { key = $2 " " $3; sub(/^[^ ]+ [^ ]+ [^ ]+ /, ""); val[key] = $0; next }
    ($2 " " $3) in val {
      type = ($1 == "int[]") ? "int[] " : "final int ";
      body[$2] = body[$2] "    public static " type $3 " = " val[$2 " " $3] ";\n"
    }
    END {
      printf "package %s;\n\npublic final class R {\n", pkg
      for (t in body) printf "  public static final class %s {\n%s  }\n", t, body[t]
      print "}"
    }' "$T/r-txt/R.txt" "$d/R.txt" > "$dir/R.java"
done
