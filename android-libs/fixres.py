"""Edits unpacked AAR resources so that Debian's aapt v1 (API 29 framework) links them."""
import os, re, shutil, sys

root = sys.argv[1]
macros = {}
for dirpath, dirs, files in os.walk(root):
    for d in list(dirs):
        m = re.search(r"-v(\d+)(-|$)", d)
        if m and int(m.group(1)) >= 30:
            shutil.rmtree(os.path.join(dirpath, d))
            dirs.remove(d)
    for f in files:
        if not f.endswith(".xml") or os.path.basename(dirpath).split("-")[0] != "values":
            continue
        p = os.path.join(dirpath, f)
        s = open(p, encoding="utf-8").read()
        for name, value in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', s):
            macros[name] = value.strip()
        s = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', "", s)
        s = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', s)
        s = re.sub(r'<id name="([^"]+)"\s*>\s*</id>', r'<item type="id" name="\1"/>', s)
        s = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"', r'<attr name="\1"', s)
        s = re.sub(r'<attr name="(android:[^"]+)" format="[^"]*"', r'<attr name="\1"', s)
        s = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>', r'<item name="\1" type="dimen">\2</item>', s)
        s = re.sub(r'\s*<attr name="android:lStar"\s*/>', "", s)
        open(p, "w", encoding="utf-8").write(s)
for dirpath, dirs, files in os.walk(root):
    for f in files:
        if not f.endswith(".xml"):
            continue
        p = os.path.join(dirpath, f)
        s = open(p, encoding="utf-8").read()
        t = re.sub(r"@macro/([A-Za-z0-9_.]+)", lambda m: macros.get(m.group(1), m.group(0)), s)
        if os.path.basename(dirpath).split("-")[0] != "values":
            t = t.replace('"@id/', '"@+id/')
        if t != s:
            open(p, "w", encoding="utf-8").write(t)
