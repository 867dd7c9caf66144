#!/usr/bin/env bash
# Starts the app (README): builds if needed, starts the stand-ins of stubs/ with their data, launches the real
# MainActivity in Robolectric, performs the given steps, writes target/screen.png and prints the screen's texts.
# Example: bash start.sh 'click:Standard' 'type:Server-URL=$XTREAM' 'type:Benutzername=demo' 'type:Passwort=demo123' 'click:Anmelden' 'wait:Alle Kanäle'
set -euo pipefail
cd "$(dirname "$0")"
bash build/install-deps.sh
steps=""; for s in "$@"; do steps+="$s;;"; done
mkdir -p target; rm -f target/screen.png target/screen.txt
mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -Dsteps="$steps" >target/start.log 2>&1 \
  || { tail -40 target/start.log; grep -h -A15 "<<< \(FAILURE\|ERROR\)" target/surefire-reports/*StartApp*.txt 2>/dev/null | head -40; exit 1; }
echo "Screenshot: target/screen.png"
echo "Texts on screen:"
cat target/screen.txt
