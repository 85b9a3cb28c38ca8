"""Packs target/classes into target/classes.jar with file entries only.

The app has a package named `fonts`; as a directory on the test class path it would hide the
`fonts/` resource from which Robolectric's native runtime copies the system fonts. A jar without
directory entries answers no `fonts/` lookup, so Robolectric finds its own.
"""
import os, sys, zipfile

classes, out = sys.argv[1], sys.argv[2]
with zipfile.ZipFile(out, "w", zipfile.ZIP_STORED) as jar:
    for root, dirs, files in os.walk(classes):
        dirs.sort()
        for name in sorted(files):
            path = os.path.join(root, name)
            jar.write(path, os.path.relpath(path, classes))
