#!/usr/bin/env python3
"""Stand-in for the text-to-speech server that playTextToVoice calls (the real one is not had here).

It speaks for real: espeak-ng makes the speech and sox converts it to 16 kHz mono signed 16-bit raw
PCM, which goes out as Server-Sent Events: data: <START_OF_MESSAGE>, the PCM as Base64 a few KB per
event, data: <END_OF_MESSAGE>, then the connection closes.

POST {text, sessionId, stream} speaks text and remembers it for sessionId; GET ?sessionId=&groupId=
(anchor mode) speaks the last text posted for that session. A wrong or missing Bearer token gets
401; empty text or an unknown session gets one data: ERROR:{...} event.

    python3 stubs/tts_server.py --port 8765 --token secret
"""
import argparse
import base64
import json
import subprocess
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

PCM_BYTES_PER_EVENT = 3072
texts_by_session = {}
texts_lock = threading.Lock()


def speak(text):
    """Returns the speech of text as 16 kHz mono signed 16-bit little-endian raw PCM."""
    wav = subprocess.run(["espeak-ng", "--stdout"], input=text.encode("utf-8"),
                         capture_output=True, check=True).stdout
    return subprocess.run(["sox", "-t", "wav", "-", "-t", "raw", "-r", "16000", "-c", "1",
                           "-e", "signed-integer", "-b", "16", "-L", "-"],
                          input=wav, capture_output=True, check=True).stdout


class Handler(BaseHTTPRequestHandler):
    token = ""

    def authorized(self):
        if self.headers.get("Authorization") == "Bearer " + self.token:
            return True
        self.send_response(401)
        self.send_header("Content-Length", "0")
        self.end_headers()
        return False

    def send_events(self, events):
        self.send_response(200)
        self.send_header("Content-Type", "text/event-stream")
        self.send_header("Cache-Control", "no-cache")
        self.end_headers()
        for data in events:
            self.wfile.write(("data: " + data + "\n\n").encode("ascii"))
            self.wfile.flush()

    def send_speech(self, text):
        if not text.strip():
            self.send_events(["ERROR:" + json.dumps({"code": 400, "message": "empty text"})])
            return
        pcm = speak(text)
        chunks = (base64.b64encode(pcm[i:i + PCM_BYTES_PER_EVENT]).decode("ascii")
                  for i in range(0, len(pcm), PCM_BYTES_PER_EVENT))
        self.send_events(["<START_OF_MESSAGE>", *chunks, "<END_OF_MESSAGE>"])

    def do_POST(self):
        if not self.authorized():
            return
        body = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
        text = str(body.get("text", ""))
        with texts_lock:
            texts_by_session[str(body.get("sessionId", ""))] = text
        self.send_speech(text)

    def do_GET(self):
        if not self.authorized():
            return
        session_id = parse_qs(urlparse(self.path).query).get("sessionId", [""])[0]
        with texts_lock:
            text = texts_by_session.get(session_id)
        if text is None:
            self.send_events(["ERROR:" + json.dumps({"code": 404, "message": "unknown session"})])
        else:
            self.send_speech(text)


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=8765)
    parser.add_argument("--token", required=True)
    args = parser.parse_args()
    Handler.token = args.token
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print(f"TTS stand-in on http://127.0.0.1:{args.port}/", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
