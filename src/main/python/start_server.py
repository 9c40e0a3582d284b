"""The app's page server: serves the page and its API on 127.0.0.1 (MainActivity starts it)."""
import glob
import json
import os
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

PAGE = os.path.join(os.path.dirname(os.path.abspath(__file__)), "index.html")
_server = None


def list_devices():
    """Serial OBD adapters this side can open; a phone shows none, so the page asks NativeBridge."""
    return [{"port": p, "name": os.path.basename(p), "description": p, "type": "serial"}
            for p in sorted(glob.glob("/dev/rfcomm*") + glob.glob("/dev/ttyUSB*"))]


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        if self.path == "/api/devices":
            body = json.dumps({"success": True, "devices": list_devices(), "simulators": []})
            self.reply(200, "application/json", body.encode())
        elif self.path in ("/", "/index.html"):
            with open(PAGE, "rb") as page:
                self.reply(200, "text/html; charset=utf-8", page.read())
        else:
            self.reply(404, "text/plain", b"Not found")

    def reply(self, status, content_type, body):
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


def start_api_server(port):
    """Starts the server in the background once; returns the port it serves on."""
    global _server
    if _server is None:
        _server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
        threading.Thread(target=_server.serve_forever, daemon=True).start()
    return _server.server_address[1]
