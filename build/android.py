#!/usr/bin/env python3
"""Android build step, run by Maven in generate-sources: unpacks the classes of the Android archives
(AAR) that pom.xml names, makes R and the resource apk with Debian's aapt (version 1, API 29), and
writes the test configuration that Robolectric reads.

usage: android.py <local maven repo> <build dir> <framework-res.apk>

aapt 1 can't read some of what newer archives hold; their res folders are copied and rewritten first:
folders for API 30 and later are left out, <id> becomes <item type="id">, macros are inlined, inline
<aapt:attr> become files of their own, percent dimens become fractions, unknown framework attributes
are dropped (inside a styleable they become local attributes android_X), unknown framework colours
become a fixed colour, and every referenced id is declared."""
import hashlib, io, os, re, shutil, subprocess, sys, zipfile
import xml.etree.ElementTree as ET

repo, target, framework = sys.argv[1:4]
root = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
APP_PACKAGE = "com.valnofen.appshell"
POM = "{http://maven.apache.org/POM/4.0.0}"
ANDROID_NS = "http://schemas.android.com/apk/res/android"
AAPT = "http://schemas.android.com/aapt"
for prefix, uri in (("android", ANDROID_NS), ("app", "http://schemas.android.com/apk/res-auto"),
                    ("aapt", AAPT), ("tools", "http://schemas.android.com/tools")):
    ET.register_namespace(prefix, uri)

def archives():
    """(path, scope) of each aar dependency in pom.xml."""
    for dep in ET.parse(os.path.join(root, "pom.xml")).getroot().iter(POM + "dependency"):
        if dep.findtext(POM + "type") != "aar":
            continue
        g, a, v = (dep.findtext(POM + k) for k in ("groupId", "artifactId", "version"))
        yield os.path.join(repo, *g.split("."), a, v, f"{a}-{v}.aar"), dep.findtext(POM + "scope") or "compile"

def unpack_jar(data, out):
    with zipfile.ZipFile(data) as jar:
        for name in jar.namelist():
            if not name.endswith("/") and not re.match(r"META-INF/(MANIFEST\.MF|.*\.(SF|RSA|DSA))$", name):
                jar.extract(name, out)

def unpack(aars):
    stamp = os.path.join(target, "aar", "unpacked-" + hashlib.sha1(repr(aars).encode()).hexdigest())
    if os.path.exists(stamp):
        return
    for path, scope in aars:
        out = os.path.join(target, "test-classes" if scope == "test" else "classes")
        with zipfile.ZipFile(path) as aar:
            for name in aar.namelist():
                if name == "classes.jar" or re.match(r"libs/[^/]+\.jar$", name):
                    with aar.open(name) as f:
                        unpack_jar(io.BytesIO(f.read()), out)
    os.makedirs(os.path.dirname(stamp), exist_ok=True)
    open(stamp, "w").close()

# What the framework of aapt's -I holds: attributes and other resources by type.
known = {}
dump = subprocess.run(["aapt", "dump", "resources", framework], capture_output=True, text=True).stdout
for t, n in re.findall(r"spec resource 0x[0-9a-f]+ android:([a-z]+)/(\S+?):", dump):
    known.setdefault(t, set()).add(n)

FIXED_COLOUR = "#FF6750A4"

def fix_refs(text, macros):
    if not text:
        return text
    for _ in range(5):
        text = re.sub(r"@macro/([\w.]+)", lambda m: macros.get(m.group(1), m.group(0)), text)
    def android_ref(m):
        t, n = m.group(1), m.group(2)
        if n in known.get(t, ()):
            return m.group(0)
        return FIXED_COLOUR if t == "color" else "@null"
    return re.sub(r"@android:(color|drawable|dimen|string|style|integer|bool|anim|interpolator)/([\w.]+)", android_ref, text)

def known_attr(qname):
    return qname[len("{%s}" % ANDROID_NS):] in known.get("attr", ())

