#!/usr/bin/env bash
# The start command: runs the app in Robolectric (src/test/java/start/AppStart.java).
#   bash build/start.sh                                  launcher: IuvApplication, then LaunchActivity
#   bash build/start.sh com.talbevel.contacts.X k=v n:int=1 b:bool=true   that Activity with extras
# Environment:
#   CONTACTS=file   contacts for the provider replacement, one a line: name|phone|starred|yyyy-MM-dd
#   SCRIPT='...'    steps after the start, ';'-separated: click:ID  item:ID:POS  scroll:ID:POS
#                   child:ID:INDEX[:INDEX...]  cover  touch:ID:INDEX  page:ID:N  text:ID=TEXT  back
#                   wait:SECONDS  texts  broadcast:ACTION  alarms
#                   notifications  tap  relaunch  contacts  log:TAG  shot
#   SECONDS_IDLE=N  how long the main looper runs after the start (default 3)
# Prints ACTIVITY / INTENT / NOTIFICATION / TEXT lines and saves a PNG of each screen in target/screens/.
cd "$(dirname "$0")/.."
rm -rf target/screens
exec mvn -q -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false \
  -Dapp.args="$*" -Dapp.contacts="${CONTACTS:-}" -Dapp.script="${SCRIPT:-}" -Dapp.seconds="${SECONDS_IDLE:-3}"
