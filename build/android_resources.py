#!/usr/bin/env python3
"""Build step that Maven runs in generate-sources (the part of Android's Gradle plugin that this build needs).

Unpacks the AAR dependencies that Maven copied to target/aars (classes into target/classes, test-only ones into
target/test-classes), compiles the app's and the libraries' resources with aapt into target/resources.ap_ and
com.app.pro.R, writes one R class per library with the app's ids, and tells Robolectric where the resources are.

Usage: android_resources.py TARGET_DIR FRAMEWORK_RES_APK
"""
import glob
import os
import re
import subprocess
import sys
import zipfile

TARGET, FRAMEWORK = sys.argv[1], sys.argv[2]
BASE = os.path.dirname(TARGET)
APP_PACKAGE = "com.app.pro"
MANIFEST = os.path.join(BASE, "src", "main", "AndroidManifest.xml")
GENERATED = os.path.join(TARGET, "generated-sources", "r")


def unpack(aar):
    name = os.path.basename(aar)[:-len(".aar")]
    dest = os.path.join(TARGET, "aar", name)
    classes = os.path.join(TARGET, "test-classes" if name.startswith("androidx.test.") else "classes")
    with zipfile.ZipFile(aar) as zf:
        zf.extractall(dest)
    for jar in [os.path.join(dest, "classes.jar")] + glob.glob(os.path.join(dest, "libs", "*.jar")):
        if os.path.exists(jar):
            with zipfile.ZipFile(jar) as zf:
                zf.extractall(classes)
    return dest


def patch_res(res):
    """Rewrites what aapt 10 rejects in newer libraries' resources."""
    for path in glob.glob(os.path.join(res, "*", "*.xml")):
        with open(path, encoding="utf-8") as f:
            text = f.read()
        new = re.sub(r'<id name="([^"]*)"\s*/>', r'<item type="id" name="\1"/>', text)
        new = re.sub(r'<attr format="[^"]*" (name="android:)', r"<attr \1", new)
        new = re.sub(r'(<attr name="android:[^"]*") format="[^"]*"', r"\1", new)
        if os.path.basename(os.path.dirname(path)).startswith("layout"):
            new = new.replace('"@id/', '"@+id/')
        if new != text:
            with open(path, "w", encoding="utf-8") as f:
                f.write(new)


def read_symbols(path):
    symbols = {}
    with open(path, encoding="utf-8") as f:
        for line in filter(str.strip, f):
            kind, typ, name, value = line.rstrip("\n").split(" ", 3)
            symbols[(typ, name)] = (kind, value)
    return symbols


def write_library_r(package, names, symbols):
    lines = ["package %s;" % package, "", "public final class R {"]
    for typ in sorted({typ for typ, _ in names}):
        lines.append("    public static final class %s {" % typ)
        for t, name in sorted(names):
            if t == typ and (t, name) in symbols:
                kind, value = symbols[(t, name)]
                lines.append("        public static final %s %s = %s;" % (kind, name, value))
        lines.append("    }")
    lines.append("}")
    folder = os.path.join(GENERATED, *package.split("."))
    os.makedirs(folder, exist_ok=True)
    with open(os.path.join(folder, "R.java"), "w", encoding="utf-8") as f:
        f.write("\n".join(lines) + "\n")


def main():
    libraries = [unpack(aar) for aar in sorted(glob.glob(os.path.join(TARGET, "aars", "*.aar")))]
    res_dirs = [os.path.join(lib, "res") for lib in libraries if os.path.isdir(os.path.join(lib, "res"))]
    for res in res_dirs:
        patch_res(res)
    os.makedirs(GENERATED, exist_ok=True)
    command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", MANIFEST,
               "-S", os.path.join(BASE, "src", "main", "res")]
    for res in res_dirs:
        command += ["-S", res]
    command += ["-I", FRAMEWORK, "--min-sdk-version", "21", "--target-sdk-version", "34",
                "-J", GENERATED, "--output-text-symbols", TARGET, "-F", os.path.join(TARGET, "resources.ap_")]
    subprocess.run(command, check=True)

    symbols = read_symbols(os.path.join(TARGET, "R.txt"))
    packages = {}
    for lib in libraries:
        r_txt, manifest = os.path.join(lib, "R.txt"), os.path.join(lib, "AndroidManifest.xml")
        if not os.path.exists(r_txt) or not os.path.exists(manifest):
            continue
        with open(manifest, encoding="utf-8") as f:
            match = re.search(r'package="([^"]+)"', f.read())
        if match and match.group(1) != APP_PACKAGE:
            packages.setdefault(match.group(1), set()).update(read_symbols(r_txt).keys())
    for package, names in packages.items():
        write_library_r(package, names, symbols)

    config = os.path.join(TARGET, "test-classes", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w", encoding="utf-8") as f:
        f.write("android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n"
                % (MANIFEST, os.path.join(TARGET, "resources.ap_"), APP_PACKAGE))


main()
