#!/bin/sh
# Stand-in: builds multime/multime_no_traf.jar in the current folder, a placeholder for the
# manager MIDlet jar, from stubs/multime/ClassManager.java, the blank icon stubs/m/multime.png
# and a manifest with MIDlet-Version. It lets the suite build run; the suite will not run on a
# phone with it.
set -e
stubs=$(cd "$(dirname "$0")" && pwd)
work=$(mktemp -d)
javac --release 8 -g:none -d "$work" "$stubs/multime/ClassManager.java"
mkdir -p "$work/m" multime
cp "$stubs/m/multime.png" "$work/m/"
printf 'MIDlet-Name: MULTiME\nMIDlet-Version: 1.0.0\n' > "$work/manifest"
jar cfm multime/multime_no_traf.jar "$work/manifest" -C "$work" multime -C "$work" m
rm -rf "$work"