class Rewriter:
    def __init__(self, out):
        self.out, self.ids, self.local_attrs, self.macros, self.extracted = out, set(), set(), {}, 0

    def collect_macros(self, res):
        for d in os.listdir(res):
            if d.startswith("values"):
                for f in os.listdir(os.path.join(res, d)):
                    for m in ET.parse(os.path.join(res, d, f)).getroot().iter("macro"):
                        self.macros[m.get("name")] = (m.text or "").strip()

    def values(self, tree):
        r = tree.getroot()
        for parent in list(r.iter()):
            for e in list(parent):
                if e.tag == "macro":
                    parent.remove(e)
                elif e.tag == "id":
                    e.tag = "item"
                    e.set("type", "id")
                elif e.tag == "dimen" and (e.text or "").strip().endswith("%"):
                    e.tag = "item"
                    e.set("type", "dimen")
                    e.set("format", "fraction")
                elif e.tag == "attr" and parent.tag == "declare-styleable" and e.get("name", "").startswith("android:"):
                    name = e.get("name")[8:]
                    if name in known.get("attr", ()):
                        e.attrib.pop("format", None)
                        for c in list(e):
                            e.remove(c)
                    else:
                        e.attrib = {"name": "android_" + name}
                        for c in list(e):
                            e.remove(c)
                        self.local_attrs.add("android_" + name)
                elif e.tag == "item" and parent.tag == "style" and e.get("name", "").startswith("android:") \
                        and e.get("name")[8:] not in known.get("attr", ()):
                    parent.remove(e)
                    continue
                e.text = fix_refs(e.text, self.macros)
                for k, v in e.attrib.items():
                    e.set(k, fix_refs(v, self.macros))
                self.note_ids(e.text)

    def note_ids(self, text):
        if text:
            self.ids.update(re.findall(r"@id/([\w.]+)", text))

    def xml(self, tree, path):
        r = tree.getroot()
        for e in list(r.iter()):
            for k, v in list(e.attrib.items()):
                if k.startswith("{%s}" % ANDROID_NS) and not known_attr(k):
                    del e.attrib[k]
                    continue
                e.set(k, fix_refs(v, self.macros))
                self.note_ids(v)
            for c in list(e):
                if c.tag == "{%s}attr" % AAPT:
                    e.remove(c)
                    inner = list(c)[0]
                    kind = "animator" if inner.tag in ("objectAnimator", "set", "animator", "propertyValuesHolder") \
                        else "interpolator" if "Interpolator" in inner.tag else "drawable"
                    self.extracted += 1
                    name = "%s_aapt_%d" % (os.path.splitext(os.path.basename(path))[0], self.extracted)
                    os.makedirs(os.path.join(self.out, kind), exist_ok=True)
                    sub = ET.ElementTree(inner)
                    self.xml(sub, name)
                    sub.write(os.path.join(self.out, kind, name + ".xml"), encoding="utf-8", xml_declaration=True)
                    attr = c.get("name")
                    if attr.startswith("android:"):
                        attr = "{%s}%s" % (ANDROID_NS, attr[8:])
                    e.set(attr, "@%s/%s" % (kind, name))

    def copy(self, res):
        for d in sorted(os.listdir(res)):
            api = re.search(r"-v(\d+)$", d)
            if api and int(api.group(1)) > 29:
                continue
            for f in os.listdir(os.path.join(res, d)):
                src, dst = os.path.join(res, d, f), os.path.join(self.out, d, f)
                os.makedirs(os.path.dirname(dst), exist_ok=True)
                if not f.endswith(".xml"):
                    shutil.copyfile(src, dst)
                    continue
                tree = ET.parse(src)
                self.values(tree) if d.startswith("values") else self.xml(tree, dst)
                tree.write(dst, encoding="utf-8", xml_declaration=True)

def resources(aars):
    work = os.path.join(target, "aar", "res")
    shutil.rmtree(work, ignore_errors=True)
    packages, dirs = [], []
    extracted = []
    for path, scope in aars:
        if scope == "test":
            continue
        with zipfile.ZipFile(path) as aar:
            names = aar.namelist()
            manifest = aar.read("AndroidManifest.xml").decode()
            packages.append(re.search(r'package="([^"]+)"', manifest).group(1))
            if not any(n.startswith("res/") and not n.endswith("/") for n in names):
                continue
            raw = os.path.join(target, "aar", "raw", os.path.basename(path))
            shutil.rmtree(raw, ignore_errors=True)
            aar.extractall(raw, [n for n in names if n.startswith("res/")])
            extracted.append(os.path.join(raw, "res"))
    rewriter = Rewriter(None)
    for res in extracted:
        rewriter.collect_macros(res)
    for i, res in enumerate(extracted):
        rewriter.out = os.path.join(work, str(i))
        rewriter.copy(res)
        dirs.append(rewriter.out)
    app_res = os.path.join(root, "src", "main", "res")
    for dirpath, _, files in os.walk(app_res):
        for f in files:
            if f.endswith(".xml"):
                rewriter.note_ids(open(os.path.join(dirpath, f), encoding="utf-8").read())
    extra = os.path.join(work, "declared", "values")
    os.makedirs(extra)
    with open(os.path.join(extra, "declared.xml"), "w") as out:
        out.write("<resources>\n")
        out.writelines('  <item type="id" name="%s"/>\n' % i for i in sorted(rewriter.ids))
        out.writelines('  <attr name="%s" format="reference|color|dimension|boolean|integer|float|string"/>\n' % a
                       for a in sorted(rewriter.local_attrs))
        out.write("</resources>\n")
    dirs.append(os.path.dirname(extra))
    gen = os.path.join(target, "generated-sources", "r")
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    apk = os.path.join(target, "resources.ap_")
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors", "-I", framework,
           "-M", os.path.join(root, "src", "main", "AndroidManifest.xml"), "--custom-package", APP_PACKAGE,
           "-J", gen, "-F", apk, "-S", app_res, "-A", os.path.join(root, "src", "main", "assets")]
    for d in dirs:
        cmd += ["-S", d]
    subprocess.run(cmd, check=True)
    # The app's R keeps every value; each library's R is a set of empty subclasses that find them there.
    r_java = os.path.join(gen, *APP_PACKAGE.split("."), "R.java")
    text = open(r_java).read().replace("public static final class", "public static class")
    open(r_java, "w").write(text)
    kinds = re.findall(r"public static class (\w+)", text)
    for p in sorted(set(packages) - {APP_PACKAGE}):
        d = os.path.join(gen, *p.split("."))
        os.makedirs(d, exist_ok=True)
        with open(os.path.join(d, "R.java"), "w") as out:
            out.write("package %s;\n\npublic final class R {\n" % p)
            out.writelines("    public static final class %s extends %s.R.%s {}\n" % (k, APP_PACKAGE, k) for k in kinds)
            out.write("}\n")
    return apk

def test_config(apk):
    conf = os.path.join(target, "test-classes", "com", "android", "tools")
    os.makedirs(conf, exist_ok=True)
    with open(os.path.join(conf, "test_config.properties"), "w") as out:
        out.write("android_merged_manifest=%s\n" % os.path.join(root, "src", "main", "AndroidManifest.xml"))
        out.write("android_merged_assets=%s\n" % os.path.join(root, "src", "main", "assets"))
        out.write("android_resource_apk=%s\n" % apk)
        out.write("android_custom_package=%s\n" % APP_PACKAGE)

aars = sorted(archives())
unpack(aars)
test_config(resources(aars))
