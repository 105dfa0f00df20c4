#!/usr/bin/env python3
"""Stand-in for the radio stations' stream servers, which cannot be had here.

Serves the short MP3 files beside this script on http://127.0.0.1:8000/, the URLs that
src/main/assets/d names. Start it with: python3 stubs/station/station.py
"""
import functools
import http.server
import os

handler = functools.partial(http.server.SimpleHTTPRequestHandler,
                            directory=os.path.dirname(os.path.abspath(__file__)))
http.server.ThreadingHTTPServer(("127.0.0.1", 8000), handler).serve_forever()
