"""Build step (run by Maven in generate-sources): puts the classes of each AAR in target/aar on the
class path (target/classes), links the resources with Debian's aapt into R classes for the app and
each library, and tells Robolectric where the linked resources are."""
import glob
import os
import re
import shutil
import subprocess
import zipfile

FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
T = os.path.abspath("target")

if not shutil.which("aapt") or not os.path.exists(FRAMEWORK):
    packages = ["apt-get", "install", "-y", "aapt", "android-framework-res"]
    if subprocess.call(packages) != 0:
        subprocess.check_call(["apt-get", "update"])
        subprocess.check_call(packages)

res_dirs, packages = ["src/main/res"], []
for aar in sorted(glob.glob(T + "/aar/*.aar")):
    out = os.path.join(T, "aar-res", os.path.basename(aar)[:-4])
    shutil.rmtree(out, ignore_errors=True)
    with zipfile.ZipFile(aar) as z:
        for name in z.namelist():
            if name == "classes.jar" or (name.startswith("libs/") and name.endswith(".jar")):
                with zipfile.ZipFile(z.open(name)) as jar:
                    jar.extractall(T + "/classes", [n for n in jar.namelist()
                                                    if n.endswith(".class") and not n.startswith("META-INF")
                                                    and n != "module-info.class"])
            elif name.startswith("res/") or name in ("R.txt", "AndroidManifest.xml"):
                z.extract(name, out)
    if os.path.isdir(out + "/res") and os.listdir(out + "/res"):
        for values in glob.glob(out + "/res/values*/*.xml"):
            with open(values) as f:
                text = f.read()
            with open(values, "w") as f:
                f.write(re.sub(r"<id name=", '<item type="id" name=', text))
        res_dirs.append(out + "/res")
    if os.path.exists(out + "/R.txt") and os.path.getsize(out + "/R.txt") > 0:
        with open(out + "/AndroidManifest.xml") as f:
            packages.append(re.search(r'package="([^"]+)"', f.read()).group(1))

os.makedirs(T + "/generated-sources/r", exist_ok=True)
command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", "src/main/AndroidManifest.xml",
           "-I", FRAMEWORK, "-J", T + "/generated-sources/r", "-F", T + "/resources.ap_"]
for d in res_dirs:
    command += ["-S", d]
if packages:
    command += ["--extra-packages", ":".join(packages)]
subprocess.check_call(command)

config = T + "/test-classes/com/android/tools"
os.makedirs(config, exist_ok=True)
with open(config + "/test_config.properties", "w") as f:
    f.write("android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n"
            % (os.path.abspath("src/main/AndroidManifest.xml"), T + "/resources.ap_",
               "ws.solutions.web.simplex.touchblocker"))
