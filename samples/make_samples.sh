#!/bin/bash
# Makes a sample install and sample patches under <dir> (formats: see README.md, "Install format" and "Patch formats"):
#   <dir>/inventory  central inventory listing <dir>/home (CRS home on this machine's host name)
#   <dir>/home       the home, with oraInst.loc pointing to the inventory
#   <dir>/patches    1001 one-off, 2000 composite (2001, 2002), 3000 system patch (3001 crs, 3002 rac_database),
#                    1009 one-off conflicting with 1001, notapatch (a plain folder)
set -e
[ $# -eq 1 ] || { echo "usage: $0 <dir>" >&2; exit 1; }
mkdir -p "$1"
d=$(cd "$1" && pwd -P)
home=$d/home inv=$d/inventory p=$d/patches

# oneoff <dir> <id> <file>...: a one-off patch laying down the given files (paths relative to the home)
oneoff() {
    local dir=$1 id=$2 f
    shift 2
    mkdir -p "$dir/etc/config"
    echo "<patch id=\"$id\" description=\"Sample patch $id\"/>" > "$dir/etc/config/inventory.xml"
    for f; do
        mkdir -p "$(dirname "$dir/files/$f")"
        echo "$f from patch $id" > "$dir/files/$f"
    done
}

mkdir -p "$inv/ContentsXML" "$home/bin" "$home/lib"
cat > "$inv/ContentsXML/inventory.xml" <<XML
<?xml version="1.0" encoding="UTF-8"?>
<INVENTORY>
<HOME_LIST>
<HOME NAME="OraGI1" LOC="$home" IDX="1" CRS="true">
<NODE_LIST><NODE NAME="$(hostname)"/></NODE_LIST>
</HOME>
</HOME_LIST>
</INVENTORY>
XML
echo "inventory_loc=$inv" > "$home/oraInst.loc"
echo "tool, base version" > "$home/bin/tool"
echo "core library, base version" > "$home/lib/core.txt"
echo "net library, base version" > "$home/lib/net.txt"

oneoff "$p/1001" 1001 lib/core.txt bin/newtool
mkdir -p "$p/2000/etc/config"
echo '<composite id="2000" description="Sample composite patch 2000"/>' > "$p/2000/etc/config/composite.xml"
oneoff "$p/2000/2001" 2001 lib/net.txt
oneoff "$p/2000/2002" 2002 bin/tool
platform=226
[ "$(uname -m)" = aarch64 ] && platform=541
mkdir -p "$p/3000"
cat > "$p/3000/bundle.xml" <<XML
<bundle id="3000" platform="$platform" description="Sample system patch 3000">
  <subpatch location="3001"><target type="crs"/></subpatch>
  <subpatch location="3002"><target type="rac_database"/></subpatch>
</bundle>
XML
oneoff "$p/3000/3001" 3001 lib/crs.txt
oneoff "$p/3000/3002" 3002 lib/rac.txt
oneoff "$p/1009" 1009 lib/core.txt
mkdir -p "$p/notapatch"
echo "not a patch" > "$p/notapatch/notes.txt"
echo "home: $home"
echo "patches: $p"
