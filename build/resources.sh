#!/usr/bin/env bash
# Run by Maven in generate-sources, after the AARs are copied to target/aars: puts their classes
# into target/classes, compiles the app's and the libraries' res/ with aapt into the resource
# package and the libraries' R classes, and tells Robolectric where both are.
set -euo pipefail
cd "$(dirname "$0")/.."
target=$PWD/target
rm -rf "$target/aar" "$target/generated-sources/r"
mkdir -p "$target/aar" "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"

res=(-S src/main/res)
packages=()
for aar in "$target"/aars/*.aar; do
    dir=$target/aar/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$dir"
    # kotlinc needs META-INF/*.kotlin_module for the libraries' top-level functions
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$target/classes"
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    [ -d "$dir/res" ] || continue
    # Debian's aapt knows the API-29 framework: no -v30+ folders, no android:lStar, no <id> tags
    find "$dir/res" -maxdepth 1 -type d -regex '.*-v[3-9][0-9].*' -exec rm -rf {} +
    find "$dir/res" -name '*.xml' -exec sed -i -e 's#<attr name="android:lStar"/>##g' \
        -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$dir/res")
done

aapt package -f -m --auto-add-overlay --non-constant-id \
    -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
    "${res[@]}" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"

# The project commits its own R classes for these two packages
rm "$target/generated-sources/r/zennetro/vcfcontactsviewer/R.java" \
   "$target/generated-sources/r/androidx/lifecycle/runtime/R.java"

# core reads ColorStateListItem_android_lStar on SDK 31+: put the framework attribute back
python3 - "$target/generated-sources/r" <<'PY'
import pathlib, re, sys
for path in pathlib.Path(sys.argv[1]).rglob("R.java"):
    text = path.read_text()
    found = re.search(r"public static final int\[\] ColorStateListItem = \{([^}]*)\};", text)
    if not found:
        continue
    ids = [int(i, 16) for i in re.findall(r"0x[0-9a-f]+", found.group(1))]
    at = sum(1 for i in ids if i < 0x01010647)
    ids.insert(at, 0x01010647)
    text = text.replace(found.group(0), "public static final int[] ColorStateListItem = {%s};"
                        % ", ".join("0x%08x" % i for i in ids))
    text = re.sub(r"(public static int ColorStateListItem_\w+ = )(\d+);",
                  lambda m: m.group(1) + str(int(m.group(2)) + (int(m.group(2)) >= at)) + ";", text)
    text = text.replace("public static int ColorStateListItem_alpha",
                        "public static int ColorStateListItem_android_lStar = %d;\n        public static int ColorStateListItem_alpha" % at, 1)
    path.write_text(text)
PY

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=zennetro.vcfcontactsviewer
PROPS
