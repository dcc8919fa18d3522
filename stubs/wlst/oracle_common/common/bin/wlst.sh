#!/bin/sh
# Stand-in for WebLogic's WLST launcher (WebLogic is not installed here): runs the given script file
# with python3; stdin and the exit code pass through.
exec python3 "$@"
